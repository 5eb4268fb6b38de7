package com.syrivik.student;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrivik.student.app.MyApp;
import com.syrivik.student.model.UerLogin.UserInfo;
import com.syrivik.student.model.api.account.LoginModel;
import com.syrivik.student.model.card.BaseCard;
import com.syrivik.student.model.card.account.UserCard;
import com.syrivik.student.ui.activity.guide.StartActivity;
import com.syrivik.student.utils.LoginPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here (README): starts the server stand-in, lets Robolectric create MyApp from the
 * manifest, launches the launcher activity (or -Dscreen=CLASS with -Dextras=k=v,k=v), follows the
 * screens it starts, prints what each shows (visible texts and view ids) and writes a PNG of the
 * last one to target/screen.png. -Dlogin=PHONE:PASSWORD logs in first; -Dagree=true gives the
 * privacy consent on the privacy screen and follows on; -Dtap=VIEW_ID_NAME then taps that view (in the
 * dialog on top, else in the screen) and prints what follows. Not a test: run only by name.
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
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            logIn(login.split(":")[0], login.split(":")[1]);
        }
        String screen = System.getProperty("screen", "");
        Intent intent = new Intent(MyApp.instance, screen.isEmpty() ? StartActivity.class : Class.forName(screen));
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        for (int i = 0; i < 8; i++) {
            TestSupport.waitFor("the screen to settle", () -> true);
            Thread.sleep(500);
            TestSupport.waitFor("the screen to settle", () -> true);
            show(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null && activity instanceof com.syrivik.student.ui.activity.web.PushWebViewActivity) {
                System.out.println("== leaving the ad page (back)");
                activity.onBackPressed();
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null && "true".equals(System.getProperty("agree"))) {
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
            activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        }
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
            Dialog dialog = dialogOf(activity);
            View target = dialog != null && dialog.findViewById(id) != null
                    ? dialog.findViewById(id) : activity.findViewById(id);
            System.out.println("== tapping #" + tap);
            target.performClick();
            for (int i = 0; i < 10; i++) {
                TestSupport.waitFor("the tap's work", () -> true);
                Thread.sleep(300);
            }
            show(activity);
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("== started: " + next);
            }
            android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("== notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
                        + (n.contentIntent == null ? "" : " -> " + shadowOf(n.contentIntent).getSavedIntent()));
            }
        }
        screenshot(activity, new File("target/screen.png"));
    }

    /** The dialog on top of the given screen, or null. */
    private static Dialog dialogOf(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        android.content.Context c = dialog.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c == activity ? dialog : null;
    }

    private static View findAgree() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : dialog.findViewById(R.id.stv_agree);
    }

    private static void logIn(String phone, String password) {
        AtomicReference<BaseCard<UserCard>> reply = new AtomicReference<>();
        MyApp.zdApi.login(new LoginModel(phone, password)).subscribe(reply::set, Throwable::printStackTrace);
        TestSupport.waitFor("login", () -> reply.get() != null);
        UserInfo info = new UserInfo();
        info.setValue(reply.get().getData().getInfo());
        LoginPreferences.putUserLogin(info);
        LoginPreferences.putToken(reply.get().getData().getSid());
        System.out.println("logged in as " + phone + ": " + reply.get().getRspInf());
    }

    private static void show(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            System.out.println("== dialog on top:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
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
            return String.valueOf(view.getId());
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((w - top.getWidth()) / 2f, (h - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
