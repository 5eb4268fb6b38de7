/*
 * Drives the settings screen and the three edit screens against a server started once for the
 * class. The first test checks that a settings row treats its text-size attribute as a dimension.
 * The second logs in, reads the profile fields, follows the school row and logs out. The third
 * saves school, stage and nick in turn; each edit screen finishes with a result intent, and the
 * stored user info changes to match.
 */
package com.syrivik.student.middle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.syrivik.student.R;
import com.syrivik.student.ui.activity.SettingActivity;
import com.syrivik.student.ui.activity.UpdateGradeActivity;
import com.syrivik.student.ui.activity.UpdateNickActivity;
import com.syrivik.student.ui.activity.UpdateSchoolActivity;
import com.syrivik.student.utils.UserUtils;
import com.syrivik.student.widet.WithArrowLinearLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Settings and logout; the school, stage and nick edit screens. */
public class SettingTest extends MiddleTestBase {

    /**
     * Starts the server once for the whole class rather than per test, so every test talks to the
     * same running server.
     */
    @BeforeClass
    public static void up() throws Exception {
        startServer(null);
    }

    /** A settings row's title size is a dimension: 20dp is 40 pixels at xhdpi, not 40sp. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void rowTitleSizeIsTheAttributesPixels() {
        // At xhdpi the density is 2, so the 20dp attribute becomes 40 pixels. If the row passed
        // that pixel value to setTextSize without a unit, the TextView would read it as sp and
        // report 80.
        WithArrowLinearLayout row = new WithArrowLinearLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.mll_textSize, "20dp").build());
        assertEquals(40f, ((TextView) row.findViewById(R.id.title_tv)).getTextSize(), 0.01f);
    }

    @Test
    public void settingsShowTheUserAndLogoutEndsTheSessionOnTheServer() throws Exception {
        // Logs in as the seed account; the asserts below expect its stored phone, school and
        // stage.
        login("13800000000", "123456");
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("13800000000", text(a, R.id.mobile_tv));
        assertEquals("示例中学", text(a, R.id.school_name_tv));
        assertEquals("初中", text(a, R.id.grade_tv));

        // Tapping the school row must start the school edit screen; nextStarted only reads the
        // recorded intent and launches nothing.
        click(a, R.id.update_school_ll);
        assertEquals(UpdateSchoolActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // Logout is asynchronous: the activity finishes only after the server reply, so the test
        // waits for that before checking the toast and the cleared login.
        click(a, R.id.safe_out_login_tv);
        waitFor("logout reply", a::isFinishing);
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertFalse(UserUtils.isLogin());
    }

    @Test
    public void editScreensSaveOnTheServerAndReturnTheNewValue() throws Exception {
        login("13800000000", "123456");
        UpdateSchoolActivity school = Robolectric.buildActivity(UpdateSchoolActivity.class).setup().get();
        // The edit box is prefilled from the stored user info, with the same school the settings
        // screen showed.
        assertEquals("示例中学", text(school, R.id.name_edit));
        ((EditText) school.findViewById(R.id.name_edit)).setText("第二中学");
        click(school, R.id.right_tv);
        waitFor("school saved", school::isFinishing);
        // The result carries the new school and an isChange flag; the flag defaults to false here,
        // so a missing extra fails the test.
        Intent result = shadowOf(school).getResultIntent();
        assertEquals("第二中学", result.getStringExtra("school"));
        assertTrue(result.getBooleanExtra("isChange", false));
        assertEquals("第二中学", UserUtils.getUserInfo().getSchool());

        // Runs after the school save in the same test, while still logged in.
        UpdateGradeActivity grade = Robolectric.buildActivity(UpdateGradeActivity.class).setup().get();
        click(grade, R.id.gaozhong_tv);
        waitFor("stage saved", grade::isFinishing);
        assertEquals("高中", shadowOf(grade).getResultIntent().getStringExtra("level"));
        // The chosen stage comes back in the result as its label, but the user info stores it as
        // the level code "2".
        assertEquals("2", UserUtils.getUserInfo().getLevel());

        UpdateNickActivity nick = Robolectric.buildActivity(UpdateNickActivity.class).setup().get();
        ((EditText) nick.findViewById(R.id.name_edit)).setText("小刚");
        click(nick, R.id.right_tv);
        waitFor("nick saved", nick::isFinishing);
        // The nick screen reuses the name_edit and right_tv ids; its result extra is named nick.
        assertEquals("小刚", shadowOf(nick).getResultIntent().getStringExtra("nick"));
        assertEquals("小刚", UserUtils.getUserInfo().getNick());
    }
}
