/*
 * Checks the in-app update path: the version check when the main screen opens, the update dialog
 * it may show, the APK download and install intent, and the version record made when the
 * application starts. setUp marks privacy as accepted and grants the permissions up front, so the
 * main screen opens and checks at once. setInstalledVersion rewrites the version name the package
 * manager reports, which each comparison is made against. updateDialog finds the dialog by its ok
 * button among those shown. The last test registers on the default EventBus to count the
 * login-state events that checkVersion posts.
 */
package com.syrivik.student.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.syrivik.student.LoginStateEvent;
import com.syrivik.student.R;
import com.syrivik.student.TestSupport;
import com.syrivik.student.app.MyApp;
import com.syrivik.student.ui.activity.MainActivity;
import com.syrivik.student.utils.AppUtils;
import com.syrivik.student.utils.PersistTool;
import com.syrivik.student.utils.UpdateApkManager;
import com.syrivik.student.widet.UpdateCommonDialog;
import com.syrivik.student.widet.UpdateDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: version check and update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void setUp() {
        TestSupport.server();
        // With the consent flag already true, the main screen opens straight away instead of going
        // through the privacy screen.
        PersistTool.saveBoolean("IS_SIGN_PRIVACY", true);
        // These permissions are granted before any screen is built, so no runtime permission
        // request stands between the main screen and its version check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA);
    }

    /** Both update dialogs built without a listener: either button just closes them. */
    @Test
    public void dialogsWithoutAListenerCloseOnEitherButton() {
        Context a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Two of each kind are built so every kind gets one ok click and one cancel click: even
        // indexes press ok and odd indexes press cancel.
        Dialog[] dialogs = {new UpdateDialog(a, R.style.Dialog), new UpdateDialog(a, R.style.Dialog),
                new UpdateCommonDialog(a, R.style.Dialog), new UpdateCommonDialog(a, R.style.Dialog)};
        for (int i = 0; i < 4; i++) {
            dialogs[i].show();
            // For example, i=2 is the first UpdateCommonDialog, pressed on ok, and i=3 is the
            // second one, pressed on cancel.
            dialogs[i].findViewById(i % 2 == 0 ? R.id.dialog_common_ok_btn : R.id.dialog_common_cancel_btn).performClick();
            assertTrue(!dialogs[i].isShowing());
        }
    }

    /** The update dialog among the dialogs shown, or null. */
    private static Dialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps every dialog ever shown, so isShowing filters out closed ones.
            // The ok button is what marks an update dialog.
            if (d.isShowing() && d.findViewById(R.id.dialog_common_ok_btn) != null) {
                return d;
            }
        }
        return null;
    }

    private static void setInstalledVersion(String name) {
        Context app = RuntimeEnvironment.getApplication();
        // The mutable package info is changed in place, so the app's next read of its own
        // versionName returns the new value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name;
    }

    @Test
    public void olderVersionShowsTheDialogAndDownloadsTheServedFile() throws Exception {
        setInstalledVersion("3.1.9");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("update dialog", () -> updateDialog() != null);
        Dialog dialog = updateDialog();
        // A visible cancel button means the update offered for 3.1.9 is optional.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_common_cancel_btn).getVisibility());

        UpdateApkManager.canceled = true; // as left by an earlier download in this run
        dialog.findViewById(R.id.dialog_common_ok_btn).performClick();
        Intent[] install = new Intent[1];
        TestSupport.waitFor("install intent", () -> {
            // Drains every started intent and keeps the last ACTION_VIEW one, since the screen may
            // start other activities as well.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    install[0] = next;
                }
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The install intent carries only a URI, so the real file path is read by reflection from
        // the private static field and matched by file name.
        Field saveFileName = UpdateApkManager.class.getDeclaredField("saveFileName"); // fixed when the class loads
        saveFileName.setAccessible(true);
        File saved = new File((String) saveFileName.get(null));
        assertTrue(install[0].getData().getPath().endsWith(saved.getName()));
        byte[] served = Files.readAllBytes(TestSupport.server().filesDir().resolve("student-3.2.0.apk"));
        // Byte-for-byte equality with the served file shows the download completed in full.
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void sameOrNewerVersionShowsNothing() {
        // 3.10.0 is included because a text comparison would rank it below 3.2.0 and wrongly show
        // the dialog.
        for (String installed : new String[]{"3.2.0", "3.10.0"}) {
            setInstalledVersion(installed);
            Robolectric.buildActivity(MainActivity.class).setup();
            // An always-true condition makes waitFor idle the main looper once. The sleep then
            // gives background requests time to answer, and the second waitFor delivers their
            // callbacks before the check.
            TestSupport.waitFor("requests", () -> true);
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            TestSupport.waitFor("requests", () -> true);
            // The installed version is the assertion message, so a failure names the case that
            // failed.
            assertNull(installed, updateDialog());
        }
    }

    @Test
    public void forcedUpdateCannotBeDismissed() {
        androidx.appcompat.app.AppCompatActivity host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        // The true argument makes this update forced. The dialog appears during this call, so no
        // wait is needed before looking it up.
        UpdateApkManager.getInstance(host).showUpdateDialog("http://files.example/files/student-3.2.0.apk", true, "必须更新");
        Dialog dialog = updateDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_common_cancel_btn).getVisibility());
        // Back is sent as a full down and up pair, as a key press arrives, and the dialog must
        // stay shown through both.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void versionsCompareByNumberNotText() {
        // Comparing 3.1.9 with 3.1.10, the third parts compare as numbers, 9 < 10, giving -1,
        // whereas as text "9" would sort after "1".
        assertEquals(-1, AppUtils.compareVersion("3.1.9", "3.1.10"));
        assertEquals(1, AppUtils.compareVersion("3.2", "3.1.10"));
        // A missing part counts as zero, so 3.1 equals 3.1.0.
        assertEquals(0, AppUtils.compareVersion("3.1", "3.1.0"));
    }

    private final List<LoginStateEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(LoginStateEvent event) {
        // Collects every LoginStateEvent posted while this test object is registered.
        events.add(event);
    }

    @Test
    public void startAfterAnUpgradeRecordsItAndPostsTheLoginState() throws Exception {
        // checkVersion is private on MyApp, so it is called by reflection on the running
        // application instance.
        Method checkVersion = MyApp.class.getDeclaredMethod("checkVersion");
        checkVersion.setAccessible(true);
        EventBus.getDefault().register(this);
        try {
            PersistTool.saveString("APP_VERSION", "3.1.10");
            setInstalledVersion("3.1.9"); // older than recorded: no upgrade
            checkVersion.invoke(MyApp.instance);
            // A lower installed version leaves the recorded version unchanged and posts no event.
            assertEquals("3.1.10", PersistTool.getString("APP_VERSION", ""));
            assertTrue(events.isEmpty());

            setInstalledVersion("3.1.11");
            checkVersion.invoke(MyApp.instance);
            assertEquals("3.1.11", PersistTool.getString("APP_VERSION", ""));
            // Exactly one event is posted: the upgrade from 3.1.10 to 3.1.11 both updates the
            // record and posts the login state.
            assertEquals(1, events.size());
        } finally {
            // Unregistering in finally stops this object from receiving events after the test,
            // even when an assertion fails.
            EventBus.getDefault().unregister(this);
        }
    }
}
