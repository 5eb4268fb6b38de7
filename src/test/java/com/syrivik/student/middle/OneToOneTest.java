/*
 * Tests the one-to-one teacher list, its filter screen and the teacher search against a seed with
 * 25 extra teachers. The list tests pick the stage either through the stage dialog or through
 * UserUtils.setGradeLevel. They then sort, filter and page through the list. Two tests stop the
 * server on purpose and restart it on the same port, so the app's base address stays valid. They
 * then check that the screens recover and the next request succeeds.
 */
package com.syrivik.student.middle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrivik.student.R;
import com.syrivik.student.model.OneToOneResult;
import com.syrivik.student.ui.activity.FliterActivity;
import com.syrivik.student.ui.activity.OneToOneActivity;
import com.syrivik.student.ui.activity.SearchClassActivity;
import com.syrivik.student.utils.UserUtils;
import com.syrivik.student.widet.CommonDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One-to-one teachers: stage choice, sort and subject, paging, the filter screen; the search. */
public class OneToOneTest extends MiddleTestBase {

    /** 25 more junior-stage (level 1) women teachers, so the list has a second page. */
    @BeforeClass
    public static void up() throws Exception {
        // addRows sets each copy's id before this change runs, so the nicks read 王老师1000 to
        // 王老师1024.
        startServer(data -> addRows(data, "teachers", 25, t -> t.addProperty("nick", "王老师" + t.get("id"))));
    }

    /**
     * Reads the nick of the teacher shown at the given list position.
     */
    private static String nick(ListView list, int position) {
        return ((OneToOneResult.ResultBean) list.getItemAtPosition(position)).getNick();
    }

    @Test
    public void stageChoiceSortAndSubjectFilterTheTeachersAndATapOpensTheTeacherPage() {
        // No grade level is set before building, and the stage dialog's OK button stores level
        // "2".
        OneToOneActivity a = Robolectric.buildActivity(OneToOneActivity.class).setup().get();
        Dialog stage = ShadowDialog.getLatestDialog();
        assertTrue(stage instanceof CommonDialog);
        stage.findViewById(R.id.dialog_common_ok_btn).performClick();
        assertEquals("2", UserUtils.getGradeLevel());
        ListView list = a.findViewById(R.id.list_view);
        ListView dropdown = a.findViewById(R.id.lv_right);
        waitFor("senior teachers", () -> list.getAdapter().getCount() == 2);
        assertEquals("张老师", nick(list, 0));

        click(a, R.id.ll_category);
        // Position 2 of the category dropdown reorders the list by price, which puts 陈老师 first.
        dropdown.performItemClick(null, 2, 2);
        waitFor("sorted by price", () -> "陈老师".equals(nick(list, 0)));
        click(a, R.id.ll_sort);
        // Position 4 of the sort dropdown filters by subject. Only 张老师 is left.
        dropdown.performItemClick(null, 4, 4);
        waitFor("physics teachers", () -> list.getAdapter().getCount() == 1);
        assertEquals("张老师", nick(list, 0));

        list.performItemClick(null, 0, 0);
        String url = nextStarted(a).getStringExtra("url");
        // The teacher page url ends with the tapped teacher's id, 3.
        assertTrue(url, url.startsWith("https://") && url.contains("Course.teacherInfo") && url.endsWith("&id=3"));

        click(a, R.id.title_search_iv);
        ShadowActivity.IntentForResult filter = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FliterActivity.class.getName(), filter.intent.getComponent().getClassName());
        // The filter screen is started for a result with request code 1.
        assertEquals(1, filter.requestCode);
    }

    @Test
    public void loadMoreAppendsTheNextPageAfterAFailedOneAndAFilterStartsAgainFromTheFirst() {
        UserUtils.setGradeLevel("1");
        OneToOneActivity a = Robolectric.buildActivity(OneToOneActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list_view);
        waitFor("first page", () -> list.getAdapter().getCount() == 20);
        int port = server.httpPort();
        // The port is kept so the restart below can reuse it. Until then every request to it
        // fails.
        server.stop();
        a.Run();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_layout);
        swipe.setRefreshing(true);
        // The failed load-more must still clear the refreshing indicator that was set by hand just
        // before.
        waitFor("failed load more ends", () -> !swipe.isRefreshing());
        // The same port is reused because the app keeps the address the first server gave it.
        restartServer(port);
        a.Run();
        // 25 added plus 2 seeded junior teachers make 27, so the retried page brings the remaining
        // 7 after the first 20. The failed attempt added no rows.
        waitFor("second page", () -> list.getAdapter().getCount() == 27);

        click(a, R.id.title_search_iv);
        Intent toFilter = shadowOf(a).getNextStartedActivityForResult().intent;
        // The filter screen is built from the intent the list started, so it sees the same extras.
        FliterActivity f = Robolectric.buildActivity(FliterActivity.class, toFilter).setup().get();
        ((RadioGroup) f.findViewById(R.id.fliter_gender_rg)).getChildAt(2).performClick();
        click(f, R.id.fliter_confirm_btn);
        assertTrue(f.isFinishing());
        assertEquals(FliterActivity.resultCode, shadowOf(f).getResultCode());

        // receiveResult hands the filter's result back to the list by hand, as Robolectric does
        // not return it on its own.
        shadowOf(a).receiveResult(toFilter, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        // A loading dialog shows while the filtered request is in flight and must be gone once the
        // list updates.
        assertTrue("loading until the reply", ShadowDialog.getLatestDialog().isShowing());
        waitFor("men teachers of the junior stage", () -> list.getAdapter().getCount() == 1);
        assertEquals("李老师", nick(list, 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchFindsTeachersByNickAndGoesOnAfterAFailedRequest() {
        SearchClassActivity s = Robolectric.buildActivity(SearchClassActivity.class).setup().get();
        EditText edit = s.findViewById(R.id.search_edit);
        ListView list = s.findViewById(R.id.search_list);
        // Typing alone starts the search. No submit click is needed.
        edit.setText("李");
        waitFor("search reply", () -> list.getAdapter().getCount() == 1);
        assertEquals("李老师", nick(list, 0));

        int port = server.httpPort();
        // With the server down, the next search must end in the 数据请求失败 toast.
        server.stop();
        edit.setText("张");
        waitFor("error shown", () -> "数据请求失败".equals(ShadowToast.getTextOfLatestToast()));
        restartServer(port);
        // After the restart the search must work again, which shows the error did not stop later
        // queries.
        edit.setText("陈");
        waitFor("search after the error", () -> list.getAdapter().getCount() == 1 && "陈老师".equals(nick(list, 0)));
        list.performItemClick(null, 0, 0);
        // A tapped result opens the teacher page at the https address the test checks.
        assertTrue(shadowOf(s).getNextStartedActivity().getStringExtra("url").startsWith("https://tutor.example:8008/"));
    }
}
