/*
 * Shows a paged, pull-to-refresh list from getMyCourseList requested with status 0, filling a list
 * that MyClassesListAdapter displays. page and rows set the request window: offset is page times
 * rows, so page 2 with 20 rows asks for items from 40 on. Pull-down refresh resets page to 0 and
 * replaces the list, while the list view's bottom callback Run increments page and appends. When
 * an append fails or returns no rows, page is stepped back so the next attempt asks for the same
 * window; tapping a row opens a web detail page for it.
 */
package com.syrivik.student.ui.fragment;

import android.content.Context;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.syrivik.student.R;
import com.syrivik.student.adapter.MyClassesListAdapter;
import com.syrivik.student.base.BaseFragment;
import com.syrivik.student.model.MyCourseListResult;
import com.syrivik.student.ui.activity.web.WebActivity;
import com.syrivik.student.utils.UserUtils;
import com.syrivik.student.widet.LxsListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未上完课界面
 */
public class NoComplateClassFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,LxsListView.PullBottomListener,AdapterView.OnItemClickListener {
    @BindView(R.id.list_view)
    LxsListView listView;
    @BindView(R.id.no_data_ll)
    LinearLayout noDataLl;
    @BindView(R.id.swipe_layout)
    SwipeRefreshLayout swipeLayout;
    private MyClassesListAdapter adapter;
    /**
     * Page size, sent as num and used to compute the offset.
     */
    private int rows = 20;
    private int page = 0;
    /**
     * Shared with the adapter by reference, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<MyCourseListResult.ResultBean> data = new ArrayList<>();

    @Override
    public void doBusiness(Context context) {
        initList();
        showLoadingDialog();
        getListData(0);
    }

    // loadType: 0 refreshes the list, 1 appends the next page
    private void getListData(int loadType) {
        zdApi.getMyCourseList(getParams())
                .subscribe(result -> {
                    if (result.getCode() == STATE_SUCCESS) {
                        if (loadType == 0) {
                            data.clear();
                            data.addAll(result.getResult());
                        } else if (loadType == 1) {
                            data.addAll(result.getResult());
                        }
                        // An empty appended page ends paging: load-more is switched off and page
                        // rolls back, so page 3 returning nothing goes back to 2.
                        if (result.getResult().size() == 0 && loadType == 1) {
                            showToast("没有更多了");
                            listView.setCanOutLoadMore(false);
                            page--;
                        }
                        // With no rows, the list is hidden and the empty-state layout shown
                        // instead.
                        if (data.size()==0){
                            noDataLl.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }else {
                            noDataLl.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // Only code 16 shows the server's error message; other failure codes close
                        // the spinners silently.
                        if (16 == result.getCode()) {
                            showToast(result.getError().getMessage());
                        }
                        if (loadType == 1)
                            page--;
                    }
                    // Both loading indicators and the load-more footer are reset on every outcome,
                    // success or not.
                    hideLoadingDialog();
                    swipeLayout.setRefreshing(false);
                    listView.loadMoreComplate();
                }, throwable -> {
                    hideLoadingDialog();
                    swipeLayout.setRefreshing(false);
                    showToast("网络错误");
                    listView.loadMoreComplate();
                    if (loadType == 1)
                        page--;
                });
    }

    private JSONObject getParams() {
        JSONObject object = new JSONObject();
        try {
            object.put("status", 0);
            // Offset is counted in items, not pages: page 1 with rows 20 gives 20.
            object.put("offset", page * rows);
            object.put("num", rows);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    private void initList() {
        adapter = new MyClassesListAdapter(getActivity(), data);
        listView.setAdapter(adapter);
        listView.setSwipeRefreshLayout(swipeLayout);
        listView.setOnItemClickListener(this);
        listView.setPullBottomListener(this);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.bule);
    }

    @Override
    public void onRefresh() {
        // setCanOutLoadMore(true) re-enables loading after an earlier empty page turned it off.
        page = 0;
        listView.setCanOutLoadMore(true);
        getListData(0);
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_my_class_left_tab;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the detail address from the tapped row's courseStudentId and the token from
        // UserUtils; position indexes data directly.
        String web = "https://api.example:8008/appview/logic/Student/Course.detail?courseStudentId="+data.get(position).getCourseStudentId()+"&sid="+ UserUtils.getToken();
        WebActivity.start(getActivity(),web,1);
    }
    @Override
    public void Run() {
        // Incremented before the request so getParams sees the next offset; a failed or empty
        // result undoes the increment.
        page++;
        getListData(1);
    }
}
