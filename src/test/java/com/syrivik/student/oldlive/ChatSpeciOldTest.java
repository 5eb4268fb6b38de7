/*
 * Drives the special-lesson chat screen end to end against a local StubServer. setUp starts the
 * server through OldLive and logs the seed student in. The test then fetches the enterCourse reply
 * and passes its raw body to the activity as the "teacherdata" extra. After that it alternates
 * between acting on views, or posting teacher events to the server, and polling with
 * OldLive.until, which runs the main looper until replies from other threads reach the UI. The
 * steps depend on order: chat, mic request, mic grant, an RTC error dialog, then the class-over
 * dialog that finishes the activity.
 */
package com.syrivik.student.oldlive;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivik.student.R;
import com.syrivik.student.TestSupport;
import com.syrivik.student.app.App;
import com.syrivik.student.model.card.CommentCard;
import com.syrivik.student.ui.activity.ChatSpeciActivity;
import com.syrivik.student.utils.LoginPreferences;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** J2 (older copy): the special lesson with chat room and mic queue over the old socket. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w800dp-h450dp-land")
public class ChatSpeciOldTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test; tearDown stops it, so its ports are released before the
        // next test starts one.
        server = OldLive.start();
        OldLive.logIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Keeps only the CommentCard rows of the chat list, each as name followed by content, so other
     * row types in the adapter do not shift the indices asserted on; an empty adapter gives an
     * empty list.
     */
    private static List<String> comments(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof CommentCard) {
                CommentCard c = (CommentCard) adapter.getItem(i);
                out.add(c.getName() + c.getContent());
            }
        }
        return out;
    }

    private static String text(ChatSpeciActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void chatsAsksForTheMicAndEndsWithTheClass() throws Exception {
        // The token saved by OldLive.logIn goes out as the SID header; the reply stays unparsed
        // text because the activity parses "teacherdata" itself.
        String teacherdata = OldLive.rpcBody(server, "Student/Course.enterCourse", "{\"courseStudentId\":1002}", LoginPreferences.getToken());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatSpeciActivity.class).putExtra("teacherdata", teacherdata);
        ActivityController<ChatSpeciActivity> controller = Robolectric.buildActivity(ChatSpeciActivity.class, intent).setup();
        ChatSpeciActivity a = controller.get();
        ListView list = a.findViewById(R.id.comment_list);

        assertEquals("高二物理专题课：电磁感应", text(a, R.id.coures_title));
        // The student count and the first teacher line both arrive over the socket after setup, so
        // the test waits for both together instead of asserting at once.
        OldLive.until(() -> "[上课学生1人]".equals(text(a, R.id.student_num)) && comments(list).size() == 1);
        assertEquals("张老师：同学们好，我们开始上课", comments(list).get(0));

        ((EditText) a.findViewById(R.id.comment_content)).setText("老师好");
        a.findViewById(R.id.comment_send).performClick();
        OldLive.until(() -> comments(list).size() == 2);
        assertEquals("小明：老师好", comments(list).get(1));

        // Asking for the mic only changes the state line; the button text changes after the
        // teacher posts setMaiStatus with canSpeak true for this course and student.
        a.findViewById(R.id.my_voice_button).performClick();
        OldLive.until(() -> "当前1人要麦".equals(text(a, R.id.my_voice_state)));
        OldLive.teacher(server, "{\"courseId\":\"102\",\"type\":\"setMaiStatus\",\"studentId\":\"1\",\"content\":{\"canSpeak\":true}}");
        OldLive.until(() -> "正在发言".equals(text(a, R.id.my_voice_button)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.speaker_view).getVisibility());

        // The error is raised off the main thread, so the dialog appears only after until has run
        // the looper.
        TestSupport.rtcErrorFromWorker(a, "mRtcEventHandler");   // an engine error, on its own thread
        OldLive.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("加入声音频道错误，请重新尝试哦", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        OldLive.teacher(server, "{\"courseId\":\"102\",\"type\":\"classOver\"}");
        // Two shown dialogs means the class-over alert came on top of the earlier error dialog,
        // and getLatestAlertDialog picks the newer one.
        OldLive.until(() -> ShadowDialog.getShownDialogs().size() == 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本堂课已结束", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button is what finishes the activity; the controller is still destroyed
        // afterwards to release it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OldLive.until(a::isFinishing);
        controller.pause().stop().destroy();
    }
}
