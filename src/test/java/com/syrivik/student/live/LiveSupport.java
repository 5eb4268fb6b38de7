/*
 * Shared helpers for the live-lesson tests. They start one server per JVM and point the app at it,
 * and they log the student in by posting the same JSON-RPC form the app sends. They also read and
 * drive the server's course state through its test endpoints, and pump the main looper while
 * screens work on other threads. The token stored by login is sent as the SID header by every
 * later rpc call. pixels renders a view to count how much of a colour it shows, and Teacher joins
 * the media channel as a second party so tests can observe what the student's device sends.
 */
package com.syrivik.student.live;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.syrivik.student.utils.LoginPreferences;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import stubs.server.StubServer;

/** The server stand-in, logged in as the seed user, and waits that let the screens' threads run. */
final class LiveSupport {
    /**
     * Kept in a static field so the same server and its state are reused across tests in the JVM;
     * only the first call starts it.
     */
    static StubServer server;

    /** A server stand-in of the live tests' own. */
    static StubServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port.
            server = StubServer.start(0);
        }
        // Runs on every call, not only the first, so the app is pointed at this server again
        // whatever was set before.
        StubServer.pointAppAtIt(server);
        return server;
    }

    /** POST api/index.php {method, params} as the app does; returns the raw reply. */
    static String rpc(String method, String params) throws Exception {
        // The method and params are spliced in as raw text, so params must already be valid JSON,
        // such as an object holding courseStudentId.
        String request = "{\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}";
        Request.Builder b = new Request.Builder().url("http://app.example/api/index.php")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("request", request).build());
        // Before login the token is empty and no SID header is sent; after login every call
        // carries it.
        if (!LoginPreferences.getToken().isEmpty()) b.addHeader("SID", LoginPreferences.getToken());
        return new OkHttpClient().newCall(b.build()).execute().body().string();
    }

    /** Logs the seed student (小明) in, as the login screens leave it. */
    static void login() throws Exception {
        server();
        JSONObject reply = new JSONObject(rpc("Student/Entry.login", "{\"phone\":\"13800000000\",\"password\":\"123456\"}"));
        // The sid from the reply becomes the stored token, so later rpc calls and any screen
        // reading LoginPreferences act as this student.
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
        // Sets a 15-second deadline. Each round idles the main looper, tests the condition, then
        // sleeps 20 ms so other threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is tested after the idle, so callbacks that other threads posted to
            // the main looper have run before each check.
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Opaque pixels of a view close to a colour. */
    static int pixels(View board, int color) {
        // The view must already be laid out, since the bitmap size comes from its current width
        // and height.
        Bitmap b = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(b));
        int[] all = new int[b.getWidth() * b.getHeight()];
        b.getPixels(all, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        // A pixel counts when alpha exceeds 200 and each of red, green and blue is within 39 of
        // the target. For pure blue, (0, 30, 230) counts and (0, 60, 255) does not.
        for (int p : all)
            if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) < 40
                    && Math.abs(Color.green(p) - Color.green(color)) < 40 && Math.abs(Color.blue(p) - Color.blue(color)) < 40) n++;
        return n;
    }

    /** The teacher's side of the media channel: a second engine of the RTC stand-in, noting what it receives. */
    static final class Teacher extends IRtcEngineEventHandler {
        final List<Integer> videoFrom = new CopyOnWriteArrayList<>();
        final Map<Integer, Integer> volume = new ConcurrentHashMap<>();
        final RtcEngine engine;

        Teacher(String channel, int uid) throws Exception {
            engine = RtcEngine.create(RuntimeEnvironment.getApplication(), "teacher", this);
            engine.enableVideo();
            // Volume reports arrive every 200 ms with smoothing 3, feeding
            // onAudioVolumeIndication.
            engine.enableAudioVolumeIndication(200, 3, false);
            // The uid given here is the teacher's own; the student's uid shows up in the
            // callbacks.
            engine.joinChannel("key", channel, "", uid);
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            // Records each uid whose first video frame was decoded on the teacher's side. It is a
            // list, so repeats are kept.
            videoFrom.add(uid);
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            // Keeps the latest volume per uid, overwritten on each report, so a mute shows up as 0
            // on a later report.
            for (AudioVolumeInfo s : speakers) volume.put(s.uid, s.volume);
        }
    }
}
