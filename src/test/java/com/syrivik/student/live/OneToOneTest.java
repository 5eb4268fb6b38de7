/*
 * Tests the one-to-one live classroom: first the drawing board's stroke encoding on its own, then
 * a full lesson driven from both sides. The lesson test logs in and enters course 101 through the
 * server's RPC to get the teacherdata the screen starts with. It then moves the lesson along by
 * posting teacher commands to the server, waiting each time for the screen's state images, media
 * callbacks, board traces and uploads to follow. The course trace read back from the server is
 * what shows that strokes and photos were sent. The cleanup steps delete the photo files the flow
 * leaves behind.
 */
package com.syrivik.student.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syrivik.student.R;
import com.syrivik.student.TestSupport;
import com.syrivik.student.ui.activity.video.ChatOneToOneActivity;
import com.syrivik.student.widet.PaletteView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class OneToOneTest {

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, to delete leftovers through TestSupport.
        TestSupport.removeBlankFolderFiles();
    }


    private static int background(View v) {
        // Identifies a background by the resource id it was created from, which is how the
        // teacher-state images are told apart.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static String trace() throws Exception {
        // The trace JSON escapes slashes as \/; undoing that lets the contains checks match plain
        // URLs.
        return LiveSupport.course("101").getJSONArray("trace").toString().replace("\\/", "/");
    }

    /** A student's stroke is kept once (undo offers redo, nothing more), its points written with dots in any locale. */
    @Test
    public void aStrokeIsKeptOnceAndWrittenWithDots() {
        Locale locale = Locale.getDefault();
        // A German default locale formats decimals with a comma, so the expected text with dots
        // shows the points are written the same in any locale.
        Locale.setDefault(Locale.GERMANY);
        // With these parameters a touch at (10,10) is written as 0.1000 and one at (50,50) as
        // 0.5000, that is, divided by 100.
        PaletteView.setCanvasParams(100, 100, 100, 100, 1);
        PaletteView board = new PaletteView(RuntimeEnvironment.getApplication());
        board.setCanDraw(true);
        String[] trace = new String[1];
        board.setCallback((forward, t) -> trace[0] = t);
        try {
            board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            board.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 50, 0));
            board.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 60, 0));
        } finally {
            // The locale is restored in finally so a failing stroke does not leave later tests in
            // the German locale.
            Locale.setDefault(locale);
            board.setCanDraw(false);
        }
        // Only the down and move points are matched, as a pair; the whole trace string is the
        // failure message.
        assertTrue(trace[0], trace[0].contains("[[0.1000,0.1000],[0.5000,0.5000]]"));
        // A fresh stroke offers no redo; after one undo, that stroke can be redone.
        assertFalse(board.canRedo());
        board.undo();
        assertTrue(board.canRedo());
    }

    @Test
    public void oneToOneLesson() throws Exception {
        LiveSupport.login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        String data = LiveSupport.rpc("Student/Course.enterCourse", "{\"courseStudentId\":1001}");
        ChatOneToOneActivity a = Robolectric.buildActivity(ChatOneToOneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatOneToOneActivity.class).putExtra("teacherdata", data)).setup().get();
        ImageView state = a.findViewById(R.id.my_teacher_leave);
        // The teacher_not_enter image is the first state the screen settles in, before any teacher
        // command arrives.
        LiveSupport.waitFor("teacher not in", () -> state.getVisibility() == View.VISIBLE && background(state) == R.mipmap.teacher_not_enter);

        // the first-use guide, marked seen on the server
        LiveSupport.waitFor("guide", () -> a.findViewById(R.id.lead_view2).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.my_know).performClick();
        // The server's ifLead reply turns true only once the click has been reported, which is how
        // the guide is checked as seen.
        LiveSupport.waitFor("guide seen", () -> new JSONObject(LiveSupport.rpc("Student/Course.ifLead",
                "{\"lead_version\":\"lead_version_2\"}")).getJSONObject("result").getBoolean("leaded"));

        // Teacher commands go to the server, which passes them on to the classroom; each step
        // waits for the state image it causes.
        LiveSupport.teacher("{\"courseId\":\"101\",\"type\":\"teacherIn\"}");
        LiveSupport.waitFor("teacher in", () -> background(state) == R.mipmap.wait_for_teacher);
        LiveSupport.teacher("{\"courseId\":\"101\",\"type\":\"classBegin\"}");
        // A running class hides the state image and makes the photo button clickable.
        LiveSupport.waitFor("class running", () -> state.getVisibility() == View.GONE && a.findViewById(R.id.my_post_button).isClickable());

        // media: the teacher's video in the box, the student's camera and microphone reach the teacher
        LiveSupport.Teacher teacher = new LiveSupport.Teacher("course101", 11);
        // The teacher has joined course101 as uid 11. The screen must then show exactly one
        // visible child in the video box, and the student is expected as uid 12.
        FrameLayout box = a.findViewById(R.id.local_video_view_container);
        LiveSupport.waitFor("teacher video", () -> box.getChildCount() == 1 && box.getChildAt(0).getVisibility() == View.VISIBLE);
        // Muting the teacher's local video must hide the remote view rather than remove it, since
        // getChildAt(0) is still read.
        teacher.engine.muteLocalVideoStream(true);
        LiveSupport.waitFor("teacher video off", () -> box.getChildAt(0).getVisibility() == View.GONE);
        a.findViewById(R.id.my_student_video).performClick();
        // Uid 12 is the student. The camera switch must get a first frame to the teacher, and the
        // open microphone must report a volume above 0.
        LiveSupport.waitFor("student camera", () -> teacher.videoFrom.contains(12));
        LiveSupport.waitFor("student heard", () -> teacher.volume.getOrDefault(12, 0) > 0);
        a.findViewById(R.id.my_voice_button).performClick();
        // Once the student is muted, the latest volume reported for 12 drops to 0. get finds a
        // value because the earlier wait already stored one.
        LiveSupport.waitFor("student muted", () -> teacher.volume.get(12) == 0);

        // a stroke of the student's is drawn and sent as a Record
        View board = a.findViewById(R.id.chat_palette);
        long t = SystemClock.uptimeMillis();
        // Touches go through the activity's own dispatch to reach the board. The stroke runs from
        // (200,150) in six steps of 20 by 5 to (320,180), then up at (330,180).
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 150, 0));
        for (int i = 1; i <= 6; i++) {
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 200 + i * 20, 150 + i * 5, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 330, 180, 0));
        // A sent stroke appears in the course trace with the colour green.
        LiveSupport.waitFor("stroke sent", () -> trace().contains("\"color\":\"green\""));
        // The same stroke must also be drawn locally in the board's green.
        assertTrue(LiveSupport.pixels(board, PaletteView.COLOR_GREEN) > 0);

        // a photo: album, crop, then a downsampled upload and an insert record
        a.findViewById(R.id.my_post_button).performClick();
        // The photo menu is a popup window, and its album button starts the picker for a result.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_album).performClick();
        ShadowActivity activity = shadowOf(a);
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answering the pick makes the screen start a crop, whose output extra names the file the
        // cropped photo must be written to.
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = activity.getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try {
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // A 4000 by 3000 JPEG stands as the crop result; the uploaded copy is expected to
                // be 2000 wide, half the width.
                Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            activity.receiveResult(crop, Activity.RESULT_OK, null);
            LiveSupport.waitFor("photo page sent", () -> trace().contains("\"type\":\"insert\",\"url\""));
            // Extracts the uploaded .jpg file name from the insert record's url in the trace.
            String name = trace().replaceAll(".*\"url\":\"http://files.example/files/([^\"]+?\\.jpg).*", "$1");
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the image size from the served file, without decoding
            // its pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(LiveSupport.server().filesDir().resolve(name).toString(), bounds);
            assertEquals(2000, bounds.outWidth);
        } finally {
            photo.delete();
            // Removes the JPEG__ files the photo flow left in the root folder, even when an
            // assertion failed.
            File[] saved = new File("/").listFiles((dir, n) -> n.startsWith("JPEG__") && n.endsWith(".jpg"));
            for (File f : saved == null ? new File[0] : saved) f.delete();
        }

        // Course 101 counts exactly one student, the one in this lesson.
        assertEquals(1, LiveSupport.course("101").getInt("studentCount"));
        // the socket took every message without an error (the ping task is scheduled once)
        assertTrue(ShadowLog.getLogsForTag("ChatOneToOneActivity").stream().noneMatch(l -> l.msg.contains("onerror")));
        // The engine error is raised from a worker thread, so the exit dialog only appears once it
        // has been posted to the main thread.
        TestSupport.rtcErrorFromWorker(a, "mRtcEventHandler");   // an engine error, on its own thread: the exit dialog
        LiveSupport.waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        LiveSupport.teacher("{\"courseId\":\"101\",\"type\":\"classOver\"}");
        // classOver ends the lesson: the screen finishes even with the error dialog still up.
        LiveSupport.waitFor("lesson over", a::isFinishing);
    }
}
