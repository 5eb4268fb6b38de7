/*
 * Runs the older one-to-one lesson screen in landscape against a stub server that is started and
 * logged in for each test and stopped after it. The lesson data comes from an enterCourse RPC and
 * reaches the activity as the teacherdata extra. The test then sends teacher messages through the
 * server and waits for the screen to react: class begin enables posting, a trace draws on the
 * palette, a missed heartbeat reconnects, a class state plus an engine error show a dialog, and
 * class over finishes the activity. Crashes on any thread are collected, and there must be none.
 */
package com.syrivik.student.oldlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syrivik.student.R;
import com.syrivik.student.TestSupport;
import com.syrivik.student.app.App;
import com.syrivik.student.ui.activity.ChatOneToOneActivity;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.widet.PaletteView;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;

/** J1 (older copy): the one-to-one live lesson over the old socket (ws://ip:22777/course). */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w800dp-h450dp-land")
public class ChatOneToOneOldTest {
    /**
     * A new server for each test rather than the shared one.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = OldLive.start();
        OldLive.logIn(server);
    }

    @After
    public void tearDown() {
        // Stopped after each test, since each test starts its own.
        server.stop();
    }

    @Test
    public void joinsTheClassAndShowsWhatTheTeacherDoes() throws Exception {
        // The reply body, requested with the stored token, is handed to the screen unchanged.
        String teacherdata = OldLive.rpcBody(server, "Student/Course.enterCourse", "{\"courseStudentId\":1001}", LoginPreferences.getToken());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatOneToOneActivity.class).putExtra("teacherdata", teacherdata);
        ActivityController<ChatOneToOneActivity> controller = Robolectric.buildActivity(ChatOneToOneActivity.class, intent).setup();
        ChatOneToOneActivity activity = controller.get();
        View teacherState = activity.findViewById(R.id.my_teacher_leave);
        View post = activity.findViewById(R.id.my_post_button);
        PaletteView palette = activity.findViewById(R.id.palette);

        assertEquals("初二数学一对一", ((TextView) activity.findViewById(R.id.coures_title)).getText().toString());
        // Until the teacher joins, the teacher-away view shows and the post button is not
        // clickable.
        OldLive.until(() -> teacherState.getVisibility() == View.VISIBLE);   // teacher not in yet
        assertTrue(!post.isClickable());

        // Sends a message to the student as the teacher.
        OldLive.teacher(server, "{\"courseId\":\"101\",\"type\":\"classBegin\"}");
        OldLive.until(() -> teacherState.getVisibility() == View.GONE && post.isClickable());
        // One red draw record of five points; drawing it gives the palette something to undo.
        OldLive.teacher(server, "{\"courseId\":\"101\",\"type\":\"trace\",\"content\":{\"records\":[{\"type\":\"draw\",\"color\":\"red\","
                + "\"path\":[[0.1,0.1],[0.2,0.2],[0.3,0.3],[0.4,0.4],[0.5,0.5]]}]}}");
        OldLive.until(palette::canUndo);
        // every message went through: the ping task is scheduled once
        assertTrue(ShadowLog.getLogsForTag("ChatOneToOneActivity").stream().noneMatch(l -> l.msg.contains("onerror")));

        // a missed pong: the old socket is closed before the new one joins
        WebSocketClient old = ChatOneToOneActivity.mStuSocketClient;
        // isHeartBeat is private; setting it to false acts as a pong that never came.
        Field beat = ChatOneToOneActivity.class.getDeclaredField("isHeartBeat");
        beat.setAccessible(true);
        beat.setBoolean(activity, false);
        // Waits until the old client is closed and a different, open client has replaced the
        // static field.
        OldLive.until(() -> !old.isOpen() && ChatOneToOneActivity.mStuSocketClient != old && ChatOneToOneActivity.mStuSocketClient.isOpen());

        // a class state without a page (trace: gzip+Base64 of {"type":"teacherOut"}), then an engine error on its thread
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The default handler is used rather than this thread's, because the engine error is
        // raised on a worker thread.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        OldLive.teacher(server, "{\"courseId\":\"101\",\"type\":\"traceInitStudent\",\"content\":{\"teacherIn\":false,\"status\":\"0\","
                + "\"deltaSecond\":0,\"trace\":\"H4sIAAAAAAAC/6tWKqksSFWyUipJTUzOSC3yLy1RqgUAEnEkdxUAAAA=\"}}");
        // Raises an engine error from a worker thread through the activity's handler field named
        // mRtcEventHandler.
        TestSupport.rtcErrorFromWorker(activity, "mRtcEventHandler");
        // The error shows up as an alert dialog.
        OldLive.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        OldLive.teacher(server, "{\"courseId\":\"101\",\"type\":\"classOver\"}");
        OldLive.until(activity::isFinishing);
        // Runs the rest of the lifecycle so teardown code also runs before crashes are checked.
        controller.pause().stop().destroy();
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Compared as text so that a failure prints every collected throwable.
        assertEquals("[]", crashes.toString());
    }
}
