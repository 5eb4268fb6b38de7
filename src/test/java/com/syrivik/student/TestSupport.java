package com.syrivik.student;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: one server stand-in for the whole run, the app pointed at it, and a wait
 * that keeps the main looper running while the app's requests come back.
 */
public final class TestSupport {

    private static StubServer server;

    private TestSupport() {
    }

    /**
     * The back-end stand-in, started on the first call; the app's hosts point at it. Call it in
     * each test's set-up: it also takes back the uncaught-exception handler that the crash
     * reporter (Bugly) installs in MyApp.onCreate, which would end the test JVM on any crash.
     */
    public static synchronized StubServer server() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (server == null) {
            server = StubServer.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        StubServer.pointAppAtIt(server);
        return server;
    }

    /**
     * The live screens show pages from a blank (hidden) folder, that is the working directory, where the
     * emulated decoder leaves empty files under the pages' names: removed after each live test and the start.
     */
    public static void removeBlankFolderFiles() {
        File[] left = new File(".").listFiles((dir, name) -> name.matches("[0-9a-f]{32}\\.(png|pdf)"));
        for (File f : left == null ? new File[0] : left) f.delete();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Reports an RTC engine error to a screen's event handler (the named field) from a worker thread, as the engine does. */
    public static void rtcErrorFromWorker(Object screen, String field) throws Exception {
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        Object handler = f.get(screen);
        onWorkerThread(() -> ((io.agora.rtc.IRtcEngineEventHandler) handler).onError(17));
    }

    /** Runs work on a thread of its own (as an engine's or a page bridge's callbacks come) and fails if it threw. */
    public static void onWorkerThread(Runnable work) throws InterruptedException {
        Thread t = new Thread(work);
        Throwable[] thrown = new Throwable[1];
        t.setUncaughtExceptionHandler((x, e) -> thrown[0] = e);
        t.start();
        t.join();
        if (thrown[0] != null) {
            throw new AssertionError("the handler threw", thrown[0]);
        }
    }
}
