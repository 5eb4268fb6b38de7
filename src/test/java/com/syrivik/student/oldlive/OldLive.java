package com.syrivik.student.oldlive;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import com.syrivik.student.app.MyApp;
import com.syrivik.student.network.ApiService2;
import com.syrivik.student.utils.LoginPreferences;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** The older live screens against the server stand-in: its old classroom socket is on port 22777. */
final class OldLive {
    private OldLive() {
    }

    static StubServer start() {
        StubServer s = StubServer.start(0, 22777);
        StubServer.pointAppAtIt(s);
        return s;
    }

    /** Logs the seed student in (as the app would have) and hands the screens their API. */
    static void logIn(StubServer s) throws Exception {
        MyApp.zdApi = new ApiService2();
        String sid = rpc(s, "Student/Entry.login", "{\"phone\":\"13800000000\",\"password\":\"123456\"}", null)
                .getJSONObject("result").getString("sid");
        LoginPreferences.putToken(sid);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO", "android.permission.CAMERA");
    }

    /** The raw reply body, as WebActivity passes it on as "teacherdata". */
    static String rpcBody(StubServer s, String method, String params, String sid) throws Exception {
        String request = "{\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}";
        return post(s, "/api/index.php", "application/x-www-form-urlencoded", "request=" + URLEncoder.encode(request, "UTF-8"), sid);
    }

    static JSONObject rpc(StubServer s, String method, String params, String sid) throws Exception {
        return new JSONObject(rpcBody(s, method, params, sid));
    }

    /** The teacher side of the classroom. */
    static JSONObject teacher(StubServer s, String json) throws Exception {
        return new JSONObject(post(s, "/stub/teacher", "application/json", json, null));
    }

    private static String post(StubServer s, String path, String type, String body, String sid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.httpPort() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        if (sid != null) {
            c.setRequestProperty("SID", sid);
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    /** Runs the main looper (and its clock) until the condition holds; socket and HTTP replies come from other threads. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }
}
