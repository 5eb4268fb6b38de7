/*
 * Checks two request channels of ApiService2 against an in-process HTTP server. The server records
 * the path, the SID and token headers and the decoded body of each request, then answers with
 * whatever reply holds. The JVM's HTTP proxy properties and a TLS tunnel send the app's traffic to
 * that server. Before each test a user and token are stored. The RPC test posts a lead check and
 * inspects the form-encoded JSON envelope and the raw result. The heartbeat test shows that a
 * success code keeps the token while 10000402 clears both user and token.
 */
package com.syrivik.student.network;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import com.syrivik.student.app.App;
import com.syrivik.student.model.Result;
import com.syrivik.student.model.UerLogin.UserInfo;
import com.syrivik.student.utils.LoginPreferences;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.server.TlsTunnel;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/** The two channels' rules: the RPC envelope with header SID, and a dead REST session ending the login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ApiService2Test {
    /**
     * Holds only the latest request's fields, since each request overwrites them; a concurrent map
     * is used because the handler runs on the server's own threads.
     */
    private static HttpServer server;
    private static TlsTunnel tls;
    private static final Map<String, String> seen = new ConcurrentHashMap<>();
    /**
     * Set by each test before its call; volatile so the handler thread sees the newest value.
     */
    private static volatile String reply;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port; the second 0 keeps the default connection backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.put("path", ex.getRequestURI().getPath());
            // String.valueOf turns a missing header into the text "null" rather than a null value,
            // which ConcurrentHashMap would reject.
            seen.put("SID", String.valueOf(ex.getRequestHeaders().getFirst("SID")));
            seen.put("token", String.valueOf(ex.getRequestHeaders().getFirst("token")));
            // The whole body is URL-decoded, so a form body of request=<json> yields plain JSON
            // after the prefix.
            seen.put("body", URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), UTF_8), UTF_8));
            byte[] b = reply.getBytes(UTF_8);
            // The length is known in advance, so the reply is sent with a fixed Content-Length.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // Routes plain HTTP through this server as a proxy; the handler still sees the request's
        // path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The tunnel is set up on the same port and pointAppAtIt directs the app to it, so HTTPS
        // requests reach the handler above as well.
        tls = new TlsTunnel(server.getAddress().getPort());
        tls.pointAppAtIt();
    }

    @AfterClass
    public static void stopServer() {
        // Clears the proxy properties so later test classes in the same JVM connect directly.
        server.stop(0);
        tls.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void logIn() {
        // A blank user plus token tok-1 counts as logged in; the asserts check that tok-1 is sent
        // as SID and as token.
        LoginPreferences.putUserLogin(new UserInfo());
        LoginPreferences.putToken("tok-1");
    }

    @Test
    public void rpcCallPostsEnvelopeWithSidAndKeepsRawResult() throws Exception {
        reply = "{\"id\":1,\"code\":0,\"result\":{\"leaded\":true}}";
        AtomicReference<Result> got = new AtomicReference<>();
        // The call is asynchronous and errors are swallowed, so a failure shows up as got staying
        // null and the asserts after the loop failing.
        new ApiService2().checkLead(new JSONObject().put("lead_version", "lead_version_2")).subscribe(got::set, e -> { });
        // Polls up to 200 times at 25 ms, about 5 seconds, idling the main looper on each pass so
        // a result delivered there gets run.
        for (int i = 0; i < 200 && got.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("/api/index.php", seen.get("path"));
        assertEquals("tok-1", seen.get("SID"));
        // The body is request=<json>, so the prefix is stripped before parsing.
        JSONObject request = new JSONObject(seen.get("body").substring("request=".length()));
        assertEquals("Student/Course.ifLead", request.getString("method"));
        assertEquals("lead_version_2", request.getJSONObject("params").getString("lead_version"));
        assertEquals(0, got.get().getCode());
        // getResult keeps the raw result object; its string form still parses as JSON with leaded
        // set to true.
        assertTrue(new JSONObject(String.valueOf(got.get().getResult())).getBoolean("leaded"));
    }

    @Test
    public void heartbeatKeepsLiveSessionAndClearsDeadOne() {
        reply = "{\"rspCd\":\"TRAN0000\",\"rspInf\":\"ok\"}";
        // No wait follows, so the test relies on sendHeartbeat finishing its request before it
        // returns.
        new ApiService2().sendHeartbeat();
        assertEquals("/v1/edu/health/student", seen.get("path"));
        assertEquals("tok-1", seen.get("token"));
        assertEquals("tok-1", LoginPreferences.getToken());

        // A 10000402 rspCd marks a dead session; after it, the stored user and token read back as
        // empty strings.
        reply = "{\"rspCd\":\"10000402\",\"rspInf\":\"dead\"}";
        new ApiService2().sendHeartbeat();
        assertEquals("", LoginPreferences.getUserLogin());
        assertEquals("", LoginPreferences.getToken());
    }
}
