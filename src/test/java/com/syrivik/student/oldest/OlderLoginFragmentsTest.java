/*
 * Puts the password and SMS login fragments into an AccountActivity and logs in against the shared
 * stub server. Setup clears any session, opens the login guide and sets its companion phone, which
 * each fragment must show in its phone field. A login counts as done when the host finishes with a
 * non-empty token. The last test leaves the screen while a code or login reply is pending and
 * checks that nothing crashes.
 */
package com.syrivik.student.oldest;

import static com.syrivik.student.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.syrivik.student.R;
import com.syrivik.student.TestSupport;
import com.syrivik.student.ui.activity.account.AccountActivity;
import com.syrivik.student.ui.activity.account.LoginGuideActivity;
import com.syrivik.student.ui.fragment.account.PsdLoginFragment;
import com.syrivik.student.ui.fragment.account.TelLoginFragment;
import com.syrivik.student.utils.LoginPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** The older login fragments (ui/fragment/account) in their host AccountActivity, after the login guide. */
@RunWith(RobolectricTestRunner.class)
public class OlderLoginFragmentsTest {

    private static final String PHONE = "13800000000";
    private StubServer server;
    private AccountActivity account;

    @Before
    public void setUp() {
        server = TestSupport.server();
        LoginPreferences.clearLoginInfo();
        // The guide activity is set up and its companion phone set before the host opens.
        Robolectric.buildActivity(LoginGuideActivity.class).setup();
        LoginGuideActivity.Companion.setTel(PHONE);
        account = Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    private void show(Fragment fragment) {
        // replace puts the fragment into the host's container, and commitNow makes its views ready
        // for the phone check.
        account.getSupportFragmentManager().beginTransaction().replace(R.id.lay_container, fragment).commitNow();
        assertEquals(PHONE, ((EditText) account.findViewById(R.id.et_tel)).getText().toString());
    }

    @Test
    public void passwordLoginEndsInTheHost() {
        show(new PsdLoginFragment());
        ((EditText) account.findViewById(R.id.et_password)).setText("123456");
        account.findViewById(R.id.stv_login).performClick();
        waitFor("login", account::isFinishing);
        assertFalse(LoginPreferences.getToken().isEmpty());
    }

    @Test
    public void smsLoginSendsACodeAndEndsInTheHost() {
        show(new TelLoginFragment());
        EditText code = account.findViewById(R.id.et_msg);
        // The code box stays disabled until a code is requested.
        assertFalse(code.isEnabled());
        account.findViewById(R.id.tv_msg).performClick();
        waitFor("sms code", code::isEnabled);
        // Reads the code the server issued for this phone, so no real SMS is needed.
        code.setText(server.smsCode(PHONE));
        account.findViewById(R.id.stv_login).performClick();
        waitFor("login", account::isFinishing);
        assertFalse(LoginPreferences.getToken().isEmpty());
    }

    /** A code reply and a login reply that come after the screen is left are dropped (no crash). */
    @Test
    public void repliesAfterLeavingAreDropped() {
        List<Throwable> crashes = new ArrayList<>();
        // Crashes on this thread are collected rather than thrown, so both steps run and all
        // crashes are reported together.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Step 0 leaves with only the code request pending. Step 1 waits for the code, types a
        // wrong one and leaves with the login request pending.
        for (int step = 0; step < 2; step++) {
            ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class).setup();
            account = screen.get();
            show(new TelLoginFragment());
            EditText code = account.findViewById(R.id.et_msg);
            account.findViewById(R.id.tv_msg).performClick();
            if (step == 1) {
                waitFor("sms code", code::isEnabled);
                // Always types a code that differs from the issued one: 0000, or 1111 when 0000 is
                // the issued code.
                code.setText(server.smsCode(PHONE).equals("0000") ? "1111" : "0000");
                account.findViewById(R.id.stv_login).performClick();
            }
            // Flushes the main-looper work queued by the clicks before tearing the screen down.
            shadowOf(Looper.getMainLooper()).idle();
            // Destroys the screen while replies may still be on their way.
            screen.pause().stop().destroy();
            // Waits three seconds by the clock so any late replies arrive after the destroy.
            long end = System.currentTimeMillis() + 3000;
            waitFor("replies", () -> System.currentTimeMillis() > end);
        }
        Thread.currentThread().setUncaughtExceptionHandler(null);
        // Any collected crash fails the test here, listed in full.
        assertEquals(List.of(), crashes);
    }
}
