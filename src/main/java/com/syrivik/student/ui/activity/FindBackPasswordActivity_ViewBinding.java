/*
 * Wires the password-recovery layout into the activity: the three text inputs and the back bar
 * become fields, and both the SMS and confirm buttons get debounced listeners that call
 * setOnClickEvents, which tells them apart by view id. Only the SMS button is also assigned to a
 * target field, because the activity changes its text and state during the countdown.
 */
package com.syrivik.student.ui.activity;

import androidx.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;

public class FindBackPasswordActivity_ViewBinding<T extends FindBackPasswordActivity> extends BaseActivity_ViewBinding<T> {
    private View smsBtnView;
    private View confirmBtnView;

    @UiThread
    public FindBackPasswordActivity_ViewBinding(final T target, View source) {
        super(target, source);

        target.mobileEdit = Utils.findRequiredViewAsType(source, R.id.mobile_edit, "field 'mobileEdit'", EditText.class);
        target.smsCodeEdit = Utils.findRequiredViewAsType(source, R.id.sms_code_edit, "field 'smsCodeEdit'", EditText.class);
        target.passwordEdit = Utils.findRequiredViewAsType(source, R.id.password_edit, "field 'passwordEdit'", EditText.class);
        target.backLl = Utils.findRequiredViewAsType(source, R.id.back_ll, "field 'backLl'", LinearLayout.class);
        View view;
        // The description names both the field and the method, so the error for a missing view
        // shows what depended on it.
        view = Utils.findRequiredView(source, R.id.sms_btn, "field 'smsBtn' and method 'setOnClickEvents'");
        target.smsBtn = Utils.castView(view, R.id.sms_btn, "field 'smsBtn'", Button.class);
        smsBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setOnClickEvents(p0);
            }
        });
        // Confirm has no target field, only a listener, so its View is held solely in
        // confirmBtnView for unbind.
        view = Utils.findRequiredView(source, R.id.confirm_btn, "method 'setOnClickEvents'");
        confirmBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setOnClickEvents(p0);
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        super.unbind();

        target.mobileEdit = null;
        target.smsCodeEdit = null;
        target.passwordEdit = null;
        target.backLl = null;
        target.smsBtn = null;

        // Removing the listeners stops these views from holding the activity through the anonymous
        // classes.
        smsBtnView.setOnClickListener(null);
        smsBtnView = null;
        confirmBtnView.setOnClickListener(null);
        confirmBtnView = null;
    }
}
