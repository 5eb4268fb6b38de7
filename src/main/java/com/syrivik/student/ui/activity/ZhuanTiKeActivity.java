/*
 * Shows topic courses page by page from zdApi, filtered by a level and an optional subject, with
 * pull-to-refresh and load-more on list_view. A single side list, lv_right, shows either grade or
 * subject options, and category records which set it holds. Loading starts only after a level
 * exists: from UserUtils, or from a dialog when the stored level is "0". page and the fixed page
 * size of 20 form the request offset. Run moves page ahead before a load-more, and getBeginData
 * moves it back when that load fails or returns nothing.
 */
package com.syrivik.student.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.syrivik.student.R;
import com.syrivik.student.adapter.FliterListAdapter;
import com.syrivik.student.adapter.ZhuanTiKeListAdapter;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.model.ZhuantiKeListResult;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.UserUtils;
import com.syrivik.student.widet.CommonDialog;
import com.syrivik.student.widet.LxsListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own refresh, bottom-pull and item-click listener; onItemClick tells lv_right
 * and list_view apart by the parent's id.
 */
public class ZhuanTiKeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, LxsListView.PullBottomListener, AdapterView.OnItemClickListener{

    @BindView(R.id.no_data_ll)
    LinearLayout no_data_ll;
    @BindView(R.id.lv_right)
    ListView lv_right;
    @BindView(R.id.tv_grade)
    TextView tv_grade;
    @BindView(R.id.tv_sort)
    TextView tv_sort;
    @BindView(R.id.list_view)
    LxsListView list_view;
    @BindView(R.id.swipe_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    private ZhuanTiKeListAdapter listAdapter;
    private FliterListAdapter adapter;
    /**
     * listAdapter is built over this same list, so getBeginData changes it in place and
     * netComplate makes the changes show.
     */
    List<ZhuantiKeListResult.ResultBean> listData = new ArrayList<>();

    /**
     * Filled in initFilterList; the position clicked in lv_right indexes whichever of these two
     * arrays it currently shows.
     */
    String[] gradeList;
    String[] classList;
    private String classType = "";//科目类型
    /**
     * Also tells onItemClick which array the clicked position refers to.
     */
    private int category = 1;//大的分类 1年级 2科目
    /**
     * Zero-based; getListParams sends offset page * 20, so page 2 asks for items starting at 40.
     */
    private int page = 0;//页码
    /**
     * Sent as "level"; it comes from UserUtils, from the dialog buttons, or from a grade position
     * plus one.
     */
    private String level;

    public static void goStart(Context context){
        Intent intent = new Intent(context,ZhuanTiKeActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_zhuanti;
    }

    @Override
    public void doBusiness(Context mContext) {
        setToolbarTitle("专题课");
        // The list and its listeners are wired before the first request, because that request's
        // callback fills listData and updates list_view.
        initDataList();
        initData();
        initFilterList();
    }

    private void initDataList() {
        listAdapter = new ZhuanTiKeListAdapter(this,listData);
        list_view.setAdapter(listAdapter);
        list_view.setSwipeRefreshLayout(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        list_view.setPullBottomListener(this);
        list_view.setOnItemClickListener(this);
    }

    private void initData() {
        // Any stored level other than "0" and "1" gets the label set in the else branch.
        if ("0".equals(UserUtils.getGradeLevel())) {
            showSetLevelDialog();
        }else{
            level = UserUtils.getGradeLevel();
            if ("1".equals(level)) {
                tv_grade.setText("初中");
            } else {
                tv_grade.setText("高中");
            }

            getBeginData(false);
        }
    }

    private void showSetLevelDialog(){

        // Each button stores its level through UserUtils, updates tv_grade and loads with the
        // current page; OK gives "2" and Cancel gives "1".
        CommonDialog commonDialog = new CommonDialog(this, R.style.Dialog, new CommonDialog.OnClickDialogListener() {
            @Override
            public void onClickOkBtn() {
                level = "2";
                UserUtils.setGradeLevel("2");
                tv_grade.setText("高中");
                getBeginData(false);
            }

            @Override
            public void onClickCancelBtn() {
                level = "1";
                UserUtils.setGradeLevel("1");
                tv_grade.setText("初中");
                getBeginData(false);
            }
        });
        commonDialog.show();
        commonDialog.setDialogContent("请选择你的学习阶段");
        commonDialog.setCancelBtnText("初中");
        commonDialog.setOkBtnText("高中");
        // A back press or outside touch does not close the dialog, so the first load only starts
        // from one of the two buttons.
        commonDialog.setCancelable(false);
    }

    /**
     * When isLoadmore is false the fetched page replaces listData; when true it is appended. Every
     * outcome, error included, ends in netComplate, which redraws the list, ends the load-more
     * state and hides the loading dialog.
     */
    private void getBeginData(final boolean isLoadmore){
        zdApi.getZhuanTiKeList(getListParams())
                .subscribe(result -> {
                    swipeRefreshLayout.setRefreshing(false);
                    if (STATE_SUCCESS.equals(result.getCode())) {
                        if (!isLoadmore)
                            listData.clear();
                        listData.addAll(result.getResult());
                        // Fewer than 20 results is taken as the last page, so pull-to-load is
                        // switched off; a full page switches it back on.
                        list_view.setCanOutLoadMore(result.getResult().size() >= 20);
                        // The empty view depends on the whole list, so a load-more that returns
                        // nothing leaves the earlier rows showing.
                        if(listData.size() == 0){
                            no_data_ll.setVisibility(View.VISIBLE);
                            list_view.setVisibility(View.GONE);
                        }else{
                            no_data_ll.setVisibility(View.GONE);
                            list_view.setVisibility(View.VISIBLE);
                        }
                        // An empty load-more undoes the page++ from Run, so the offset stays on
                        // the last page that held data.
                        if (isLoadmore && result.getResult().size() <= 0) {
                            page--;
                            showToast("没有更多数据");
                        }
                    }else if (result.getCode() == 32 || result.getCode() == 64 || result.getCode() == 128) {
                        // For these three result codes the stored login info is cleared and
                        // listData is left as it was.
                        LoginPreferences.clearLoginInfo();
                    }else{
                        if (isLoadmore)
                            page--;
                    }
                    netComplate();
                }, throwable -> {
                    // Failed requests take back the page step only for load-more, because refresh
                    // and filter changes have already set page to 0.
                    if (isLoadmore)
                        page--;
                    netComplate();
                });
    }
    private void netComplate() {
        listAdapter.notifyDataSetChanged();
        list_view.loadMoreComplate();
        hideLoadingDialog();
    }

    private JSONObject getListParams() {
        JSONObject jsonObject = new JSONObject();
        // For example, page 3 with classType "2" sends num 20, offset 60 and subject "2"; an empty
        // classType leaves out the subject key. A JSONException is only printed, and the object is
        // returned with the keys put before it.
        try {
            jsonObject.put("level", level);
            jsonObject.put("num", 20);
            jsonObject.put("offset", page * 20);
            if (!TextUtils.isEmpty(classType)) {
                jsonObject.put("subject", classType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void initFilterList(){

        // The adapter starts on the grade array; the header click handler swaps its list as the
        // user switches between grade and subject.
        gradeList = getResources().getStringArray(R.array.grade_level);
        classList = getResources().getStringArray(R.array.one_to_one_fliter_class);
        adapter = new FliterListAdapter(this,gradeList);

        lv_right.setAdapter(adapter);
        lv_right.setOnItemClickListener(this);
    }

    @OnClick({R.id.ll_category, R.id.ll_sort})
    void setOnClickEvents(View view) {
        // Tapping the header whose options are showing hides lv_right. Tapping the other header
        // while lv_right is open only swaps its list; for example, with grades showing (category
        // 1), tapping sort keeps lv_right visible, shows classList and sets category to 2.
        switch (view.getId()) {
            case R.id.ll_category:
                adapter.setList(gradeList);
                adapter.notifyDataSetChanged();
                if (lv_right.getVisibility() == View.VISIBLE) {
                    if (category != 2) {
                        lv_right.setVisibility(View.GONE);
                    }
                } else {
                    lv_right.setVisibility(View.VISIBLE);
                }
                category = 1;
                break;
            case R.id.ll_sort:
                adapter.setList(classList);
                adapter.notifyDataSetChanged();
                if (lv_right.getVisibility() == View.VISIBLE) {
                    if (category != 1) {
                        lv_right.setVisibility(View.GONE);
                    }
                } else {
                    lv_right.setVisibility(View.VISIBLE);
                }
                category = 2;
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Resets to the first page so the reply replaces the list.
        page = 0;
        getBeginData(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == lv_right.getId()){
            switch (category) {
                case 1:
                    tv_grade.setText(gradeList[position]);
                    lv_right.setVisibility(View.GONE);
                    // Grade position 0 becomes level "1", position 1 becomes "2", and so on.
                    level = String.valueOf(position + 1);
                    page = 0;
                    getBeginData(false);
                    break;
                case 2:
                    tv_sort.setText(classList[position]);
                    lv_right.setVisibility(View.GONE);
                    // Position 0 clears classType so no subject is sent; position n sends subject
                    // "n".
                    if (position == 0) {
                        classType = "";
                    } else {
                        classType = String.valueOf(position);
                    }
                    page = 0;
                    getBeginData(false);
                    break;
            }
        }else if(parent.getId() == list_view.getId()){
            // The position indexes listData directly to get the course id passed to the detail
            // screen.
            ZhuanTiKeDetailActivity.goStart(this,listData.get(position).getCourseId());
        }
    }

    @Override
    public void Run() {
        page++;
        getBeginData(true);
    }
}
