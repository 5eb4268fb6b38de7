/*
 * Hosts the older fragments in a bare FragmentActivity, or in a WebActivity for the picture
 * chooser, and drives them against the shared stub server from TestSupport. Each test starts
 * logged out, and tests that need a session log in with a direct RPC and store the returned sid as
 * the token. The home test waits for two banners and the report entry. The messages test compares
 * a logged-out host with a logged-in one. The courses test pages and refreshes the list. One test
 * points the proxy at a closed port to check that failures end quietly, then restores the server.
 */
package com.syrivik.student.oldest;

import static com.syrivik.student.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.syrivik.student.R;
import com.syrivik.student.TestSupport;
import com.syrivik.student.model.UerLogin.UserInfo;
import com.syrivik.student.network.RetrofitClient;
import com.syrivik.student.ui.activity.account.LoginGuideActivity;
import com.syrivik.student.ui.activity.web.WebActivity;
import com.syrivik.student.ui.fragment.ChoosePicFragment;
import com.syrivik.student.ui.fragment.MainFragment;
import com.syrivik.student.ui.fragment.MessageFragment2;
import com.syrivik.student.ui.fragment.NoComplateClassFragment;
import com.syrivik.student.utils.LoginPreferences;
import com.youth.banner.Banner;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** The older fragments (home with banner and entries, messages, my courses, picture chooser), each in a host activity. */
@RunWith(RobolectricTestRunner.class)
public class OlderFragmentsTest {

    /**
     * The shared server from TestSupport; it is used to log in and to restore the proxy after the
     * network-error test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // Every test begins with no stored session.
        LoginPreferences.clearLoginInfo();
    }

    private static <F extends Fragment> F host(FragmentActivity activity, F fragment) {
        // commitNow attaches the fragment and creates its view before returning, so findViewById
        // on the activity sees its views at once.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static FragmentActivity host() {
        // setup takes the activity through create, start and resume, so it is ready to host a
        // fragment.
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static Intent nextStarted(FragmentActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logs the seed student in through the server stand-in and stores the session, as a login would. */
    private void logIn() throws Exception {
        // The RPC goes straight to the server rather than through the app, so only the sid from
        // the reply's result is kept.
        JSONObject reply = new JSONObject(OldestAccountTest.rpc(server, "Student/Entry.login",
                "{\"phone\":\"13800000000\",\"password\":\"123456\"}"));
        // An empty UserInfo is enough for a stored login; the token is what requests carry.
        LoginPreferences.putUserLogin(new UserInfo());
        LoginPreferences.putToken(reply.getJSONObject("result").getString("sid"));
    }

    @Test
    public void homeShowsBannersAndOpensAnEntry() {
        FragmentActivity activity = host();
        MainFragment fragment = host(activity, new MainFragment());
        Banner banner = activity.findViewById(R.id.banner);
        // The banner's first child is its ViewPager. Readiness means its adapter holds two pages
        // and the fragment's private mReportBean field, read by reflection, is set; both are
        // awaited before the report entry is tapped.
        waitFor("banners and entries", () -> ((ViewPager) banner.getChildAt(0)).getAdapter() != null
                && ((ViewPager) banner.getChildAt(0)).getAdapter().getCount() == 2
                && ReflectionHelpers.getField(fragment, "mReportBean") != null);
        activity.findViewById(R.id.stv_report).performClick();
        // The page starts asynchronously; peek leaves the intent in place for nextStarted to take.
        waitFor("report page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent web = nextStarted(activity);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The report page opens in a WebActivity whose url ends with the #/report fragment.
        assertTrue(web.getStringExtra("url").endsWith("#/report"));
    }

    @Test
    public void messagesAskForLoginThenLoadTheMessagePage() throws Exception {
        FragmentActivity activity = host();
        host(activity, new MessageFragment2());
        // Still logged out here, so the fragment shows the login prompt.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_login_ll).getVisibility());
        activity.findViewById(R.id.go_login_tv).performClick();
        waitFor("login guide", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginGuideActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        logIn();
        // Now logged in, a second host and fragment are built; this time the prompt is hidden and
        // the web view shown.
        FragmentActivity second = host();
        host(second, new MessageFragment2());
        assertEquals(View.GONE, second.findViewById(R.id.no_login_ll).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.webView).getVisibility());
    }

    @Test
    public void myCoursesListPageAndOpenACourse() throws Exception {
        logIn();
        FragmentActivity activity = host();
        NoComplateClassFragment fragment = host(activity, new NoComplateClassFragment());
        ListView list = activity.findViewById(R.id.list_view);
        // The first page holds two courses.
        waitFor("my courses", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Run asks for the next page; no more come back, so the toast appears and the count stays
        // at 2.
        fragment.Run();
        waitFor("last page", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getCount());
        // A click on position 0 opens the detail page of that course, whose courseStudentId is
        // 1001.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent web = nextStarted(activity);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").startsWith("https://api.example:8008/appview/logic/Student/Course.detail?courseStudentId=1001"));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_layout);
        // Sets refreshing by hand so the wait below sees the fragment clear it when the refresh
        // reply arrives.
        swipe.setRefreshing(true);
        fragment.onRefresh();
        waitFor("refreshed", () -> !swipe.isRefreshing());
        // outCanRefresh is a private field of the list, read by reflection; after a refresh it
        // must be true so loading more works again.
        assertTrue("load more again after a refresh", ReflectionHelpers.getField(list, "outCanRefresh"));
    }

    /** Failed requests: the home screen left before its banner reply, and my courses' first load. */
    @Test
    public void networkErrorsNeitherCrashTheLeftHomeNorKeepMyCoursesLoading() throws Exception {
        // Binding port 0 and closing the socket leaves a local port with nothing listening, so
        // connections to it are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Drops pooled connections so no request reuses a live connection to the server.
        RetrofitClient.getClient().connectionPool().evictAll();
        // Both HTTP and HTTPS proxying go to the closed port.
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        // An uncaught error on this thread is rethrown as an assertion failure instead of being
        // lost.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { throw new AssertionError(e); });
        try {
            FragmentActivity activity = host();
            MainFragment home = host(activity, new MainFragment());
            // The home fragment is removed at once, so its banner reply fails after it is gone,
            // and that must not crash.
            activity.getSupportFragmentManager().beginTransaction().remove(home).commitNow();
            host(activity, new NoComplateClassFragment());
            waitFor("network error", () -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
            // The loading dialog must be closed once the error arrives.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Runs even if an assert failed: the handler is reset and the app points back at the
            // server for the tests that follow.
            Thread.currentThread().setUncaughtExceptionHandler(null);
            StubServer.pointAppAtIt(server);
        }
    }

    @Test
    public void pictureChooserOpensTheGalleryForTheWebPage() {
        // The chooser needs a host activity, so a WebActivity with a page url is built.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "http://h5.example:8008/h5/stu.html").putExtra("type", 0)).setup().get();
        ChoosePicFragment chooser = new ChoosePicFragment();
        chooser.show(activity.getSupportFragmentManager(), "pic");
        // show only schedules the transaction; running it now creates the view that requireView
        // returns.
        activity.getSupportFragmentManager().executePendingTransactions();
        chooser.requireView().findViewById(R.id.tv_gallery).performClick();
        waitFor("gallery", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The gallery is started for a result with request code 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
