/*
 * Shows a paged list of one-to-one teachers with two dropdown pickers, pull-to-refresh, load-more
 * and an extra filter screen. Every reload goes through getListParams, which builds the request
 * JSON from the current page, sort position, subject position and any filter object, and hands it
 * to OneToOneActionsCreator. The answer comes back as a OneToOneStore event in onViewUpdate. The
 * shared fields page and net_tag must be set before each request, because onViewUpdate reads
 * net_tag to choose between replacing and appending, and rolls page back when a load-more brings
 * nothing.
 */
package com.syrivik.student.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.syrivik.student.R;
import com.syrivik.student.action.OneToOneActionsCreator;
import com.syrivik.student.adapter.FliterListAdapter;
import com.syrivik.student.adapter.OneToOneListAdapter;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.base.Store;
import com.syrivik.student.model.OneToOneResult;
import com.syrivik.student.store.OneToOneStore;
import com.syrivik.student.ui.activity.web.WebActivity;
import com.syrivik.student.utils.UserUtils;
import com.syrivik.student.widet.CommonDialog;
import com.syrivik.student.widet.LxsListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class OneToOneActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, LxsListView.PullBottomListener, AdapterView.OnItemClickListener {
    @BindView(R.id.ll_category)
    LinearLayout ll_category;
    @BindView(R.id.ll_sort)
    LinearLayout ll_class;
    @BindView(R.id.lv_right)
    ListView lv_right;
    @BindView(R.id.list_view)
    LxsListView list_view;
    @BindView(R.id.swipe_layout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.tv_category)
    TextView tv_category;
    @BindView(R.id.tv_sort)
    TextView tv_sort;
    @BindView(R.id.no_data_ll)
    LinearLayout no_data_ll;
    @BindView(R.id.search_edit)
    Button search_edit;


    /**
     * Adapter for the lv_right dropdown; the header taps swap its list between sortList and
     * classList.
     */
    private FliterListAdapter adapter;
    /**
     * Backed by listData, so every change to that list must be followed by notifyDataSetChanged.
     */
    private OneToOneListAdapter listAdapter;

    /**
     * String-array resources loaded in initFilterList; an item's position in these arrays is what
     * gets sent as order or subject.
     */
    String[] classList, sortList;
    private List<OneToOneResult.ResultBean> listData = new ArrayList<>();

    private OneToOneStore store;
    private OneToOneActionsCreator creator;
    /**
     * Zero-based page index with 20 items per page, so the request offset is page * 20; page 3
     * gives offset 60.
     */
    private int page = 0;
    /**
     * 0 means the next result replaces listData and 1 means it is appended; onViewUpdate reads it
     * when the response arrives.
     */
    private int net_tag = 0;
    /**
     * Which dropdown was opened last: 1 for sortList from ll_category, 2 for classList from
     * ll_sort, 0 before either. onItemClick uses it to know what a dropdown pick means.
     */
    private int category = 0;
    /**
     * Last picked positions in sortList and classList; refresh, load-more and filter reloads treat
     * position 0 as no choice and send null for it.
     */
    private int categoryType = 0;
    private int classType = 0;
    /**
     * Null until the filter screen returns a result; while null, getListParams builds fresh
     * parameters instead of writing into it.
     */
    private JSONObject filterParams = null;

    public static void goStart(Context context) {
        Intent intent = new Intent(context, OneToOneActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_one_to_one;
    }

    /**
     * Tapping the header whose list is already open hides the dropdown, while tapping the other
     * header keeps it open and only swaps the contents. Example: open with ll_sort (category 2),
     * then tap ll_category; the dropdown is visible and category is 2, so it stays open showing
     * sortList and category becomes 1. A second tap on ll_category hides it.
     */
    @OnClick({R.id.ll_category, R.id.ll_sort, R.id.search_edit})
    void setonClickEvent(View view) {

        switch (view.getId()) {
            case R.id.ll_category:
                adapter.setList(sortList);
                adapter.notifyDataSetChanged();
                if (lv_right.getVisibility() == View.VISIBLE) {
                    if (category != 2)
                        lv_right.setVisibility(View.GONE);
                } else {
                    lv_right.setVisibility(View.VISIBLE);
                }
                category = 1;
                break;
            case R.id.ll_sort:
                adapter.setList(classList);
                adapter.notifyDataSetChanged();
                if (lv_right.getVisibility() == View.VISIBLE) {
                    if (category != 1)
                        lv_right.setVisibility(View.GONE);
                } else {
                    lv_right.setVisibility(View.VISIBLE);
                }
                category = 2;
                break;
            case R.id.search_edit:
                // The dropdown is closed as well, so it is not still open when the user comes
                // back.
                SearchClassActivity.goStart(this);
                lv_right.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    public void doBusiness(Context mContext) {
        setToolbarTitle("一对一");
        // FliterActivity's result is handled in onActivityResult when it matches that screen's
        // request and result codes.
        setRightSeachBtn().setOnClickListener(v -> FliterActivity.goStart(this));

        // Both adapters are set up before the first request, so dropdown taps and the response in
        // onViewUpdate find them in place.
        initFilterList();
        initClassList();
        initData();
    }

    private void initData() {
        // A stored grade level of "0" means no study stage was chosen yet, so the user is asked
        // first and the list loads from the dialog's buttons; otherwise it loads at once.
        if ("0".equals(UserUtils.getGradeLevel())) {
            showSetLevelDialog();
        } else {
            getBeginData();
        }
    }

    private void getBeginData() {
        // First load with no sort, subject or filter, at the current page (0 on start).
        showLoadingDialog();
        creator.getOneToOneClassList(getListParams(null, null, null));
    }

    /**
     * The dialog cannot be dismissed, so one of its buttons must run: cancel stores level "1" and
     * OK stores level "2". Either one then loads the first page with that level.
     */
    private void showSetLevelDialog() {
        CommonDialog commonDialog = new CommonDialog(this, R.style.Dialog,
                new CommonDialog.OnClickDialogListener() {
                    @Override
                    public void onClickOkBtn() {
                        UserUtils.setGradeLevel("2");
                        getBeginData();

                    }

                    @Override
                    public void onClickCancelBtn() {
                        UserUtils.setGradeLevel("1");
                        getBeginData();
                    }
                });
        commonDialog.show();
        commonDialog.setDialogContent("请选择你的学习阶段");
        commonDialog.setCancelBtnText("初中");
        commonDialog.setOkBtnText("高中");
        commonDialog.setCancelable(false);
    }

    private void initClassList() {

        listAdapter = new OneToOneListAdapter(this, listData);
        list_view.setAdapter(listAdapter);
        // Registers this activity for both pull-to-refresh (onRefresh) and reaching the bottom of
        // the list (Run).
        list_view.setSwipeRefreshLayout(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.blue);
        list_view.setPullBottomListener(this);
        list_view.setOnItemClickListener(this);
    }

    private void initFilterList() {

        sortList = getResources().getStringArray(R.array.one_to_one_fliter_one);
        classList = getResources().getStringArray(R.array.one_to_one_fliter_class);

        adapter = new FliterListAdapter(this, sortList);
        lv_right.setAdapter(adapter);
        lv_right.setOnItemClickListener(this);
    }

    /**
     * Builds the body for one page of 20. Without a filter it makes a new object with num, the
     * stored level and offset page * 20, adding order when not null and subject only when not null
     * and not 0. With a filter it writes num, offset, level, order and subject into that same
     * object and returns it, so filterParams keeps them afterwards. Returns null if a JSON call
     * throws.
     */
    private JSONObject getListParams(Integer orderNum, Integer classType, JSONObject filter) {

        try {
            if (filter == null) {
                JSONObject params = new JSONObject();
                params.put("num", 20);
                params.put("level", UserUtils.getGradeLevel());
                params.put("offset", page * 20);
                if (orderNum != null)
                    params.put("order", orderNum);
                if (classType != null && classType != 0) {
                    params.put("subject", classType);
                }

                return params;
            } else {

                // A level equal to FliterActivity.noDataTag means none was picked in the filter
                // screen, so the stored grade level is sent instead. getInt throws when the key is
                // missing, which leads to the null return; onActivityResult always sets it.
                Integer level = filter.getInt("level");
                filter.put("num", 20);
                filter.put("offset", page * 20);
                filter.put("level", Objects.equals(level, FliterActivity.noDataTag) ? UserUtils.getGradeLevel() : level);
                if (orderNum != null)
                    filter.put("order", orderNum);
                // In this branch a subject of 0 is written whenever it is passed.
                if (classType != null) {
                    filter.put("subject", classType);
                }

                return filter;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Handles only the get_one_to_one_class_action event, and stops both loading indicators first
     * whatever the outcome.
     */
    @Override
    public void onViewUpdate(Object event) {
        if (event instanceof OneToOneStore.OneToOneStoreEvent) {
            if ("get_one_to_one_class_action".equals(((OneToOneStore.OneToOneStoreEvent) event).getOperationType())) {

                swipeRefreshLayout.setRefreshing(false);
                list_view.loadMoreComplate();
                if (store.isNetSucssce) {

                    // net_tag 0 (first load, refresh, new sort, subject or filter) replaces the
                    // whole list and net_tag 1 (load-more) appends. An empty load-more page undoes
                    // the increment from Run, so the next pull asks for the same offset again:
                    // page goes from 2 to 3, nothing comes back, and it returns to 2.
                    if (net_tag == 0) {
                        listData.clear();
                        listData.addAll(store.getListdata());
                    }
                    if (net_tag == 1) {
                        if (store.getListdata().size() <= 0) {
                            page--;
                            showToast("没有更多数据");
                        } else {
                            listData.addAll(store.getListdata());
                        }
                    }

                    // An empty list shows the no-data layout in place of the list.
                    if (listData.size() == 0) {
                        no_data_ll.setVisibility(View.VISIBLE);
                        list_view.setVisibility(View.GONE);
                    } else {
                        no_data_ll.setVisibility(View.GONE);
                        list_view.setVisibility(View.VISIBLE);
                    }

                    listAdapter.notifyDataSetChanged();

                } else if (net_tag == 1) {
                    page--;
                }
                hideLoadingDialog();

            }
        }
    }

    @Override
    public Store initStore() {
        return store;
    }

    /**
     * Creates the store and an action creator bound to the base class's dispatcher; every request
     * in this activity goes through that creator.
     */
    @Override
    public void initDepenDency() {
        store = new OneToOneStore();
        creator = new OneToOneActionsCreator(dispatcher);
    }

    /**
     * Goes back to page 0 in replace mode and keeps the current sort, subject and filter.
     */
    @Override
    public void onRefresh() {
        net_tag = 0;
        page = 0;
        creator.getOneToOneClassList(getListParams(categoryType == 0 ? null : categoryType, classType == 0 ? null : classType, filterParams));
    }

    /**
     * Moves to the next page and switches to append mode before requesting, so page 1 asks for
     * offset 20. onViewUpdate undoes the increment if nothing comes back.
     */
    @Override
    public void Run() {
        page++;
        net_tag = 1;
        creator.getOneToOneClassList(getListParams(categoryType == 0 ? null : categoryType, classType == 0 ? null : classType, filterParams));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists report to this method, so the parent's id tells a dropdown pick from a
        // teacher row.
        if (parent.getId() == lv_right.getId()) {
            // category tells which array the picked position belongs to; when it is 0 a dropdown
            // pick does nothing.
            switch (category) {
                case 1:
                    tv_category.setText(sortList[position]);
                    net_tag = 0;
                    page = 0;
                    // The picked position itself is passed as order, so choosing position 0 here
                    // sends order 0, while refresh and load-more send null for it.
                    categoryType = position;
                    showLoadingDialog();
                    OneToOneListAdapter.setClassTimeType(position);
                    creator.getOneToOneClassList(getListParams(position, classType == 0 ? null : classType, filterParams));
                    lv_right.setVisibility(View.GONE);
                    break;
                case 2:
                    tv_sort.setText(classList[position]);
                    net_tag = 0;
                    page = 0;
                    // Without a filter, getListParams drops a subject of 0; with a filter it
                    // writes subject 0.
                    classType = position;
                    showLoadingDialog();
                    creator.getOneToOneClassList(getListParams(categoryType == 0 ? null : categoryType, position, filterParams));
                    lv_right.setVisibility(View.GONE);
                    break;
            }
        } else if (parent.getId() == list_view.getId()) {
            // A row tap opens the teacher page in WebActivity with request code 1, passing the
            // login token and the row's id. It also sets that row's share page, nickname and head
            // photo. position indexes listData directly.
            WebActivity.start(this, "https://tutor.example:8008/appview/logic/Student/Course.teacherInfo?sid=" + UserUtils.getToken() + "&id=" + listData.get(position).getId(), 1);
            WebActivity.setShareUrl("http://tutor.example:8008/appview/logic/Student/Course.shareInfo?&id=" + listData.get(position).getId(), listData.get(position).getNick(), listData.get(position).getHeadPhoto());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result from FliterActivity carrying its result code is handled; that result is
        // expected to carry the chosen values as extras.
        if (requestCode == FliterActivity.requestCode && resultCode == FliterActivity.resultCode) {
            Bundle bundle = data.getExtras();
            JSONObject jsonObject = new JSONObject();

            // Bundle.getInt returns 0 for a missing key, so an absent field reads as 0.
            Integer grade = bundle.getInt("grade");
            Integer gendar = bundle.getInt("gender");
            Integer price = bundle.getInt("personalPrice");
            Integer day = bundle.getInt("day");
            Integer level = bundle.getInt("level");
            String time = bundle.getString("time");
            try {
                // Fields equal to FliterActivity.noDataTag were left unchosen and are not sent,
                // and gender must also be at least 0. level is always written so that
                // getListParams can read it, and time is written only when present.
                if (!Objects.equals(grade, FliterActivity.noDataTag))
                    jsonObject.put("grade", grade);
                if (!Objects.equals(gendar, FliterActivity.noDataTag) && gendar > -1)
                    jsonObject.put("gender", gendar);
                if (!Objects.equals(price, FliterActivity.noDataTag))
                    jsonObject.put("personalPrice", price);
                if (!Objects.equals(day, FliterActivity.noDataTag))
                    jsonObject.put("day", day);
                jsonObject.put("level", level);
                if (time != null)
                    jsonObject.put("time", time);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The new filter replaces any earlier one. The list then reloads from page 0 in
            // replace mode, with the current sort and subject merged in.
            filterParams = jsonObject;
            showLoadingDialog();
            net_tag = 0;
            page = 0;
            creator.getOneToOneClassList(getListParams(categoryType == 0 ? null : categoryType, classType == 0 ? null : classType, filterParams));
        }
    }

}
