/*
 * Exercises the oldest login, registration and password recovery screens, along with their action
 * creators and stores, against the shared stub server. Each test starts logged out. Accounts a
 * test needs are created by posting JSON RPC calls straight to the server's HTTP port, with SMS
 * codes read back from the server. UI tests type into fields, click, wait for the screen to
 * finish, then check toasts, the stored token or the next started activity. Two tests move the
 * HTTP and HTTPS proxy ports to a closed port to force a network error, and one of them always
 * points the app back at the server afterwards.
 */
package com.syrivik.student.oldest;

import static com.syrivik.student.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syrivik.student.R;
import com.syrivik.student.TestSupport;
import com.syrivik.student.action.FindBackPasswordActionsCreator;
import com.syrivik.student.action.RegisterActionsCreator;
import com.syrivik.student.base.Dispatcher;
import com.syrivik.student.network.RetrofitClient;
import com.syrivik.student.store.FindBackPasswordStore;
import com.syrivik.student.store.RegisterStore;
import com.syrivik.student.ui.activity.FindBackPasswordActivity;
import com.syrivik.student.ui.activity.LoginActivity;
import com.syrivik.student.ui.activity.MainActivity;
import com.syrivik.student.ui.activity.RegisterActivity;
import com.syrivik.student.utils.LoginPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** The oldest account island (LoginActivity, RegisterActivity.java, FindBackPasswordActivity) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OldestAccountTest {

    /**
     * The shared TestSupport server; rpc calls go to its HTTP port and SMS codes are read from it.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        LoginPreferences.clearLoginInfo();
    }

    /**
     * Casts the view to EditText, so the id must name an edit box.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void loginStoresTheSessionAndCloses() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.login_mobile_edit, "13800000000");
        type(activity, R.id.login_password_edit, "123456");
        activity.findViewById(R.id.login_btn).performClick();
        // Login is asynchronous; the activity finishing marks the reply as handled and the session
        // as stored.
        waitFor("login", activity::isFinishing);
        assertFalse(LoginPreferences.getToken().isEmpty());
    }

    @Test
    public void registerSendsCodeRegistersAndOpensLogin() {
        // Each test uses its own phone number (ending 11, 12, 13 and 14), so codes and accounts
        // from one test never meet another's.
        String phone = "13700000011";
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.register_mobile_edit, phone);
        Button sms = activity.findViewById(R.id.sms_btn);
        sms.performClick();
        // Two conditions: the server has issued a code, and the button shows the countdown text,
        // which shows the app handled the reply.
        waitFor("sms code", () -> server.smsCode(phone) != null && sms.getText().toString().contains("秒后重试"));
        type(activity, R.id.register_nick_edit, "小新");
        type(activity, R.id.sms_code_edit, server.smsCode(phone));
        type(activity, R.id.password_edit, "654321");
        activity.findViewById(R.id.register_btn).performClick();
        waitFor("register", activity::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // After a successful registration the screen starts the login screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void findBackPasswordResetsAndClosesOrOpensTheMainScreen() throws Exception {
        String phone = "13700000012";
        // Creates the account first through direct RPC: request a code, then register with that
        // code and the password 111111.
        rpc("Common/Message.sendSmsCode", "{\"mobile\":\"" + phone + "\"}");
        rpc("Student/Entry.register", "{\"nick\":\"n\",\"phone\":\"" + phone + "\",\"password\":\"111111\",\"code\":\"" + server.smsCode(phone) + "\"}");

        // With type 2 the back row is shown and the screen closes after the reset.
        FindBackPasswordActivity closing = resetPassword(2, phone, "222222");
        assertEquals(View.VISIBLE, closing.findViewById(R.id.back_ll).getVisibility());
        waitFor("type 2 closes", closing::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        // Logging in with the new password through RPC proves the server stored it; the reply
        // carries code 0.
        assertTrue(rpc("Student/Entry.login", "{\"phone\":\"" + phone + "\",\"password\":\"222222\"}").contains("\"code\":0"));

        // With type 1 the back row is hidden and the main screen opens instead; the password
        // changes again, to 333333.
        FindBackPasswordActivity toMain = resetPassword(1, phone, "333333");
        assertEquals(View.GONE, toMain.findViewById(R.id.back_ll).getVisibility());
        waitFor("type 1 opens the main screen", () -> shadowOf(toMain).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(toMain).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the recovery screen with the type, asks for a code and confirms the new password. */
    private FindBackPasswordActivity resetPassword(int type, String phone, String password) {
        // The type extra picks the ending the caller checks for.
        FindBackPasswordActivity activity = Robolectric.buildActivity(FindBackPasswordActivity.class,
                new Intent().putExtra("type", type)).setup().get();
        type(activity, R.id.mobile_edit, phone);
        Button sms = activity.findViewById(R.id.sms_btn);
        sms.performClick();
        // Only the countdown text is awaited, and the code is read from the server straight after
        // it.
        waitFor("sms code", () -> sms.getText().toString().contains("秒后重试"));
        type(activity, R.id.sms_code_edit, server.smsCode(phone));
        type(activity, R.id.password_edit, password);
        activity.findViewById(R.id.confirm_btn).performClick();
        // Returns without waiting; each caller waits for the ending it expects.
        return activity;
    }

    @Test
    public void findBackPasswordStoreReportsANetworkError() throws Exception {
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // proxied request is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        // Evicts pooled connections so the request opens a new connection through the closed
        // proxy.
        RetrofitClient.getClient().connectionPool().evictAll();
        try {
            // A fresh dispatcher with only this store registered, so the action reaches the store
            // with no screen involved.
            Dispatcher dispatcher = new Dispatcher();
            FindBackPasswordStore store = new FindBackPasswordStore();
            dispatcher.register(store);
            // The request cannot connect, so the store shows the network-error toast.
            new FindBackPasswordActionsCreator(dispatcher).confirmAction("13800000000", "123456", "0000");
            waitFor("error toast", () -> "网络请求错误".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restores the server address even if the wait times out, so later tests can reach it.
            StubServer.pointAppAtIt(server);
        }
    }

    @Test
    public void registerStoreEmitsOnceTheReplyArrives() throws Exception {
        rpc("Common/Message.sendSmsCode", "{\"mobile\":\"13700000013\"}");
        Dispatcher dispatcher = new Dispatcher();
        RegisterStore store = new RegisterStore();
        dispatcher.register(store);
        List<Boolean> seen = new ArrayList<>();
        // The listener records the store's success flag on each emit. A list holding a single true
        // means the store emitted once, after the reply, with success set.
        store.register(event -> seen.add(store.isNetSucssce));
        // Registers with the code issued to 13700000013 just above.
        new RegisterActionsCreator(dispatcher).registerAction("n", "13700000013", "111111", server.smsCode("13700000013"));
        waitFor("reply", () -> !seen.isEmpty());
        assertEquals(List.of(true), seen);
    }

    @Test
    public void leavingBeforeTheSmsReplyShowsNoFailure() {
        // Runs the same check on both screens that have an SMS button.
        for (Class<? extends Activity> screenClass : List.of(RegisterActivity.class, FindBackPasswordActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass).setup();
            // The two screens give their phone field different ids.
            type(screen.get(), screenClass == RegisterActivity.class ? R.id.register_mobile_edit : R.id.mobile_edit, "13700000014");
            screen.get().findViewById(R.id.sms_btn).performClick();
            // The screen is destroyed right after the tap, before the code reply comes back.
            screen.pause().stop().destroy();
            // Waits three seconds so a late reply has time to arrive.
            long end = System.currentTimeMillis() + 3000;
            waitFor("reply", () -> System.currentTimeMillis() > end);
            // No toast at all, whether failure or success.
            assertEquals(null, ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Shorthand that uses this test's server.
     */
    private String rpc(String method, String params) throws Exception {
        return rpc(server, method, params);
    }

    /** One RPC call straight to the server stand-in (for setting up an account); returns the reply. */
    static String rpc(StubServer server, String method, String params) throws Exception {
        // Connects by URL to the server's HTTP port rather than through the app's client.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + "/api/index.php").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            // The envelope is built by string concatenation, so params must already be valid JSON
            // text; the id is always 1.
            out.write(("{\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}").getBytes(StandardCharsets.UTF_8));
        }
        // Reads the whole reply; an HTTP error status would make getInputStream throw.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
