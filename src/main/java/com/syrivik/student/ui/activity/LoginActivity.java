/*
 * Login screen: the login button checks both inputs are non-empty, shows a loading dialog and
 * posts phone, password and the app's device token to the login API. On a success code the user
 * info and session id are saved through LoginPreferences and the screen closes; otherwise the
 * server's error message is shown. The forgot-password link opens recovery in mode 1, and the
 * register link opens registration. onViewUpdate closes the screen on a login store event, a path
 * separate from the direct API call.
 */
package com.syrivik.student.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.socks.library.KLog;
import com.syrivik.student.R;
import com.syrivik.student.app.App;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.model.UerLogin.UserResult;
import com.syrivik.student.store.LoginStore;
import com.syrivik.student.utils.LoginPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class LoginActivity extends BaseActivity {

    @BindView(R.id.login_mobile_edit)
    EditText loginMobileEdit;
    @BindView(R.id.login_password_edit)
    EditText loginPasswordEdit;

    public static void goStart(Context context){
        Intent intent = new Intent(context,LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @OnClick({R.id.forget_password_tv, R.id.login_btn, R.id.register_tv})
    void onClickEvents(View view) {
        switch (view.getId()) {
            case R.id.forget_password_tv:
                FindBackPasswordActivity.goStart(this,1);
                break;
            case R.id.login_btn:
                // Whitespace-only text passes this check and reaches the server.
                if(TextUtils.isEmpty(loginMobileEdit.getText())||TextUtils.isEmpty(loginPasswordEdit.getText())){
                    showToast("请填写手机号和密码");
                    return;
                }
                showLoadingDialog();
                loginAtion();
                break;
            case R.id.register_tv:
                RegisterActivity.goStart(this);
                break;
            default:
                break;
        }
    }

    private void loginAtion(){
        zdApi.userLogin(getParamsToJson(loginMobileEdit.getText().toString(),loginPasswordEdit.getText().toString()))
                .subscribe(new Action1<UserResult>() {
                    @Override
                    public void call(UserResult loginMode) {
                        // Info and sid are saved before finish(), so they are stored by the time
                        // the screen closes.
                        if(STATE_SUCSSCE.equals(loginMode.getCode())){
                            LoginPreferences.putUserLogin(loginMode.getResult().getInfo());
                            LoginPreferences.putToken(loginMode.getResult().getSid());
                            hideLoadingDialog();
                            finish();
                        }else {
                            showToast(loginMode.getError().getMessage());
                        }
                        // Reached on both branches, so the dialog is dismissed whatever code came
                        // back.
                        hideLoadingDialog();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Failures log the throwable and show the generic login error string, not
                        // any server detail.
                        KLog.e("pppp",throwable.toString());
                        hideLoadingDialog();
                        showToast(App.getContext().getResources().getString(R.string.login_error));
                    }
                });
    }

    /**
     * Keys phone, password and deviceToken form the login body. On a JSONException the error is
     * printed and the partly filled object is still returned.
     */
    private JSONObject getParamsToJson(String phone,String pwd){
        JSONObject object = new JSONObject();
        try {
            object.put("phone",phone);
            object.put("password",pwd);
            object.put("deviceToken",App.DeviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }


    @Override
    public void onViewUpdate(Object o) {
        // The instanceof check lets unrelated store events pass through untouched.
        if(o instanceof LoginStore.LoginStoreEvent){
            LoginStore.LoginStoreEvent event = (LoginStore.LoginStoreEvent) o;
            if("login_action".equals(event.getOperationType())){
                finish();
                hideLoadingDialog();
            }
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_login;
    }



}
