/*
 * Drives one special-lesson classroom screen end to end under Robolectric, plus a guard test for a
 * key-counting helper. The main test enters course 1002 through an RPC call and starts
 * ChatSpeciActivity with the reply as the "teacherdata" extra. It then steps through teacher
 * video, the microphone, chat, the mic queue, a whiteboard stroke, two error dialogs and the end
 * of class. Each step acts either on the activity's views or through LiveSupport's teacher side,
 * and waits on the visible result, so each step builds on the state left by the previous one.
 */
package com.syrivik.student.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivik.student.R;
import com.syrivik.student.TestSupport;
import com.syrivik.student.model.card.CommentCard;
import com.syrivik.student.ui.activity.video.ChatSpeciActivity;
import com.syrivik.student.utils.UtilsKtKt;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Landscape at 640x360 dp and mdpi, where one pixel is one dp, so the raw touch coordinates below
 * land at the same dp positions on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class SpeciTest {

    /** Counting an empty key in a chat record ends, at 0. */
    @Test
    public void countingAnEmptyKeyEnds() throws Exception {
        // The helper runs on its own thread behind a 5-second timeout. A call that never returns
        // then fails with TimeoutException instead of hanging the suite.
        FutureTask<Integer> count = new FutureTask<>(() -> UtilsKtKt.getKeyTime("\"type\":\"chat\"", ""));
        Thread counter = new Thread(count);
        // A daemon thread cannot keep the JVM alive if the call is still looping after the
        // timeout.
        counter.setDaemon(true);
        counter.start();
        assertEquals(0, (int) count.get(5, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        // Runs after every test in this class, including the counting test that opens no screen.
        TestSupport.removeBlankFolderFiles();
    }


    /**
     * Returns the resource id the shadow records for the drawable, so volume meters can be
     * compared against R.mipmap ids.
     */
    private static int shown(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void specialLessonChatMicQueueAndSpeaker() throws Exception {
        LiveSupport.login();
        // The permissions are granted before the activity is built, so setup() already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        String data = LiveSupport.rpc("Student/Course.enterCourse", "{\"courseStudentId\":1002}");
        ChatSpeciActivity a = Robolectric.buildActivity(ChatSpeciActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatSpeciActivity.class).putExtra("teacherdata", data)).setup().get();
        ListView chat = a.findViewById(R.id.comment_list);
        TextView queue = a.findViewById(R.id.my_voice_state);
        // Ready once the chat list holds one entry and the mic-queue count reads "0".
        LiveSupport.waitFor("classroom state", () -> chat.getAdapter().getCount() == 1 && "0".equals(queue.getText().toString()));
        assertEquals("1", ((TextView) a.findViewById(R.id.student_num)).getText().toString());
        assertEquals("张老师", ((TextView) a.findViewById(R.id.teacher_name)).getText().toString());

        // teacher video and volume meter; an odd-uid student leaving leaves the teacher's video alone
        LiveSupport.Teacher teacher = new LiveSupport.Teacher("course102", 31);
        FrameLayout box = a.findViewById(R.id.local_video_view_container);
        // mai_6 in the voice_num meter shows that the teacher's volume has reached the screen.
        LiveSupport.waitFor("teacher video", () -> box.getChildCount() == 1 && shown(a.findViewById(R.id.voice_num)) == R.mipmap.mai_6);
        // A second engine with uid 23 and an empty handler joins the lesson channel "course102"
        // and leaves it again.
        RtcEngine other = RtcEngine.create(RuntimeEnvironment.getApplication(), "student", new IRtcEngineEventHandler() { });
        other.joinChannel("key", "course102", "", 23);
        other.leaveChannel();
        // The fixed sleep gives the leave time to reach the activity. Without it the check below
        // would pass at once, because the video is already visible beforehand.
        Thread.sleep(300);
        LiveSupport.waitFor("still the teacher's video", () -> box.getChildAt(0).getVisibility() == View.VISIBLE);
        teacher.engine.muteLocalVideoStream(true);
        LiveSupport.waitFor("teacher video off", () -> box.getChildAt(0).getVisibility() == View.GONE);
        a.findViewById(R.id.mai_view).performClick();   // the microphone button opens, then closes the microphone
        // getOrDefault is used because key 12 may have no entry before the microphone first opens.
        LiveSupport.waitFor("microphone open", () -> teacher.volume.getOrDefault(12, 0) > 0);
        a.findViewById(R.id.mai_view).performClick();
        // A plain get is used here because the entry for key 12 was created during the previous
        // wait.
        LiveSupport.waitFor("microphone closed", () -> teacher.volume.get(12) == 0);

        a.findViewById(R.id.jian_pan).performClick();
        ((EditText) a.findViewById(R.id.comment_content)).setText("老师，我听懂了");
        a.findViewById(R.id.comment_send).performClick();
        // Two entries: the initial one plus the student's own line.
        LiveSupport.waitFor("own chat line", () -> chat.getAdapter().getCount() == 2);
        assertEquals("老师，我听懂了", ((CommentCard) chat.getAdapter().getItem(1)).getContent());
        // The sent line must also appear in the trace that LiveSupport.course returns for course
        // "102".
        assertTrue(LiveSupport.course("102").getJSONArray("trace").toString().contains("老师，我听懂了"));

        a.findViewById(R.id.my_voice_button).performClick();
        // Joining the queue raises the count from "0" to "1".
        LiveSupport.waitFor("in the mic queue", () -> "1".equals(queue.getText().toString()));
        // setMaiStatus for studentId "1" moves this student out of the queue and into the speaker
        // view, so the count falls back to "0".
        LiveSupport.teacher("{\"courseId\":\"102\",\"type\":\"setMaiStatus\",\"studentId\":\"1\"}");
        LiveSupport.waitFor("speaking", () -> a.findViewById(R.id.speaker_view).getVisibility() == View.VISIBLE
                && "小明".equals(((TextView) a.findViewById(R.id.stu_nick)).getText().toString())
                && "0".equals(queue.getText().toString()));
        // the speaker's microphone is open now: the teacher hears it and the speaker's meter moves
        LiveSupport.waitFor("speaker heard", () -> teacher.volume.getOrDefault(12, 0) > 0 && shown(a.findViewById(R.id.stu_voice_num)) == R.mipmap.mai_6);

        // a class state without a page, then a stroke of the speaker's: it is still sent
        LiveSupport.teacher("{\"courseId\":\"102\",\"type\":\"traceInitStudent\",\"content\":{\"teacherIn\":false,\"status\":\"0\",\"studentCount\":1,\"deltaSecond\":0,\"trace\":\"\"}}");
        // With teacherIn false in this class state, the my_teacher_leave view becomes visible.
        LiveSupport.waitFor("no page", () -> a.findViewById(R.id.my_teacher_leave).getVisibility() == View.VISIBLE);
        // One stroke: down at (200,150), moves to (240,160) and (280,170), and up at (280,170),
        // spaced 10 ms apart on one down time.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 150, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 240, 160, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 280, 170, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 280, 170, 0));
        // The stroke counts as sent once a "color":"green" entry shows up in the course trace.
        LiveSupport.waitFor("stroke sent", () -> LiveSupport.course("102").getJSONArray("trace").toString().contains("\"color\":\"green\""));

        // an engine error on its own thread and a kick-off from the socket thread: both dialogs show
        TestSupport.rtcErrorFromWorker(a, "rtcEventHandler");
        LiveSupport.teacher("{\"courseId\":\"102\",\"type\":\"kickOffline\"}");
        // Exactly two dialogs: one from the engine error and one from kickOffline.
        LiveSupport.waitFor("two dialogs", () -> ShadowDialog.getShownDialogs().size() == 2);

        LiveSupport.teacher("{\"courseId\":\"102\",\"type\":\"classOver\"}");
        // classOver must finish the activity and leave 本堂课已结束 as the latest toast.
        LiveSupport.waitFor("lesson over", a::isFinishing);
        assertEquals("本堂课已结束", ShadowToast.getTextOfLatestToast());
    }
}
