/*
 * Shows a one-to-one series course for a teacher and lets the user book one time slot. On every
 * resume getData checks login, fetches the details by teacherId and fills the text views.
 * Available slots become tags, with their labels and ids held in two index-aligned lists. The
 * chosen slot id lives in timeId: it starts as the first slot, onTagClick changes it, and
 * xiaDingDan sends it and opens the order page in WebActivity on success.
 */
package com.syrivik.student.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.model.SeriseClassDetailResult;
import com.syrivik.student.ui.activity.account.LoginGuideActivity;
import com.syrivik.student.ui.activity.web.WebActivity;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.UserUtils;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XilieOneToOneDetailActivity extends BaseActivity implements TagFlowLayout.OnTagClickListener {

    public static void goStart(Context context,String teacherid) {

        Intent intent = new Intent(context, XilieOneToOneDetailActivity.class);
        intent.putExtra("teacherId",teacherid);
        context.startActivity(intent);

    }

    @BindView(R.id.select_time_ll)
    LinearLayout selectLl;
    @BindView(R.id.course_price_tv)
    TextView coursePriceTv;
    @BindView(R.id.time_select_tf)
    TagFlowLayout timeSelectTf;
    @BindView(R.id.class_dec_tv)
    TextView classDecTv;
    @BindView(R.id.time_tv)
    TextView timeTv;
    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.tishi_tv)
    TextView tishiTv;

    /**
     * Slot ids in the same order as the tag labels, so a tag position indexes straight into this
     * list.
     */
    private List<String> timeIds;
    /**
     * Slot id to book; it is empty when the course has no slots, which blocks ordering.
     */
    private String timeId;
    private String teacherid;
    private  LayoutInflater mInflater;
    @Override
    public int bindLayout() {
        return R.layout.activity_xilie_one_to_one;
    }

    @Override
    public void doBusiness(Context mContext) {
        setToolbarTitle("课程详情");
        teacherid = getIntent().getStringExtra("teacherId");

    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here means the details load again each time the user returns to this screen,
        // for example from the order page.
        getData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void getData() {

        // Without a login, the login guide opens and this screen finishes, so no request is sent.
        if(!UserUtils.isLogin()){

            startActivity(new Intent(this, LoginGuideActivity.class));
            finish();
            return;
        }
        showLoadingDialog();
        zdApi.getSeriesDetail(getTeacherParams()).subscribe(result->{
            if(STATE_SUCCESS.equals(result.getCode())){

                setContentData(result.getResult());
            }else if (result.getCode() == 32 || result.getCode() == 64 || result.getCode() == 128){
                LoginPreferences.clearLoginInfo();

            }
            // The dialog is hidden on every reply, whatever its code. A non-success code other
            // than 32, 64 or 128 leaves the views unchanged.
            hideLoadingDialog();
        },throwable -> {
            hideLoadingDialog();
            showToast("网路错误");
        });

    }

    private void setFlowView(List<String> datas, TagFlowLayout layout) {

        mInflater = LayoutInflater.from(this);

        TagAdapter<String> adapter = new TagAdapter<String>(datas) {
            @Override
            public View getView(FlowLayout parent, int position, String item) {

                TextView tagView = (TextView) mInflater.inflate(R.layout.tag_view, layout,false);
                tagView.setText(item);

                return tagView;
            }
        };

        layout.setAdapter(adapter);
        // Preselecting position 0 matches timeId, which was set to timeIds.get(0) before this
        // call; a maximum of one selection keeps a single chosen tag.
        adapter.setSelectedList(0);
        layout.setMaxSelectCount(1);
        layout.setOnTagClickListener(this);
    }

    private void setContentData(SeriseClassDetailResult.ResultBean result){

        titleTv.setText(result.getTitle());
        timeTv.setText(result.getGradeText());
        classDecTv.setText(result.getDescription());
        coursePriceTv.setText(result.getPrice());
        tishiTv.setText(result.getText());

        List<SeriseClassDetailResult.ResultBean.TimeListBean> timeList = result.getTimeList();

        // With three slots, labels and ids fill positions 0 to 2 and timeId starts as the id at 0.
        // A null or empty list hides the picker and sets timeId to empty.
        if(timeList!=null&&timeList.size()>0){
            selectLl.setVisibility(View.VISIBLE);
            List<String> timeTexts = new ArrayList<>();
            timeIds = new ArrayList<>();
            for (SeriseClassDetailResult.ResultBean.TimeListBean one : timeList){

                timeTexts.add(one.getText());
                timeIds.add(one.getTeacherSeriesTimeId());

            }
            timeId = timeIds.get(0);
            setFlowView(timeTexts,timeSelectTf);
        }else {
            timeId = "";
            selectLl.setVisibility(View.GONE);
        }

    }

    @OnClick(R.id.buy_btn)
    void setEvents(View view){
        switch(view.getId()){
            case R.id.buy_btn:

                xiaDingDan();
                break;
        }
    }

    //下订单
    private void xiaDingDan() {

        // TextUtils.isEmpty covers both null, before the details load, and the empty value set
        // when there are no slots.
        if(TextUtils.isEmpty(timeId)){
            showToast("请选择时间");
            return;
        }

        showLoadingDialog();
        zdApi.makeReserveSeries(makeDingDan()).subscribe(result->{
            if(STATE_SUCCESS.equals(result.getCode())){
                // The order page address is built from the current token and the indentId in the
                // reply.
                String url = "https://app-host.example:8008/appview/logic/Student/Indent.detailById?platform=mobile&sid="+UserUtils.getToken()+"&indentId="+result.getResult().getIndentId();
                WebActivity.start(XilieOneToOneDetailActivity.this,url,0);

            }else if (result.getCode() == 32 || result.getCode() == 64 || result.getCode() == 128){
                LoginPreferences.clearLoginInfo();

            }
            hideLoadingDialog();
        },throwable -> {

            showToast("网络错误");
            hideLoadingDialog();
        });
    }

    private JSONObject getTeacherParams(){

        JSONObject params = new JSONObject();
        try {
            params.put("teacherId",teacherid);

        }catch (JSONException e){
            e.printStackTrace();
        }
        return params;
    }

    private JSONObject makeDingDan(){

        JSONObject params = new JSONObject();
        try {
            params.put("teacherSeriesTimeId",timeId);

        }catch (JSONException e){
            e.printStackTrace();
        }
        return params;
    }

    @Override
    public boolean onTagClick(View view, int position, FlowLayout parent) {

        // timeId follows the tapped position; for example, position 2 picks the third slot's id,
        // timeIds.get(2).
        timeId = timeIds.get(position);
        return false;
    }
}
