/*
 * Drives the app in Robolectric from system properties and prints what happens. It grants
 * permissions, sets up the media player and package manager shadows, and optionally logs in
 * through the app's API. It then launches the first screen and follows started screens up to eight
 * times, backing out of the ad page and tapping consent when asked. Next it runs the steps one at
 * a time against the current screen or its top dialog, keeping a stack of screens below so a
 * finished screen hands its result down. After each step it prints the screen, the latest toast,
 * token changes, started intents and notifications, and at the end it saves the last screen as a
 * PNG.
 */
package com.syrivik.student;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.syrivik.student.app.MyApp;
import com.syrivik.student.model.UerLogin.UserInfo;
import com.syrivik.student.model.api.account.LoginModel;
import com.syrivik.student.model.card.BaseCard;
import com.syrivik.student.model.card.account.UserCard;
import com.syrivik.student.ui.activity.guide.StartActivity;
import com.syrivik.student.utils.LoginPreferences;

import androidx.recyclerview.widget.RecyclerView;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here (README): starts the server stand-in, lets Robolectric create MyApp from the
 * manifest, launches the launcher activity (or -Dscreen=CLASS with -Dextras=k=v,k:int=1,k:boolean=true),
 * follows the
 * screens it starts, prints what each shows (visible texts and view ids) and writes a PNG of the
 * last one to target/screen.png. -Dlogin=PHONE:PASSWORD logs in first; -Dagree=true gives the
 * privacy consent on the privacy screen and follows on; -Dsteps="STEP; STEP" then runs each step (type ID TEXT,
 * code ID PHONE, check ID, tap ID, item ID N, back, next, bridge METHOD ARG|ARG, teacher JSON, wait SECONDS; views
 * in the dialog on top, else in the screen) and prints what follows; -Dtap=ID is the one step "tap ID".
 * Not a test: run only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in: http port " + TestSupport.server().httpPort()
                + ", classroom socket port " + TestSupport.server().wsPort());
        // the user grants what the app asks for
        shadowOf(MyApp.instance).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA);
        // the host's part: its media player plays every source (20 s long), and the app may install packages
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        shadowOf(MyApp.instance.getPackageManager()).setCanRequestPackageInstalls(true);
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            // Only the first two parts of the colon split are used, so "PHONE:pa:ss" logs in with
            // password "pa".
            logIn(login.split(":")[0], login.split(":")[1]);
        }
        String screen = System.getProperty("screen", "");
        // screen must be a full class name, or Class.forName throws.
        Intent intent = new Intent(MyApp.instance, screen.isEmpty() ? StartActivity.class : Class.forName(screen));
        // Each pair splits at its first '=', so values may contain '=', and the ":int" or
        // ":boolean" suffix is cut off the key. For example, "id:int=3,live:boolean=true,name=a=b"
        // gives id 3, live true and name "a=b". Pairs without '=' are skipped, which also covers
        // the empty default.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
                if (key.endsWith(":int")) {
                    intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
                } else if (key.endsWith(":boolean")) {
                    intent.putExtra(key.substring(0, key.length() - 8), Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        Activity activity = launch(intent);
        // At most eight screens are followed; the loop stops at the first screen that starts
        // nothing, even after the back press and the consent tap.
        for (int i = 0; i < 8; i++) {
            TestSupport.waitFor("the screen to settle", () -> true);
            Thread.sleep(500);
            TestSupport.waitFor("the screen to settle", () -> true);
            show(activity);
            // Reading the next started intent takes it off the shadow's queue, so each intent is
            // followed once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An ad page that started nothing is backed out of, and whatever the back press starts
            // is followed.
            if (next == null && activity instanceof com.syrivik.student.ui.activity.web.PushWebViewActivity) {
                System.out.println("== leaving the ad page (back)");
                activity.onBackPressed();
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null && "true".equals(System.getProperty("agree"))) {
                // The agree button is looked up in the latest dialog, even if that dialog is no
                // longer showing.
                View agree = findAgree();
                if (agree != null) {
                    System.out.println("== tapping 同意 (agree)");
                    agree.performClick();
                    TestSupport.waitFor("consent", () -> true);
                    next = shadowOf(activity).getNextStartedActivity();
                }
            }
            if (next == null) {
                break;
            }
            activity = launch(next);
        }
        // tap is used only when steps is unset, so tap=btn becomes "tap btn"; with neither set,
        // the single empty step is skipped below.
        String steps = System.getProperty("steps", System.getProperty("tap", "").isEmpty() ? "" : "tap " + System.getProperty("tap"));
        // Screens under the current one: next pushes onto it, and finishing pops from it.
        Deque<Activity> below = new ArrayDeque<>();
        // The latest intent any screen started; next launches it.
        Intent started = null;
        // Baselines, so that only the changes a step brings get printed.
        String token = LoginPreferences.getToken();
        int toasts = ShadowToast.shownToastCount();
        for (String step : steps.split(";")) {
            // The step splits into at most three words, so TEXT keeps its spaces: "type et_note
            // two words" sets "two words".
            String[] w = step.trim().split(" ", 3);
            if (w[0].isEmpty()) {
                continue;
            }
            System.out.println("== step: " + step.trim());
            switch (w[0]) {
                case "type": ((TextView) find(activity, w[1])).setText(w.length > 2 ? w[2] : ""); break;
                case "code": ((TextView) find(activity, w[1])).setText(TestSupport.server().smsCode(w[2])); break;
                case "check": ((Checkable) find(activity, w[1])).toggle(); break;
                case "tap": find(activity, w[1]).performClick(); break;
                case "item": clickItem(find(activity, w[1]), Integer.parseInt(w[2])); break;
                case "back":
                    if (dialogOf(activity) != null) {
                        dialogOf(activity).onBackPressed();
                    } else {
                        activity.onBackPressed();
                    }
                    break;
                case "next":
                    below.push(activity);
                    activity = launch(started);
                    break;
                // Args split on "|" with limit -1 keep trailing empties: "innerPages path|true"
                // gives two args, and "m a||" gives three.
                case "bridge": bridge(activity, w[1], w.length > 2 ? w[2].split("\\|", -1) : new String[0]); break;
                case "teacher":
                    // The JSON is everything after "teacher " (8 characters) in the trimmed step;
                    // the reply body is printed.
                    System.out.println("== teacher side: " + new OkHttpClient().newCall(new Request.Builder().url("http://app.example/stub/teacher")
                            .post(RequestBody.create(MediaType.parse("application/json"), step.trim().substring(8))).build()).execute().body().string());
                    break;
                case "wait":
                    // Ten rounds per second: "wait 1.5" advances the main looper 15 times by 100
                    // ms, sleeping 100 ms of real time each round.
                    for (int i = 0; i < 10 * Double.parseDouble(w[1]); i++) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                        Thread.sleep(100);
                    }
                    break;
                // An unknown step ends the run with an exception, so the later steps don't run.
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            // Ten rounds of 300 ms give the step's background work about three seconds of real
            // time.
            for (int i = 0; i < 10; i++) {
                TestSupport.waitFor("the step's work", () -> true);
                Thread.sleep(300);
            }
            // Finished screens are popped until a live one or the bottom of the stack is reached;
            // each one that set a result hands it to the screen below.
            while (activity.isFinishing() && !below.isEmpty()) {
                Activity done = activity;
                activity = below.pop();
                System.out.println("== finished: " + done.getClass().getName());
                if (shadowOf(done).getResultIntent() != null) {
                    // receiveResult matches the result to its request through the finished
                    // screen's starting intent.
                    shadowOf(activity).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    TestSupport.waitFor("the result", () -> true);
                }
            }
            show(activity);
            // When a step shows several toasts, only the latest text is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (!token.equals(LoginPreferences.getToken())) {
                token = LoginPreferences.getToken();
                System.out.println("== stored token: " + token);
            }
            // Drains every intent the step started and keeps the last one in started for next.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; started = next) {
                System.out.println("== started: " + next);
            }
            android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // Every current notification is printed after each step, including ones already
            // printed after earlier steps.
            for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("== notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
                        + (n.contentIntent == null ? "" : " -> " + shadowOf(n.contentIntent).getSavedIntent()));
            }
        }
        screenshot(activity, new File("target/screen.png"));
        TestSupport.removeBlankFolderFiles();
    }

    /** The screen that the intent names, created, started and resumed. */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // setup runs create, start and resume and makes the screen visible. The class comes from
        // the intent's component, so an intent without one fails here.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The dialog on top of the given screen, or null. */
    private static Dialog dialogOf(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        android.content.Context c = dialog.getContext();
        // A dialog's context may wrap the screen, for instance in a theme wrapper, so wrappers are
        // peeled until an Activity or a plain context is left.
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        // Only the latest dialog is checked; a dialog behind it, or one that belongs to another
        // screen, counts as none.
        return c == activity ? dialog : null;
    }

    /** The view of that id name in the dialog on top, else in the screen. */
    private static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        Dialog dialog = dialogOf(activity);
        // The dialog is used only when it has a view with that id; an id name unknown to the
        // resources resolves to 0.
        return dialog != null && dialog.findViewById(id) != null ? dialog.findViewById(id) : activity.findViewById(id);
    }

    /** A tap on row N of a ListView (or other AdapterView) or a RecyclerView. */
    private static void clickItem(View list, int n) {
        // A RecyclerView row must be laid out to have a holder.
        if (list instanceof RecyclerView) {
            ((RecyclerView) list).findViewHolderForAdapterPosition(n).itemView.performClick();
        } else {
            AdapterView<?> rows = (AdapterView<?>) list;
            // getChildAt counts from the first visible row, so with first visible 3 and N 5 it
            // uses child 2.
            rows.performItemClick(rows.getChildAt(n - rows.getFirstVisiblePosition()), n, rows.getItemIdAtPosition(n));
        }
    }

    /** Calls the page's myObj method of that name and arity, as the page's script would (this host runs none). */
    private static void bridge(Activity activity, String method, String[] args) throws Exception {
        Object myObj = myObj(activity.getWindow().getDecorView());
        for (Method m : myObj.getClass().getMethods()) {
            // A method must match the name, the argument count and the JavascriptInterface
            // annotation.
            if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // boolean parameters get the parsed value; every other parameter receives the
                    // raw text.
                    values[i] = m.getParameterTypes()[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i]) : args[i];
                }
                // A void method prints null.
                System.out.println("== returned: " + m.invoke(myObj, values));
                return;
            }
        }
        throw new IllegalArgumentException("the page's myObj has no " + method + " of " + args.length + " arguments");
    }

    /** The myObj bridge of the first shown web page under the view, or null. */
    private static Object myObj(View view) {
        // Subtrees that aren't visible are skipped, so a WebView hidden as in LoginWebTabFragment
        // without login is not used.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The search is depth-first, so the first matching WebView in child order wins.
        if (view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface("myObj") != null) {
            return shadowOf((WebView) view).getJavascriptInterface("myObj");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Object found = myObj(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findAgree() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : dialog.findViewById(R.id.stv_agree);
    }

    private static void logIn(String phone, String password) {
        AtomicReference<BaseCard<UserCard>> reply = new AtomicReference<>();
        // Errors only get printed, and reply then stays null.
        MyApp.zdApi.login(new LoginModel(phone, password)).subscribe(reply::set, Throwable::printStackTrace);
        TestSupport.waitFor("login", () -> reply.get() != null);
        UserInfo info = new UserInfo();
        // The user info, and the sid as token, go into LoginPreferences, where UserUtils.isLogin
        // reads the token.
        info.setValue(reply.get().getData().getInfo());
        LoginPreferences.putUserLogin(info);
        LoginPreferences.putToken(reply.get().getData().getSid());
        System.out.println("logged in as " + phone + ": " + reply.get().getRspInf());
    }

    private static void show(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            System.out.println("== dialog on top:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
        // Only views with an id or text are printed, but children of unprinted groups are still
        // walked, one level deeper in indent.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            // An id with no resource entry, such as a generated one, prints as its number.
            return String.valueOf(view.getId());
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // An unmeasured root falls back to 1080 by 1920.
        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            // The dialog's window is drawn centered on the screen image, whatever its real
            // position.
            canvas.translate((w - top.getWidth()) / 2f, (h - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // Creates the target folder when it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
