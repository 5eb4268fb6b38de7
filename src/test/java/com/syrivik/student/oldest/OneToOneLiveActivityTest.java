/*
 * Opens the one-to-one live activity with no extras and checks two results of its creation: the
 * window carries the fullscreen flag and the teacher head view holds a drawable.
 */
package com.syrivik.student.oldest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.coorchice.library.SuperTextView;
import com.syrivik.student.R;
import com.syrivik.student.ui.activity.video.OneToOneLiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The older one-to-one live screen opens fullscreen with its own layout and the no-camera head. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneLiveActivityTest {

    @Test
    public void opensFullscreenWithNoCameraHead() {
        OneToOneLiveActivity activity = Robolectric.buildActivity(OneToOneLiveActivity.class).setup().get();
        int flags = activity.getWindow().getAttributes().flags;
        // Tests a single bit, so other window flags may be set as well.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        SuperTextView head = activity.findViewById(R.id.stv_teacher_head);
        // drawable is a private field of the head view, read by reflection; non-null means an
        // image was set for the head.
        assertNotNull(ReflectionHelpers.getField(head, "drawable"));
    }
}
