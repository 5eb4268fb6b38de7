/*
 * Binds the login layout: the mobile and password inputs become activity fields. The login button,
 * register link and forgot-password link each get a debounced listener that forwards to
 * onClickEvents, which switches on the view id. None of the three clickable views is a target
 * field, so their references are kept only here, letting unbind remove the listeners after
 * clearing the inputs.
 */
package com.syrivik.student.ui.activity;

import androidx.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;

public class LoginActivity_ViewBinding<T extends LoginActivity> extends BaseActivity_ViewBinding<T> {
    private View loginBtnView;
    private View registerTvView;
    private View forgetPasswordTvView;

    @UiThread
    public LoginActivity_ViewBinding(final T target, View source) {
        super(target, source);

        target.loginMobileEdit = Utils.findRequiredViewAsType(source, R.id.login_mobile_edit, "field 'loginMobileEdit'", EditText.class);
        target.loginPasswordEdit = Utils.findRequiredViewAsType(source, R.id.login_password_edit, "field 'loginPasswordEdit'", EditText.class);
        View view;
        view = Utils.findRequiredView(source, R.id.login_btn, "method 'onClickEvents'");
        loginBtnView = view;
        // DebouncingOnClickListener ignores further clicks until a reset posted to the main thread
        // runs, so a quick double tap does not send two login requests.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickEvents(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.register_tv, "method 'onClickEvents'");
        registerTvView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickEvents(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.forget_password_tv, "method 'onClickEvents'");
        forgetPasswordTvView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickEvents(p0);
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        super.unbind();

        target.loginMobileEdit = null;
        target.loginPasswordEdit = null;

        // The view fields are nulled right after their listeners are removed, so this cleanup
        // expects unbind to run once.
        loginBtnView.setOnClickListener(null);
        loginBtnView = null;
        registerTvView.setOnClickListener(null);
        registerTvView = null;
        forgetPasswordTvView.setOnClickListener(null);
        forgetPasswordTvView = null;
    }
}
