/*
 * Checks the two replay screens. Each test parses the playback request and calls it itself through
 * OldLive.rpc to learn the title, teacher and audio source. It then registers a 20000 ms duration
 * for that audio with ShadowMediaPlayer and launches the screen with the same request string as
 * "teacherdata". The screens fetch and play on their own, so the tests poll with OldLive.until on
 * the seek bar's max and progress before checking that strokes and chat lines timed into the
 * lesson have been applied. Two tests target narrower behaviour: an undo stamped before the
 * recording start must not erase a later stroke, and a quick drag must leave a single polling
 * thread.
 */
package com.syrivik.student.oldlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrivik.student.R;
import com.syrivik.student.app.App;
import com.syrivik.student.model.card.CommentCard;
import com.syrivik.student.ui.activity.OneToOnePlayBackActivity;
import com.syrivik.student.ui.activity.SpecPlayBackActivity;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.widet.PaletteView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Arrays;

import stubs.server.StubServer;

/** J3/J4 (older copies): the replays fetch the lesson by the request they are given and play it back in step with the audio. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w800dp-h450dp-land")
public class PlayBackOldTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Server and login are set up anew for each test, and tearDown stops the server
        // afterwards.
        server = OldLive.start();
        OldLive.logIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The replay's reply, with its 20 s audio made known to the media player stand-in. */
    private JSONObject lesson(String request) throws Exception {
        // The request is the same JSON the screen receives; its method and params are replayed
        // here so the test holds the reply the screen will load.
        JSONObject q = new JSONObject(request);
        JSONObject result = OldLive.rpc(server, q.getString("method"), q.getJSONObject("params").toString(), LoginPreferences.getToken())
                .getJSONObject("result");
        // Without registered media info the shadow player knows no duration for this source; 20000
        // ms with no preparation delay is what lets seekBar.getMax() reach 20000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(result.getString("audio")), new ShadowMediaPlayer.MediaInfo(20000, 0));
        return result;
    }

    private static <T extends Activity> ActivityController<T> launch(Class<T> screen, String request) {
        // The screen is given the request, not the reply, and fetches the lesson itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("teacherdata", request);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void oneToOneReplayShowsTitleTimeAndStrokes() throws Exception {
        String request = "{\"id\":1,\"method\":\"Student/Course.playback\",\"params\":{\"courseStudentId\":1003}}";
        JSONObject result = lesson(request);
        ActivityController<OneToOnePlayBackActivity> controller = launch(OneToOnePlayBackActivity.class, request);
        OneToOnePlayBackActivity a = controller.get();
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        PaletteView palette = a.findViewById(R.id.palette);

        // The 20000 max shows the audio was prepared, so the title and total time are read only
        // after it; 20000 ms reads as "00:20".
        OldLive.until(() -> seekBar.getMax() == 20000);
        assertEquals(result.getString("title"), text(a, R.id.coures_title));
        assertEquals("00:20", text(a, R.id.my_total_time));
        OldLive.until(() -> seekBar.getProgress() >= 3000 && palette.canUndo());   // the first stroke is at 2 s
        // The label is read from its fourth character on, the seconds of "mm:ss", and compared
        // with progress in whole seconds; at 3450 ms both sides are 3.
        assertEquals(seekBar.getProgress() / 1000, Integer.parseInt(text(a, R.id.my_player_time).substring(3)));
        controller.pause().stop().destroy();
    }

    @Test
    public void specialReplayShowsTeacherChatAndStrokes() throws Exception {
        String request = "{\"id\":1,\"method\":\"Student/Course.playback\",\"params\":{\"courseStudentId\":1004}}";
        JSONObject result = lesson(request);
        ActivityController<SpecPlayBackActivity> controller = launch(SpecPlayBackActivity.class, request);
        SpecPlayBackActivity a = controller.get();
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // The adapter is fetched once, and the wait below reads its count as the screen adds rows.
        ListAdapter chat = ((ListView) a.findViewById(R.id.comment_list)).getAdapter();

        OldLive.until(() -> seekBar.getMax() == 20000);
        assertEquals(result.getString("title"), text(a, R.id.coures_title));
        assertEquals(result.getString("teacherNick"), text(a, R.id.teacher_name));
        // By 7000 ms both timed chat lines are in, so the list holds exactly two rows and the
        // second holds the expected text.
        OldLive.until(() -> seekBar.getProgress() >= 7000 && chat.getCount() == 2);   // chat lines at 2 s and 6 s
        assertEquals("老师好", ((CommentCard) chat.getItem(1)).getContent());
        assertEquals(true, ((PaletteView) a.findViewById(R.id.palette)).canUndo());
        controller.pause().stop().destroy();
    }

    @Test
    public void oneToOneReplayAppliesEarlierEventsOnce() throws Exception {
        // an undo stamped before the recording start must not take back the stroke of second 2
        OldLive.teacher(server, "{\"courseId\":\"103\",\"type\":\"trace\",\"content\":{\"records\":[{\"type\":\"undo\",\"timestamp\":1740049100}]}}");
        // The undo trace reaches the server before lesson() and the launch, so the screen's fetch
        // comes after it.
        String request = "{\"id\":1,\"method\":\"Student/Course.playback\",\"params\":{\"courseStudentId\":1003}}";
        lesson(request);
        ActivityController<OneToOnePlayBackActivity> controller = launch(OneToOnePlayBackActivity.class, request);
        SeekBar seekBar = controller.get().findViewById(R.id.seekbar);
        OldLive.until(() -> seekBar.getProgress() >= 3000);
        // hasContent is private, so it is read by reflection; true after 3000 ms means the stroke
        // at 2 s survived the earlier undo.
        Field shown = PaletteView.class.getDeclaredField("hasContent");   // the board's drawn state
        shown.setAccessible(true);
        assertTrue(shown.getBoolean(controller.get().findViewById(R.id.palette)));
        controller.pause().stop().destroy();
    }

    @Test
    public void specialReplayKeepsOnePollerAfterAQuickDrag() throws Exception {
        String request = "{\"id\":1,\"method\":\"Student/Course.playback\",\"params\":{\"courseStudentId\":1004}}";
        lesson(request);
        ActivityController<SpecPlayBackActivity> controller = launch(SpecPlayBackActivity.class, request);
        SeekBar seekBar = controller.get().findViewById(R.id.seekbar);
        OldLive.until(() -> seekBar.getMax() == 20000);
        // The listener comes from the shadow so the drag can be simulated without touch events; a
        // start followed at once by a stop is the quick drag.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        drag.onStopTrackingTouch(seekBar);
        // Gives any extra poller time to start before the threads are counted.
        Thread.sleep(1500);
        // Counts live threads with a frame from the screen's nested SeekBarThread in their stack;
        // exactly one means the drag did not leave a second poller running.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().endsWith("SpecPlayBackActivity$SeekBarThread"))).count());
        controller.pause().stop().destroy();
    }
}
