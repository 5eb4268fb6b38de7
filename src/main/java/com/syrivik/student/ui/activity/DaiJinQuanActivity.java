/*
 * Screen that loads a chit list from the API once and shows it in a list with load-more turned
 * off. doBusiness builds the adapter over the listdata field before requesting, so the response
 * refills that same list and only needs to notify the adapter. Codes 32, 64 and 128 clear the
 * saved login.
 */
package com.syrivik.student.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.socks.library.KLog;
import com.syrivik.student.R;
import com.syrivik.student.adapter.DaiJInQuanListAdapter;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.model.DaiJinQuanListResult;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.widet.LxsListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DaiJinQuanActivity extends BaseActivity {



    public static void goStart(Context context){
        Intent intent = new Intent(context,DaiJinQuanActivity.class);
        context.startActivity(intent);
    }

    @BindView(R.id.list_view) LxsListView list_view;
    @BindView(R.id.no_data_ll) LinearLayout no_data_ll;


    /**
     * Handed to the adapter at creation and refreshed in place with clear and addAll before
     * notifyDataSetChanged.
     */
    private List<DaiJinQuanListResult.ResultBean> listdata = new ArrayList<>();

    private DaiJInQuanListAdapter adapter;

    @Override
    public int bindLayout() {
        return R.layout.activity_daijinquan;
    }

    @Override
    public void doBusiness(Context mContext) {
        setToolbarTitle("我的代金券");

        initList();

        getData();
    }

    private void initList(){

        adapter = new DaiJInQuanListAdapter(this,listdata);
        list_view.setCanOutLoadMore(false);
        list_view.setAdapter(adapter);

    }

    /**
     * 获取数据
     */
    private void getData(){

        // An empty JSONObject, so the request carries no parameters.
        zdApi.getChitList(new JSONObject())
                .subscribe(result -> {
                    if (STATE_SUCCESS.equals(result.getCode())) {
                        // An empty list changes nothing, so the layout's default visibility stays;
                        // the no-data view is hidden only when entries arrive.
                        if (result.getResult().size()>0){
                            no_data_ll.setVisibility(View.GONE);
                            list_view.setVisibility(View.VISIBLE);
                            listdata.clear();
                            listdata.addAll(result.getResult());
                            adapter.notifyDataSetChanged();
                        }
                    }else if (result.getCode()==32||result.getCode()==64||result.getCode()==128){
                        LoginPreferences.clearLoginInfo();
                    }
                }, throwable -> {
                    // Request errors are only logged; the screen keeps whatever it showed before.
                    KLog.e("ppp",throwable);
                });
    }

}
