package com.syrivik.student.live;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrivik.student.utils.LoginPreferences;

import org.json.JSONObject;

import java.util.concurrent.Callable;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import stubs.server.StubServer;

/** The server stand-in, logged in as the seed user, and waits that let the screens' threads run. */
final class LiveSupport {
    static StubServer server;

    static StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
            StubServer.pointAppAtIt(server);
        }
        return server;
    }

    /** POST api/index.php {method, params} as the app does; returns the raw reply. */
    static String rpc(String method, String params) throws Exception {
        String request = "{\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}";
        Request.Builder b = new Request.Builder().url("http://app.example/api/index.php")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("request", request).build());
        if (!LoginPreferences.getToken().isEmpty()) b.addHeader("SID", LoginPreferences.getToken());
        return new OkHttpClient().newCall(b.build()).execute().body().string();
    }

    /** Logs the seed student (小明) in, as the login screens leave it. */
    static void login() throws Exception {
        server();
        JSONObject reply = new JSONObject(rpc("Student/Entry.login", "{\"phone\":\"13800000000\",\"password\":\"123456\"}"));
        LoginPreferences.putToken(reply.getJSONObject("result").getString("sid"));
    }

    static JSONObject course(String courseId) throws Exception {
        return new JSONObject(new OkHttpClient().newCall(new Request.Builder()
                .url("http://app.example/stub/course?courseId=" + courseId).build()).execute().body().string());
    }

    static JSONObject teacher(String command) throws Exception {
        return new JSONObject(new OkHttpClient().newCall(new Request.Builder().url("http://app.example/stub/teacher")
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), command)).build())
                .execute().body().string());
    }

    /** Runs the main looper until the condition holds (the screens work on sockets and threads). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
