/*
 * Checks the About screen and the feedback screen against a server started from the unchanged
 * seed. The About test clicks each row in turn and reads the started intent each time. nextStarted
 * removes the intent it returns, so every check sees the intent of the click just before it. The
 * feedback test fills both fields, submits, and follows the reply to the closing of the screen.
 */
package com.syrivik.student.middle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.syrivik.student.R;
import com.syrivik.student.ui.activity.AbortActivity;
import com.syrivik.student.ui.activity.FeedBackActivity;
import com.syrivik.student.widet.UpdateDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** About (RPC version check, FAQ, feedback, dial) and the feedback screen. */
public class AboutTest extends MiddleTestBase {

    @BeforeClass
    public static void up() throws Exception {
        // A null change keeps the default seed, so no temporary seed file is written.
        startServer(null);
    }

    @Test
    public void aboutOffersTheServersNewerVersionAndOpensItsPages() {
        AbortActivity a = Robolectric.buildActivity(AbortActivity.class).setup().get();
        click(a, R.id.checkUpdateLL);
        // The update check goes to the server, so the test waits until an UpdateDialog is the
        // latest dialog.
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_content_tv);
        assertTrue(content.getText().toString().contains("白板"));

        click(a, R.id.common_question_ll);
        // The FAQ row opens a page whose address is passed in the "url" extra.
        assertTrue(nextStarted(a).getStringExtra("url").startsWith("https://"));
        click(a, R.id.feedback_ll);
        assertEquals(FeedBackActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        click(a, R.id.tel_tv);
        // The phone row starts a dial intent and does not place a call.
        Intent dial = nextStarted(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getData().toString());
    }

    @Test
    public void feedbackIsSentThenTheScreenCloses() {
        FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) f.findViewById(R.id.content_edit)).setText("白板有点卡");
        ((EditText) f.findViewById(R.id.contact_way_edit)).setText("13800000000");
        click(f, R.id.commit_btn);
        // The content field is read only after the success toast, because the reply from the
        // server comes first.
        waitFor("feedback reply", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(f, R.id.content_edit));
        // The screen closes after the reply, so the test waits for isFinishing as well.
        waitFor("close", f::isFinishing);
    }
}
