/*
 * Shows the signed-in user's phone, school and grade, and routes taps to logout or to the school,
 * grade and about screens. doBusiness fills the three text views from UserUtils.getUserInfo(),
 * setOnEnvents handles the clicks, and onActivityResult updates the school or grade text when an
 * edit screen returns a changed value. Logout sends the phone and device token through zdApi, and
 * only a success code clears the saved login and closes the screen.
 */
package com.syrivik.student.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.syrivik.student.R;
import com.syrivik.student.RefreshClassItemInfoEvent;
import com.syrivik.student.app.App;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.model.Result;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.UserUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * @des 设置
 */
public class SettingActivity extends BaseActivity {
    /**
     * Starts this screen with no extras, since everything it shows is read from the stored user
     * info.
     */
    public static void goStart(Context mContext) {
        Intent intent = new Intent(mContext, SettingActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_setting;
    }

    @BindView(R.id.mobile_tv)
    TextView mobileTv;
    @BindView(R.id.school_name_tv)
    TextView schoolNameTv;
    @BindView(R.id.grade_tv)
    TextView gradeTv;

    @Override
    public void doBusiness(final Context mContext) {
        setToolbarTitle("设置");
        mobileTv.setText(UserUtils.getUserInfo().getPhone());
        schoolNameTv.setText(UserUtils.getUserInfo().getSchool());

        // Level "1" shows junior high and "2" senior high; any other value leaves gradeTv with
        // whatever text it already had.
        if (UserUtils.getUserInfo().getLevel().equals("1")){
            gradeTv.setText("初中");
        }else if(UserUtils.getUserInfo().getLevel().equals("2")){
            gradeTv.setText("高中");
        }
    }

    @OnClick({R.id.safe_out_login_tv,R.id.update_school_ll,R.id.grade_ll,R.id.abortLl})
    void setOnEnvents(View v) {
        switch (v.getId()) {
            case R.id.safe_out_login_tv:
                //退出登录
                JSONObject jsonObject = new JSONObject();
                // A failed put is only printed, and the logout request is still sent with
                // whichever fields were added.
                try {
                    jsonObject.put("phone", UserUtils.getUserInfo().getPhone());
                    jsonObject.put("deviceToken", App.DeviceToken);
                }catch (Exception e){
                    e.printStackTrace();
                }
                zdApi.loginOut(jsonObject)
                        .subscribe((Result result) -> {
                            // Only a success code clears the stored login and closes the screen;
                            // any other code does nothing visible, and a request error just shows
                            // the failure toast.
                            if (STATE_SUCCESS.equals(result.getCode())) {
                                showToast("注销成功");
                                LoginPreferences.clearLoginInfo();
                                // Posted sticky so a subscriber that registers after this screen
                                // has finished still receives the refresh.
                                EventBus.getDefault().postSticky(new RefreshClassItemInfoEvent());
                                finish();

                            }
                        }, throwable -> {
                            showToast("注销失败");
                        });

                break;
            case R.id.update_school_ll:
                UpdateSchoolActivity.goStart(this);

                break;

            case R.id.grade_ll:
                UpdateGradeActivity.goStart(this);

                break;

            case R.id.abortLl://关于
                AbortActivity.goStart(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Each branch acts only when the returned extras carry isChange true, so an edit screen
        // that returns without a change keeps the current text.
        if (requestCode == UpdateSchoolActivity.requestCode) {
            if (data !=null) {
                Bundle bundle = data.getExtras();
                if (bundle.getBoolean("isChange", false)) {
                    schoolNameTv.setText(bundle.getString("school"));
                }
            }
        }else if(requestCode == UpdateGradeActivity.requestCode){          //修改年级后的回调
            if (data !=null) {
                Bundle bundle = data.getExtras();
                if (bundle.getBoolean("isChange", false)) {
                    gradeTv.setText(bundle.getString("level"));
                }
            }
        }

    }
}
