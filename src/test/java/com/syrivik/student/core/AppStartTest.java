/*
 * Drives the app's launch flow under Robolectric. The start screen leads to a web page, and
 * backing out of it leads to the privacy screen, whose consent dialog must be accepted. After
 * that, a second pass through the start and web screens reaches the main screen. The helper follow
 * waits for the intent a screen fires, checks its target class, and builds the next activity from
 * that same intent, so each step runs with the extras the previous screen passed on. The consent
 * flag in PersistTool is the shared state that sends the second pass to the main screen instead of
 * the privacy screen.
 */
package com.syrivik.student.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.syrivik.student.R;
import com.syrivik.student.TestSupport;
import com.syrivik.student.ui.activity.MainActivity;
import com.syrivik.student.ui.activity.account.LoginGuideActivity;
import com.syrivik.student.ui.activity.guide.PrivacyActivity;
import com.syrivik.student.ui.activity.guide.StartActivity;
import com.syrivik.student.ui.activity.web.PushWebViewActivity;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.PersistTool;
import com.tencent.smtt.sdk.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1-3: first start, privacy consent, the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        // TestSupport.server() is called before any activity is built, so the screens' requests
        // have a server to reach from the start.
        TestSupport.server();
    }

    /** Starts the activity the given one started, checking its class. */
    private static Activity follow(Activity from, Class<? extends Activity> expected) {
        // peekNextStartedActivity leaves the intent queued, so the wait can poll without consuming
        // it. getNextStartedActivity then takes the intent off the queue, so a later call on the
        // same activity sees the one after it.
        TestSupport.waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // Comparing class names catches a screen that went somewhere else, for example straight to
        // the main screen when the privacy screen was expected, and the failure names both
        // classes.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume, as a real launch would,
        // before the next follow polls its queue.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void firstStartAsksConsentThenShowsTheFourTabs() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Activity push = follow(start, PushWebViewActivity.class);
        push.onBackPressed(); // leaves the ad page
        // The privacy screen is expected as the web page's next start, so follow reads push's
        // queue rather than the start screen's.
        Activity privacy = follow(push, PrivacyActivity.class);

        // The latest dialog is the consent dialog the privacy screen opened during its setup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        privacy.onBackPressed(); // back keeps the consent dialog up
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Nothing is stored before the agree button is pressed, so the flag still reads its
        // default false.
        assertFalse(PersistTool.getBoolean("IS_SIGN_PRIVACY", false));

        ShadowDialog.getLatestDialog().findViewById(R.id.stv_agree).performClick();
        // The flag may be written off the main thread, so the test waits for it before expecting
        // the restart.
        TestSupport.waitFor("consent stored", () -> PersistTool.getBoolean("IS_SIGN_PRIVACY", false));
        // With consent stored, the privacy screen returns to the start screen, and this time the
        // chain ends at the main screen.
        Activity again = follow(privacy, StartActivity.class);
        push = follow(again, PushWebViewActivity.class);
        push.onBackPressed();
        Activity main = follow(push, MainActivity.class);

        TabWidget tabs = ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
        assertEquals(4, tabs.getTabCount());
        String[] labels = {"约课", "我的课程", "消息", "我的"};
        for (int i = 0; i < 4; i++) {
            // Each tab view holds its label in tab_name_tv. Index i is checked against labels[i],
            // so both order and text must match.
            assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_name_tv)).getText().toString());
        }

        // tab 1 needs a login: touching it while logged out opens the login guide
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (1,1) inside tab 1 is sent. The login guide is expected without
        // any up event.
        tabs.getChildTabViewAt(1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertNotNull(guide);
        assertEquals(LoginGuideActivity.class.getName(), guide.getComponent().getClassName());
        // The current tab stays 0, so a logged-out touch must not switch tabs.
        assertEquals(0, ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());

        // logged in, the profile tab loads its page
        LoginPreferences.putToken("sid-1");
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // FragmentTabHost tags each fragment with its tab's tag, here the label. The profile
        // fragment is therefore found by its label once setCurrentTab(3) has been processed.
        TestSupport.waitFor("profile tab", () -> ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("我的") != null);
        WebView page = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("我的").requireView().findViewById(R.id.webview);
        assertEquals("https://learning.example/h5/stu.html#/user", page.getUrl());
    }
}
