package com.syrivik.student.middle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrivik.student.app.MyApp;
import com.syrivik.student.model.UerLogin.UserResult;
import com.syrivik.student.network.RetrofitClient;
import com.syrivik.student.utils.LoginPreferences;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * The middle screens' tests: a server stand-in of their own as back end (the seed data, or the seed
 * with extra rows for the paging rules; the screens change what they save), a wait that runs the
 * main looper and its clock until the io replies are shown, and a login through the RPC channel.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MiddleTestBase {

    static StubServer server;
    private static String seedFile;

    static void startServer(Consumer<JsonObject> seedChange) throws Exception {
        if (seedChange != null) {
            JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/server-data.json"))).getAsJsonObject();
            seedChange.accept(data);
            Path file = Files.createTempFile("middle-seed", ".json");
            Files.writeString(file, data.toString(), StandardCharsets.UTF_8);
            seedFile = file.toString();
        }
        restartServer(0);
    }

    /** A new server (same seed) on the given port; 0 = any. */
    static void restartServer(int port) {
        if (seedFile != null) System.setProperty("stubs.data", seedFile);
        server = StubServer.start(port);
        System.clearProperty("stubs.data");
        StubServer.pointAppAtIt(server);
        // pooled connections go to whichever server they were opened to
        RetrofitClient.getClient().connectionPool().evictAll();
    }

    /** Copies of the seed row at index 0 of the named list, with new ids and the given changes. */
    static void addRows(JsonObject data, String list, int count, Consumer<JsonObject> change) {
        JsonArray rows = data.getAsJsonArray(list);
        JsonObject first = rows.get(0).getAsJsonObject();
        for (int i = 0; i < count; i++) {
            JsonObject row = first.deepCopy();
            row.addProperty("id", 1000 + i);
            change.accept(row);
            rows.add(row);
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
        seedFile = null;
        RetrofitClient.getClient().connectionPool().evictAll();
    }

    /** Runs the main looper until the condition holds (replies come from the io threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Logs a seed user in through Student/Entry.login and stores info and sid as the app does. */
    static void login(String phone, String password) throws Exception {
        UserResult[] reply = new UserResult[1];
        MyApp.zdApi.userLogin(new JSONObject().put("phone", phone).put("password", password))
                .subscribe(r -> reply[0] = r, e -> { throw new AssertionError(e); });
        waitFor("login", () -> reply[0] != null);
        LoginPreferences.putUserLogin(reply[0].getResult().getInfo());
        LoginPreferences.putToken(reply[0].getResult().getSid());
    }

    static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks and lets the looper run (ButterKnife's debounce takes the next click only after that). */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean hasNextStarted(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity() != null;
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
