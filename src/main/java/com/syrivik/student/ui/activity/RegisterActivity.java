/*
 * Drives a registration screen: one button requests an SMS code for the entered mobile number, and
 * another hands nickname, mobile, password and code to a RegisterActionsCreator built around the
 * inherited dispatcher. The register result comes back later through onViewUpdate, which checks
 * the RegisterStore flag and, on success, closes this screen and opens the login screen. initStore
 * returns whatever store initDepenDency assigned, so it yields null if called first. After a
 * successful SMS request, a 60-second TimeCount relabels and greys the SMS button and makes it
 * unclickable until the countdown finishes.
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

import butterknife.BindView;
import butterknife.OnClick;

import com.syrivik.student.R;
import com.syrivik.student.action.RegisterActionsCreator;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.base.Store;
import com.syrivik.student.model.Result;
import com.syrivik.student.store.RegisterStore;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

public class RegisterActivity extends BaseActivity {

    @BindView(R.id.register_mobile_edit)
    EditText registerMobileEdit;
    @BindView(R.id.sms_code_edit)
    EditText smsCodeEdit;
    @BindView(R.id.password_edit)
    EditText passwordEdit;
    @BindView(R.id.register_nick_edit)
    EditText registerNickEdit;
    @BindView(R.id.sms_btn)
    Button smsBtn;
    private RegisterStore store;
    private RegisterActionsCreator actionsCreator;
    /**
     * 60000 ms with a 1000 ms interval gives a 60-second lockout with one tick about every second.
     */
    private static final long MILLIS_IN_FUTURE = 60000;
    private static final long COUNT_DOWN_INTERVAL = 1000;
    /**
     * Created in doBusiness, started only when the SMS request reports success, and cancelled in
     * onDestroy.
     */
    private TimeCount time;
    /**
     * Kept so onDestroy can unsubscribe a request that is still in flight.
     */
    private Subscription smsSubscription;

    public static void goStart(Context context) {
        context.startActivity(new Intent(context, RegisterActivity.class));
    }

    @Override
    public void doBusiness(Context context) {
        time = new TimeCount(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);//构造CountDownTimer对象
    }

    @OnClick({R.id.login_page_btn, R.id.register_btn, R.id.sms_btn})
    void setOnclickEvent(View view) {
        switch (view.getId()) {
            case R.id.login_page_btn:
                LoginActivity.goStart(this);
                finish();
                break;
            case R.id.register_btn:
                // All four fields must be non-empty; otherwise a toast asks for complete input and
                // no action is sent.
                if (TextUtils.isEmpty(registerNickEdit.getText())
                        | TextUtils.isEmpty(registerMobileEdit.getText()) || TextUtils.isEmpty(passwordEdit.getText()) | TextUtils.isEmpty(smsCodeEdit.getText())) {
                    showToast("请填全信息");
                    return;
                }
                // Nothing waits for the outcome here; it arrives afterwards as a store event
                // handled in onViewUpdate.
                actionsCreator.registerAction(registerNickEdit.getText().toString(), registerMobileEdit.getText().toString(), passwordEdit.getText().toString(), smsCodeEdit.getText().toString());
                break;
            case R.id.sms_btn:
                sendSmsCode();
                break;
        }
    }

    private void sendSmsCode() {
        if (TextUtils.isEmpty(registerMobileEdit.getText())) {
            showToast("手机号码不能为空");
            return;
        }
        // The body holds a single mobile key; if put fails, the catch only prints the stack trace
        // and the request is still sent.
        JSONObject object = new JSONObject();
        try {
            object.put("mobile", registerMobileEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        smsSubscription = zdApi.sendSmsCode(object)
                .subscribe(result -> {
                   // The countdown starts only when the response code equals STATE_SUCSSCE; any
                   // other code leaves the button usable with no message, while a thrown error
                   // shows the failure toast.
                   if (STATE_SUCSSCE.equals(result.getCode())){
                       time.start();
                   }
                }, throwable -> {
                    showToast("发送验证码失败");
                });
    }

    @Override
    public void onViewUpdate(Object event) {
        // Reacts only to RegisterStore events whose operation type is register_action; when
        // isNetSucssce is false nothing is shown here.
        if (event instanceof RegisterStore.RegisterStoreEvent && "register_action".equals(((RegisterStore.RegisterStoreEvent) event).getOperationType())) {
            if (store.isNetSucssce) {
                showToast("注册成功");
                finish();
                LoginActivity.goStart(this);
            }
        }
    }

    @Override
    public Store initStore() {
        return store;
    }

    @Override
    public void initDepenDency() {
        store = new RegisterStore();
        actionsCreator = new RegisterActionsCreator(dispatcher);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_register_old;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further onTick and onFinish callbacks, which would otherwise keep
        // touching smsBtn after the activity is destroyed.
        time.cancel();
        time = null;             //释放内存
        if (smsSubscription != null) smsSubscription.unsubscribe();
    }
    /**
     * Non-static inner class, so its callbacks can reach smsBtn and use the activity as the
     * Context for colour lookups.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the label, colour and clickability so another code can be requested.
            smsBtn.setText("获取验证码");
            smsBtn.setTextColor(ContextCompat.getColor(RegisterActivity.this,R.color.color_ea3e4f));
            smsBtn.setClickable(true);
            smsBtn.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            smsBtn.setClickable(false);
            smsBtn.setTextColor(ContextCompat.getColor(RegisterActivity.this,R.color.color_999999));
            // Integer division shows whole seconds: 59400 ms remaining displays 59.
            smsBtn.setText(String.format("%s秒后重试",millisUntilFinished/1000));
        }
    }

}
