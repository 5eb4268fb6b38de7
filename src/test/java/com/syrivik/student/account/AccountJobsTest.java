/*
 * Drives the account screens (the phone guide, registration, password and SMS login, password
 * reset and change, and the login heartbeat) through Robolectric against the stub server that
 * TestSupport.server() starts and points the app at. Each test gets a fresh instance whose
 * catch-all EventBus subscriber gathers posted events into a list, registered in setUp and dropped
 * in tearDown. Helpers launch a screen, tap a view and run the main looper, and wait for the next
 * started activity, whose Intent then launches the following screen. SMS codes are read back from
 * the server with smsCode. The heartbeat test puts a counting proxy and a TLS tunnel in front of
 * the server and points the app back at the server when it ends.
 */
package com.syrivik.student.account;

import static com.syrivik.student.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syrivik.student.LoginEvent;
import com.syrivik.student.LoginSuccessEvent;
import com.syrivik.student.PasswordUpdatedEvent;
import com.syrivik.student.R;
import com.syrivik.student.TestSupport;
import com.syrivik.student.app.MyApp;
import com.syrivik.student.login.PsdLoginFragment;
import com.syrivik.student.login.TelLoginFragment;
import com.syrivik.student.ui.activity.MainActivity;
import com.syrivik.student.ui.activity.account.AccountActivity;
import com.syrivik.student.ui.activity.account.ForgetPsdActivity;
import com.syrivik.student.ui.activity.account.LoginGuideActivity;
import com.syrivik.student.ui.activity.account.RegisterActivity;
import com.syrivik.student.ui.activity.web.WebActivity;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.PersistTool;
import com.syrivik.student.utils.UserUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;
import com.syrivik.student.model.UerLogin.UserInfo;
import com.syrivik.student.model.api.account.LoginModel;
import com.syrivik.student.model.api.account.RegisterModel;
import com.syrivik.student.network.RetrofitClient;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StubServer;
import stubs.server.TlsTunnel;

/** The account jobs through their screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Set in setUp from the shared server so tests can read the codes it sent and its ports.
     */
    private StubServer server;
    /**
     * Every event posted to the default bus during this test, in posting order; a fresh list for
     * each test because JUnit makes a new instance per test.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * With the default bus's event inheritance, a subscriber to Object receives every posted event
     * type.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // Must come before any screen is launched: besides returning the server it clears the
        // default uncaught-exception handler and re-points the app's hosts.
        server = TestSupport.server();
        // The default bus is shared across tests, so registration is undone in tearDown; otherwise
        // a finished test instance would keep collecting events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume so its views can be found
        // and tapped; a null Intent is allowed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs what the tap posted to the main looper, so local checks such as toasts and
        // started activities can be asserted at once; replies from the server may still come later
        // and are awaited with waitFor.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A tap on a view tapped less than a second ago (clickOnce lets one tap a second through). */
    private static void clickAgain(Activity a, int id) {
        try {
            // Slightly over one second, so the tap falls outside the one-tap-a-second window.
            Thread.sleep(1050);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        click(a, id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The guide with a phone typed and the agreement ticked, after a tap on next. */
    private LoginGuideActivity guide(String tel) {
        LoginGuideActivity guide = launch(LoginGuideActivity.class, null);
        type(guide, R.id.et_tel, tel);
        ((CheckBox) guide.findViewById(R.id.cb_agreement)).setChecked(true);
        click(guide, R.id.stv_next);
        return guide;
    }

    private static Intent next(Activity a) {
        // peek leaves the Intent queued until it appears; get then removes it, so the next call
        // sees the following start.
        waitFor("next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void guideChecksPhoneAndAgreement() {
        // Each pair is a typed phone and the expected toast: empty, seven digits, eleven digits
        // with a bad prefix, and a valid number with the agreement left unticked.
        String[][] cases = {{"", "请输入手机号"}, {"1380000", "请输入11位手机号"},
                {"12345678901", "手机号格式不正确"}, {"13800000000", "请阅读并同意协议"}};
        for (String[] c : cases) {
            LoginGuideActivity guide = launch(LoginGuideActivity.class, null);
            type(guide, R.id.et_tel, c[0]);
            click(guide, R.id.stv_next);
            // The phone is the assertion's message, so a failure names the case.
            assertEquals(c[0], c[1], toast());
            assertNull(shadowOf(guide).getNextStartedActivity());
        }
    }

    @Test
    public void guideOpensLoginOrRegisterByStatus() {
        // The test expects the server to answer 13800000000 with password login, 13900000000 with
        // SMS login and 13700000009 with registration.
        Intent psd = next(guide("13800000000"));
        assertEquals(AccountActivity.class.getName(), psd.getComponent().getClassName());
        // The defaults are the opposite of the expected value, so a missing extra fails.
        assertFalse(psd.getBooleanExtra("IS_MSG_LOGIN", true));
        Intent msg = next(guide("13900000000"));
        assertTrue(msg.getBooleanExtra("IS_MSG_LOGIN", false));
        LoginGuideActivity guide = guide("13700000009");
        assertEquals(RegisterActivity.class.getName(), next(guide).getComponent().getClassName());

        // Reuses the last guide; its registration Intent was already removed by next, so the web
        // page's Intent comes next.
        click(guide, R.id.tv_privacy);
        Intent web = next(guide);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").equals("https://tutoring.example/h5/stu.html#/privacyProtocol"));
    }

    @Test
    public void registerWithTheCodeTheServerSent() {
        // Sets the privacy flag before registering; the last step waits until the server reports
        // isSignPrivacy true for the new user.
        PersistTool.saveBoolean("IS_SIGN_PRIVACY", true);
        String tel = "13700000001";
        LoginGuideActivity guide = guide(tel);
        RegisterActivity reg = launch(RegisterActivity.class, next(guide));
        type(reg, R.id.et_nick, "小王");
        type(reg, R.id.et_psd, "abc123");
        // Registering before a code is requested is refused locally with a toast and no request.
        click(reg, R.id.stv_register);
        assertEquals("请先获取验证码", toast());

        click(reg, R.id.tv_msg);
        // The code field is enabled only once the code request succeeds, and the countdown then
        // shows 60 seconds.
        waitFor("code sent", () -> reg.findViewById(R.id.et_msg).isEnabled());
        assertEquals("剩余60秒", ((TextView) reg.findViewById(R.id.tv_msg)).getText().toString());
        type(reg, R.id.et_msg, server.smsCode(tel));
        // stv_register was tapped moments earlier, so a plain click would fall inside the
        // one-tap-a-second window.
        clickAgain(reg, R.id.stv_register);
        waitFor("registered", reg::isFinishing);
        assertTrue(guide.isFinishing());
        assertEquals(tel, UserUtils.getUserInfo().getPhone());
        assertTrue(events.stream().anyMatch(e -> e instanceof LoginSuccessEvent));
        // Uses the token the registration stored, and polls because the agreement is sent after
        // the screen closes.
        waitFor("privacy agreement sent", () -> rest("/v1/edu/isPrivacy").contains("\"isSignPrivacy\":true"));
    }

    @Test
    public void passwordLoginChecksPasswordAndSwitchesStyle() {
        LoginGuideActivity guide = guide("13800000000");
        AccountActivity acc = launch(AccountActivity.class, next(guide));
        click(acc, R.id.tv_forget_psd);
        assertEquals(ForgetPsdActivity.class.getName(), next(acc).getComponent().getClassName());
        click(acc, R.id.tv_msg_login);
        assertTrue(fragment(acc) instanceof TelLoginFragment);
        assertEquals(View.VISIBLE, acc.findViewById(R.id.tv_psd_login).getVisibility());
        click(acc, R.id.tv_psd_login);
        assertTrue(fragment(acc) instanceof PsdLoginFragment);

        // Run in order on one screen: three passwords refused locally, a wrong one refused by the
        // server, then the right one, whose success finishes the screen.
        String[][] cases = {{"12345", "密码不能少于6位"}, {"123 456", "密码不能包含空格"},
                {"密码密码密码", "密码不能包含中文"}, {"654321", "手机号或密码错误"}, {"123456", "登录成功"}};
        for (String[] c : cases) {
            type(acc, R.id.et_psd, c[0]);
            clickAgain(acc, R.id.stv_login);
            // Polled because server replies arrive asynchronously; the local refusals match on the
            // first check.
            waitFor(c[1], () -> c[1].equals(toast()));
        }
        waitFor("closed", acc::isFinishing);
        assertTrue(guide.isFinishing());
        assertEquals("13800000000", UserUtils.getUserInfo().getPhone());
        assertFalse(LoginPreferences.getToken().isEmpty());
        assertTrue(events.stream().anyMatch(e -> e instanceof LoginEvent));
    }

    /** Replies to a code or a login that come after the SMS login is left are dropped (no crash). */
    @Test
    public void smsRepliesAfterLeavingAreDropped() {
        List<Throwable> crashes = new ArrayList<>();
        // Collects anything reported to the test thread's uncaught handler while the left screens
        // get late replies; the handler is cleared before asserting.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Step 0 leaves right after asking for a code; step 1 waits for the code, submits a wrong
        // one and leaves, so the login reply comes after destroy.
        for (int step = 0; step < 2; step++) {
            ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class, next(guide("13900000000"))).setup();
            AccountActivity acc = screen.get();
            click(acc, R.id.tv_msg);
            if (step == 1) {
                waitFor("code sent", () -> acc.findViewById(R.id.et_msg).isEnabled());
                // Picks whichever of 0000 and 1111 differs from the real code, so the submitted
                // code is always wrong.
                type(acc, R.id.et_msg, server.smsCode("13900000000").equals("0000") ? "1111" : "0000");
                click(acc, R.id.stv_login);
            }
            screen.pause().stop().destroy();
            long end = System.currentTimeMillis() + 3000;
            // Used purely as a three-second pause that keeps the main looper running, so replies
            // to the destroyed screen are delivered within it.
            waitFor("replies", () -> System.currentTimeMillis() > end);
        }
        Thread.currentThread().setUncaughtExceptionHandler(null);
        // List equality compares contents, so an empty ArrayList equals List.of().
        assertEquals(List.of(), crashes);
    }

    @Test
    public void smsLoginRefusesAWrongCode() {
        String tel = "13900000000";
        LoginGuideActivity guide = guide(tel);
        AccountActivity acc = launch(AccountActivity.class, next(guide));
        assertEquals(tel, ((TextView) acc.findViewById(R.id.et_tel)).getText().toString());
        // On the SMS route the link to password login is hidden.
        assertEquals(View.GONE, acc.findViewById(R.id.tv_psd_login).getVisibility());
        click(acc, R.id.stv_login);
        assertEquals("请先获取验证码", toast());

        click(acc, R.id.tv_msg);
        waitFor("code sent", () -> acc.findViewById(R.id.et_msg).isEnabled());
        String code = server.smsCode(tel);
        type(acc, R.id.et_msg, code.equals("0000") ? "1111" : "0000");
        clickAgain(acc, R.id.stv_login);
        waitFor("wrong code refused", () -> "验证码错误".equals(toast()));
        // A refused code leaves no stored login; the real code is then typed into the same field
        // and submitted.
        assertFalse(UserUtils.isLogin());
        type(acc, R.id.et_msg, code);
        clickAgain(acc, R.id.stv_login);
        waitFor("logged in", acc::isFinishing);
        assertTrue(guide.isFinishing());
        assertEquals(tel, UserUtils.getUserInfo().getPhone());
        assertTrue(events.stream().anyMatch(e -> e instanceof LoginEvent));
    }

    @Test
    public void resetAndChangePassword() {
        String tel = "13700000002";
        // Creates the account through the API rather than the screens; await spins the looper
        // until the reply comes.
        await(MyApp.zdApi.sendVerifyCode(tel));
        await(MyApp.zdApi.registerUser(new RegisterModel(tel, "abc123", server.smsCode(tel), "小李")));

        // reset, from the password screen's link: the guide's number
        LoginGuideActivity.Companion.setTel(tel);
        // The screen takes the phone from LoginGuideActivity's companion, which fillPassword
        // checks in the phone field.
        ForgetPsdActivity reset = launch(ForgetPsdActivity.class, new Intent());
        fillPassword(reset, tel, "newpass1", "newpass2");
        // The mismatch is caught locally once the code and both passwords are filled, before any
        // request.
        assertEquals("两次输入的密码不一致", toast());
        type(reset, R.id.et_confirm_psd, "newpass1");
        // stv_submit was just tapped inside fillPassword, hence the wait past the tap window.
        clickAgain(reset, R.id.stv_submit);
        waitFor("reset", reset::isFinishing);
        assertEquals("密码找回成功", toast());
        assertNull(shadowOf(reset).getNextStartedActivity());

        // change, from a web page while logged in: the stored user's number; the login ends
        LoginGuideActivity.Companion.setTel("");
        UserInfo user = new UserInfo();
        user.setPhone(tel);
        LoginPreferences.putUserLogin(user);
        // Logs in through the API and stores the returned sid as the token, so the app counts as
        // logged in.
        LoginPreferences.putToken(await(MyApp.zdApi.login(new LoginModel(tel, "newpass1"))).getData().getSid());
        ForgetPsdActivity change = launch(ForgetPsdActivity.class, new Intent().putExtra("IS_UPDATE_PSD", true));
        fillPassword(change, tel, "newpass3", "newpass3");
        waitFor("changed", change::isFinishing);
        assertEquals("密码修改成功", toast());
        assertFalse(UserUtils.isLogin());
        assertEquals(MainActivity.class.getName(), next(change).getComponent().getClassName());
        // One event from the reset and one from the change.
        assertEquals(2, events.stream().filter(e -> e instanceof PasswordUpdatedEvent).count());
        assertTrue(await(MyApp.zdApi.login(new LoginModel(tel, "newpass3"))).isSuccess());
    }

    /** Requests a code on the password screen, then submits it with the two passwords. */
    private void fillPassword(ForgetPsdActivity a, String tel, String psd, String confirm) {
        // The phone field is prefilled by the screen, not typed by the test.
        assertEquals(tel, ((TextView) a.findViewById(R.id.et_tel)).getText().toString());
        click(a, R.id.tv_msg);
        waitFor("code sent", () -> a.findViewById(R.id.et_msg).isEnabled());
        type(a, R.id.et_msg, server.smsCode(tel));
        type(a, R.id.et_psd, psd);
        type(a, R.id.et_confirm_psd, confirm);
        // A plain click; callers that tap submit again use clickAgain.
        click(a, R.id.stv_submit);
    }

    @Test
    public void heartbeatEndsOnADeadSessionAndStartsAgainAtLogin() throws Exception {
        List<String> beats = new CopyOnWriteArrayList<>();
        HttpServer proxy = countingProxy(beats);
        try {
            // Stops any running heartbeat so the next one starts with the dead session already
            // stored.
            MyApp.Companion.stopIntervalAction();
            // a stored login whose session the server no longer knows: the first beat ends it
            LoginPreferences.putUserLogin(new UserInfo());
            LoginPreferences.putToken("dead-session");
            MyApp.Companion.startIntervalAction();
            waitFor("dead session cleared", () -> !UserUtils.isLogin());
            // Exactly one beat, carrying the dead token, has been seen when the login is cleared.
            assertEquals(List.of("dead-session"), beats);
            MyApp.Companion.stopIntervalAction();

            LoginGuideActivity guide = guide("13800000000");
            AccountActivity acc = launch(AccountActivity.class, next(guide));
            type(acc, R.id.et_psd, "123456");
            click(acc, R.id.stv_login);
            waitFor("logged in", acc::isFinishing);
            // The heartbeat has to restart after login and send the new token.
            waitFor("a beat with the new session", () -> beats.contains(LoginPreferences.getToken()));
        } finally {
            MyApp.Companion.stopIntervalAction();
            proxy.stop(0);
            tunnel.stop();
            StubServer.pointAppAtIt(server);
        }
    }

    /**
     * Set by countingProxy and stopped in the heartbeat test's finally block.
     */
    private TlsTunnel tunnel;

    /** An HTTP(S) proxy in front of the server stand-in that notes the session of each health check. */
    private HttpServer countingProxy(List<String> beats) throws Exception {
        // Port 0 lets the system pick a free port, read back later from getAddress().
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            URI uri = ex.getRequestURI();
            // Only health checks are recorded, by their token header; every request is forwarded.
            if (uri.getPath().endsWith("/health/student")) beats.add(ex.getRequestHeaders().getFirst("token"));
            // Forwards to the server's plain HTTP port with NO_PROXY, so the forwarded call
            // ignores proxy settings such as the port set below.
            HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", server.httpPort(),
                    uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(ex.getRequestMethod());
            // Only the first value of each request header is copied.
            ex.getRequestHeaders().forEach((k, v) -> { if (k != null) c.setRequestProperty(k, v.get(0)); });
            byte[] in = ex.getRequestBody().readAllBytes();
            if (in.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(in);
            }
            byte[] out = c.getInputStream().readAllBytes();
            // The length passed is the exact body size, so the reply is sent with a fixed length.
            ex.sendResponseHeaders(c.getResponseCode(), out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        proxy.start();
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        // The tunnel forwards to the proxy port and takes over the app's hosts.
        tunnel = new TlsTunnel(proxy.getAddress().getPort());
        tunnel.pointAppAtIt();
        // Pooled connections still lead to the server directly, so they are dropped to make later
        // requests open new ones through the tunnel.
        RetrofitClient.getClient().connectionPool().evictAll();
        return proxy;
    }

    /** A REST call of the logged-in user straight to the server stand-in. */
    private String rest(String path) {
        try {
            // Goes straight to the server, skipping any proxy, with the stored token.
            HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", server.httpPort(), path).openConnection(Proxy.NO_PROXY);
            c.setRequestProperty("token", LoginPreferences.getToken());
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Spins the main looper until the call emits; an error throws an AssertionError, and a null
     * emission is never recorded, so the wait times out after ten seconds.
     */
    private static <T> T await(rx.Observable<T> call) {
        AtomicReference<T> got = new AtomicReference<>();
        call.subscribe(got::set, e -> { throw new AssertionError(e); });
        waitFor("reply", () -> got.get() != null);
        return got.get();
    }

    private static androidx.fragment.app.Fragment fragment(AccountActivity a) {
        // Idling first commits pending fragment transactions, so the fragment switched in by the
        // last tap is the one found.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.lay_container);
    }
}
