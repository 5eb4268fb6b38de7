/*
 * Tests the lesson replays and the courseware download they rely on. setUp logs in and makes every
 * media source report a 20000 ms length, so each screen's seek bar max and total time are known in
 * advance. Each replay screen starts with a playback JSON-RPC request as its teacherdata. The
 * tests advance the main looper's clock to check which strokes, undos, chat lines and page changes
 * of the traces are shown, counting coloured pixels on the board. The last test starts a replay
 * the server cannot load.
 */
package com.syrivik.student.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.syrivik.student.R;
import com.syrivik.student.model.card.CommentCard;
import com.syrivik.student.ui.activity.video.OneToOnePlayBackActivity;
import com.syrivik.student.ui.activity.video.SpecPlayBackActivity;
import com.syrivik.student.utils.DownloadUtils;
import com.syrivik.student.utils.MD5Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class ReplayTest {

    @Before
    public void setUp() throws Exception {
        LiveSupport.login();
        // Every source reports 20000 ms as its duration and 0 as its preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    private static String playback(int courseStudentId) {
        // Same request shape the app posts, so the id alone decides which lesson the screen plays.
        return " { \"id\" : 1, \"method\" : \"Student/Course.playback\", \"params\" : { \"courseStudentId\" :" + courseStudentId + "} }";
    }

    /** A courseware download cut off midway keeps no partial file (a retry would take it as done). */
    @Test
    public void aDownloadCutOffKeepsNoPartialFile() throws Exception {
        // Listens on loopback with a backlog of 5, on a port the system chooses.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // Each connection gets headers and one 5-byte chunk, then is closed without the
                // terminating chunk, so the body ends mid-transfer. accept throws once the socket
                // is closed, which ends the thread.
                while (true) try (Socket c = server.accept()) {
                    c.getInputStream().read(new byte[4096]);
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n12345\r\n".getBytes());
                } catch (Exception e) {
                    return;
                }
            }).start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/cut.png";
            DownloadUtils.download(url);
            // The file would be named by the url's MD5 with the .png extension kept, and it must
            // not exist after the cut.
            assertFalse(new File("/mnt/sdcard/ClassroomApp/Lessons/" + MD5Utils.string2md5(url) + ".png").exists());
        }
    }

    @Test
    public void oneToOneReplayFollowsTheAudioSecondBySecond() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneToOnePlayBackActivity.class)
                .putExtra("teacherdata", playback(1003));
        OneToOnePlayBackActivity activity = Robolectric.buildActivity(OneToOnePlayBackActivity.class, intent).setup().get();
        SeekBar seek = activity.findViewById(R.id.seekbar);
        View board = activity.findViewById(R.id.palette_view);
        // The seek bar's max becomes the 20000 ms length once the player is prepared, and 00:20 is
        // that length in minutes and seconds.
        LiveSupport.waitFor("audio prepared", () -> seek.getMax() == 20000);
        assertEquals("00:20", ((TextView) activity.findViewById(R.id.my_total_time)).getText().toString());

        // 4.5 s of looper time reaches the strokes of second 4 but not the undo of second 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        LiveSupport.waitFor("strokes of second 4", () -> LiveSupport.pixels(board, Color.BLUE) > 0 && LiveSupport.pixels(board, Color.RED) > 0);
        // One more second brings the undo of second 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // the undo at second 5 takes back the blue stroke, once
        LiveSupport.waitFor("undo of second 5", () -> LiveSupport.pixels(board, Color.BLUE) == 0);
        // Red stays on the board, since only one stroke is taken back.
        assertTrue(LiveSupport.pixels(board, Color.RED) > 0);
        assertEquals("初二数学一对一（回放）", ((TextView) activity.findViewById(R.id.coures_title)).getText().toString());
    }

    @Test
    public void specialReplayShowsChatAndCameraAndPauses() throws Exception {
        // the teacher took the blue stroke of second 11 back at second 12 (the seed trace has no undo)
        LiveSupport.teacher("{\"courseId\":\"104\",\"type\":\"trace\",\"content\":{\"records\":[{\"type\":\"undo\",\"timestamp\":1740290412}]}}");
        // The undo is posted to course 104 before the screen fetches its trace, so it is part of
        // what plays back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecPlayBackActivity.class)
                .putExtra("teacherdata", playback(1004));
        SpecPlayBackActivity activity = Robolectric.buildActivity(SpecPlayBackActivity.class, intent).setup().get();
        SeekBar seek = activity.findViewById(R.id.seekbar);
        View board = activity.findViewById(R.id.paletteView);
        ListView chat = activity.findViewById(R.id.comment_list);
        LiveSupport.waitFor("audio prepared", () -> seek.getMax() == 20000);

        // At 6.5 s the second chat line, from second 6, must be listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        LiveSupport.waitFor("chat of second 6", () -> chat.getAdapter().getCount() == 2);
        assertEquals("老师好", ((CommentCard) chat.getAdapter().getItem(1)).getContent());
        assertEquals(View.GONE, activity.findViewById(R.id.video_close).getVisibility());
        assertEquals("高二物理专题课（回放）", ((TextView) activity.findViewById(R.id.coures_title)).getText().toString());
        assertEquals("张老师", ((TextView) activity.findViewById(R.id.teacher_name)).getText().toString());
        assertTrue(LiveSupport.pixels(board, Color.RED) > 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Five more seconds pass second 11: the new page clears the red stroke and the blue one
        // appears.
        LiveSupport.waitFor("second page, blue stroke", () -> LiveSupport.pixels(board, Color.BLUE) > 0 && LiveSupport.pixels(board, Color.RED) == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At second 12 the added undo removes the blue stroke, and no new chat line has come since
        // second 6.
        LiveSupport.waitFor("blue stroke taken back", () -> LiveSupport.pixels(board, Color.BLUE) == 0);
        assertEquals(2, chat.getAdapter().getCount());

        ImageView play = activity.findViewById(R.id.bt_player);
        play.performClick();
        // After the click the button shows the play image, meaning playback is paused.
        assertEquals(R.mipmap.btn_playback_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        int paused = seek.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // While paused, progress must stay within 1000 ms of where it stopped across 3 s of looper
        // time and 1.5 s of real time.
        assertTrue(seek.getProgress() < paused + 1000);
    }

    @Test
    public void specialReplayReportsALessonItCannotLoad() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);   // a crash fails this case, not the test JVM
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecPlayBackActivity.class)
                .putExtra("teacherdata", playback(9999));
        // The server cannot load lesson 9999, and the screen must report the failed request in a
        // toast.
        Robolectric.buildActivity(SpecPlayBackActivity.class, intent).setup();
        LiveSupport.waitFor("failure toast", () -> "数据请求失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
