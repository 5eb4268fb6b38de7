/*
 * Password recovery screen: the user enters a mobile number, requests an SMS code, then submits
 * number, new password and code through the actions creator, and a store event reports success.
 * The code request goes straight to the API. Only a success code from the server starts a
 * 60-second countdown that locks the button and shows the seconds left. The launch type, read from
 * the intent in doBusiness, both toggles the back bar and decides what happens on success.
 * initStore returns the store created in initDepenDency, so it is null if called before that.
 */
package com.syrivik.student.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.syrivik.student.R;
import com.syrivik.student.action.FindBackPasswordActionsCreator;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.base.Store;
import com.syrivik.student.model.Result;
import com.syrivik.student.store.FindBackPasswordStore;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.functions.Action1;

public class FindBackPasswordActivity extends BaseActivity {

    @BindView(R.id.mobile_edit)
    EditText mobileEdit;
    @BindView(R.id.sms_code_edit)
    EditText smsCodeEdit;
    @BindView(R.id.password_edit)
    EditText passwordEdit;
    @BindView(R.id.back_ll)
    LinearLayout backLl;
    @BindView(R.id.sms_btn)
    Button smsBtn;

    private FindBackPasswordStore store;
    private FindBackPasswordActionsCreator actionsCreator;

    /**
     * A 60000 ms span with 1000 ms ticks gives a button label counting down from about 60 seconds.
     */
    private static final long MILLIS_IN_FUTURE = 60000;
    private static final long COUNT_DOWN_INTERVAL = 1000;
    private TimeCount time;
    private Subscription smsSubscription;
    /**
     * Launch mode from goStart: 1 hides the back bar and opens the main screen on success, and 2
     * shows it and just closes. Any other value, including the 0 default when the extra is absent,
     * does neither.
     */
    private int type;

    /**
     * @param type type=1 隐藏返回栏，成功后进入主页
     * type=2 显示返回栏，成功后关闭页面
     */
    public static void goStart(Context context,int type){
        Intent intent = new Intent(context,FindBackPasswordActivity.class);
        intent.putExtra("type",type);
        context.startActivity(intent);
    }

    @Override
    public void doBusiness(Context mContext) {
        setToolbarTitle("找回密码");
        type = getIntent().getIntExtra("type",0);
        // The timer is built here but only started after a successful SMS request, and onDestroy
        // cancels it.
        time = new TimeCount(MILLIS_IN_FUTURE,COUNT_DOWN_INTERVAL);
        if(type == 1){
            backLl.setVisibility(View.GONE);
        }else if(type == 2){
            backLl.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onViewUpdate(Object o) {
        FindBackPasswordStore.FindBackPasswordStoreEvent event = (FindBackPasswordStore.FindBackPasswordStoreEvent) o;
        // Only the password-change operation is handled, and events with other operation types are
        // ignored.
        if("find_password_action".equals(event.getOperationType())){
            showToast("修改密码成功");
            if(type == 1){
                MainActivity.start(this);
            }else if(type == 2){
                finish();
            }

        }
    }


    /**
     * Inner class so it can reach smsBtn. onTick locks the button and shows whole seconds left,
     * e.g. 42500 ms left shows 42. onFinish restores the label, the red colour and clickability.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            smsBtn.setText("获取验证码");
            smsBtn.setTextColor(ContextCompat.getColor(FindBackPasswordActivity.this,R.color.color_ea3e4f));
            smsBtn.setClickable(true);
            smsBtn.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            smsBtn.setClickable(false);
            smsBtn.setTextColor(ContextCompat.getColor(FindBackPasswordActivity.this,R.color.color_999999));
            smsBtn.setText(String.format("%s秒后重试",millisUntilFinished/1000));
        }
    }

    /**
     * Returns true when any of the three fields has no text. TextUtils.isEmpty only tests length,
     * so whitespace-only input counts as filled.
     */
    private boolean checkEditIsEmpty(){
        if(TextUtils.isEmpty(mobileEdit.getText())||TextUtils.isEmpty(smsCodeEdit.getText())||TextUtils.isEmpty(passwordEdit.getText())){
            return true;
        }
        return false;
    }

    @OnClick({R.id.confirm_btn, R.id.sms_btn})
    void setOnClickEvents(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                if(checkEditIsEmpty()){
                    showToast("请填写完整信息!");
                    return;
                }
                // Arguments go as mobile, password, SMS code, and the outcome arrives later
                // through onViewUpdate.
                actionsCreator.confirmAction(mobileEdit.getText().toString(),passwordEdit.getText().toString(),smsCodeEdit.getText().toString());
                break;
            case R.id.sms_btn:
                sendSmsCode();
                break;
            default:
                break;
        }
    }

    private void sendSmsCode(){
        // Only emptiness is checked here, and the number's format is left to the server.
        if(TextUtils.isEmpty(mobileEdit.getText())){
            showToast("手机号码不能为空");
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("mobile",mobileEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The subscription is kept so onDestroy can unsubscribe. A non-success code does nothing,
        // so the button stays usable and no message is shown.
        smsSubscription = zdApi.sendSmsCode(object)
                .subscribe(new Action1<Result>() {
                    @Override
                    public void call(Result result) {
                        if(STATE_SUCSSCE.equals(result.getCode())){
                            time.start();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("发送验证码失败");
                    }
                });
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_findback_password;
    }

    @Override
    public Store initStore() {
        return store;
    }

    @Override
    public void initDepenDency() {
        store = new FindBackPasswordStore();
        actionsCreator = new FindBackPasswordActionsCreator(dispatcher);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks that would otherwise keep changing smsBtn after the
        // screen is destroyed.
        time.cancel();
        time = null;
        if (smsSubscription != null) smsSubscription.unsubscribe();
    }


}
