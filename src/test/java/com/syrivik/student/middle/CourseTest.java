/*
 * Covers the topic-course list, the topic detail and the series detail against a seed extended
 * with 21 senior physics courses. The list tests choose the stage with UserUtils.setGradeLevel
 * before building the screen. They then filter through the lv_right dropdown opened by ll_sort or
 * ll_category. The paging test reads the list's private outCanRefresh flag to see when load-more
 * is allowed. The detail and series tests log in first and check that buying opens an order page
 * whose url carries a numeric indentId.
 */
package com.syrivik.student.middle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syrivik.student.R;
import com.syrivik.student.model.ZhuantiKeListResult;
import com.syrivik.student.ui.activity.TongBuBanActivity;
import com.syrivik.student.ui.activity.XilieOneToOneDetailActivity;
import com.syrivik.student.ui.activity.ZhuanTiKeActivity;
import com.syrivik.student.ui.activity.ZhuanTiKeDetailActivity;
import com.syrivik.student.ui.fragment.PicFragment;
import com.syrivik.student.utils.UserUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.RuntimeEnvironment;

/** Topic courses (list, detail, buy), the series detail (pick a time, buy) and the sync class screen. */
public class CourseTest extends MiddleTestBase {

    /** 21 more senior-stage (level 2) physics topic courses, so that stage has a second page. */
    @BeforeClass
    public static void up() throws Exception {
        // Each extra row is a deep copy of publicCourses row 0 with ids 1000 to 1020, then given
        // level 2 and subject 4.
        startServer(data -> addRows(data, "publicCourses", 21, c -> {
            c.addProperty("level", 2);
            c.addProperty("subjectId", 4);
        }));
    }

    /**
     * outCanRefresh is private, so it is read by reflection. Its boolean decides whether the list
     * may ask for another page.
     */
    private static boolean canLoadMore(ListView list) {
        return ReflectionHelpers.getField(list, "outCanRefresh");
    }

    @Test
    public void topicCoursesFilterBySubjectAndATapOpensTheDetail() {
        // The grade level must be set before the activity is built, because the list loads its
        // stage when the screen is set up.
        UserUtils.setGradeLevel("1");
        ZhuanTiKeActivity a = Robolectric.buildActivity(ZhuanTiKeActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list_view);
        assertEquals("初中", text(a, R.id.tv_grade));
        waitFor("junior courses", () -> list.getAdapter().getCount() == 2);

        click(a, R.id.ll_sort);
        ((ListView) a.findViewById(R.id.lv_right)).performItemClick(null, 3, 3);
        waitFor("English courses", () -> list.getAdapter().getCount() == 1);
        ZhuantiKeListResult.ResultBean course = (ZhuantiKeListResult.ResultBean) list.getItemAtPosition(0);
        assertEquals("初三英语：阅读理解", course.getTitle());

        list.performItemClick(null, 0, 0);
        Intent detail = nextStarted(a);
        assertEquals(ZhuanTiKeDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The course id travels as a String extra, not as an int.
        assertEquals("203", detail.getStringExtra("courseId"));
    }

    @Test
    public void aShortPageEndsLoadMoreUntilAFullPageComes() {
        UserUtils.setGradeLevel("1");
        ZhuanTiKeActivity a = Robolectric.buildActivity(ZhuanTiKeActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list_view);
        waitFor("junior courses", () -> list.getAdapter().getCount() == 2);
        // The junior page holds 2 rows, fewer than the page size of 20, so load-more is switched
        // off.
        assertFalse(canLoadMore(list));

        click(a, R.id.ll_category);
        ((ListView) a.findViewById(R.id.lv_right)).performItemClick(null, 1, 1);
        waitFor("senior courses", () -> list.getAdapter().getCount() == 20);
        // A full page of 20 turns load-more back on.
        assertTrue(canLoadMore(list));
        // Run() asks for the next page. The 22 senior rows split as 20 plus 2, and the short
        // second page turns load-more off again.
        a.Run();
        waitFor("second page", () -> list.getAdapter().getCount() == 22);
        assertFalse(canLoadMore(list));
    }

    @Test
    public void topicDetailShowsTheCourseItsPictureAndBuyingOpensTheOrder() throws Exception {
        login("13800000000", "123456");
        ZhuanTiKeDetailActivity d = detail("201");
        waitFor("detail", () -> "初二数学：一次函数专题".equals(text(d, R.id.title_tv)));
        assertEquals("王老师", text(d, R.id.name_tv));
        assertEquals("基础 提分 ", text(d, R.id.tag_tv));
        assertEquals("已购买", text(d, R.id.buy_btn));
        click(d, R.id.iv_pic);
        // The picture opens a PicFragment tagged with the activity's local class name.
        assertTrue(d.getSupportFragmentManager().findFragmentByTag(d.getLocalClassName()) instanceof PicFragment);
        click(d, R.id.teacher_info_ll);
        // The teacher page url carries the sid that login stored.
        assertTrue(nextStarted(d).getStringExtra("url").startsWith("https://app.example:8008/appview/logic/Student/Course.teacherInfo?sid="));

        ZhuanTiKeDetailActivity other = detail("203");
        waitFor("detail", () -> "初三英语：阅读理解".equals(text(other, R.id.title_tv)));
        click(other, R.id.buy_btn);
        // hasNextStarted only peeks, so the intent is still there for nextStarted on the next
        // line.
        waitFor("order page", () -> hasNextStarted(other));
        String url = nextStarted(other).getStringExtra("url");
        assertTrue(url, url.matches("https://.*Indent.detailById.*indentId=\\d+"));
    }

    /**
     * Builds the detail screen for the given course id, passed as the "courseId" extra.
     */
    private static ZhuanTiKeDetailActivity detail(String courseId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZhuanTiKeDetailActivity.class).putExtra("courseId", courseId);
        return Robolectric.buildActivity(ZhuanTiKeDetailActivity.class, intent).setup().get();
    }

    @Test
    public void seriesDetailBuysThePickedTime() throws Exception {
        login("13800000000", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XilieOneToOneDetailActivity.class).putExtra("teacherId", "1");
        XilieOneToOneDetailActivity x = Robolectric.buildActivity(XilieOneToOneDetailActivity.class, intent).setup().get();
        waitFor("series detail", () -> "王老师初二数学一对一（10课时）".equals(text(x, R.id.title_tv)));
        assertEquals(View.VISIBLE, x.findViewById(R.id.select_time_ll).getVisibility());
        ViewGroup times = x.findViewById(R.id.time_select_tf);
        // The seed offers two times for teacher "1". Clicking the second child picks that time
        // before buying.
        assertEquals(2, times.getChildCount());
        times.getChildAt(1).performClick();

        click(x, R.id.buy_btn);
        waitFor("order page", () -> hasNextStarted(x));
        assertTrue(nextStarted(x).getStringExtra("url").matches("https://.*Indent.detailById.*indentId=\\d+"));

        // The sync-class screen is only opened here to check that its toolbar title is set.
        TongBuBanActivity t = Robolectric.buildActivity(TongBuBanActivity.class).setup().get();
        assertEquals("同步班", text(t, R.id.toolbar_title));
    }
}
