/*
 * Wires RegisterActivity's views in ButterKnife style: the constructor looks up the four edit
 * fields and the SMS button in the source view and assigns them to the target, then attaches
 * debouncing click listeners to the SMS, login-page and register buttons, each forwarding to
 * setOnclickEvent. The three clicked views are kept in fields so unbind can detach their listeners
 * after clearing the target's view fields.
 */
package com.syrivik.student.ui.activity;

import androidx.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;

public class RegisterActivity_ViewBinding<T extends RegisterActivity> extends BaseActivity_ViewBinding<T> {
  private View smsBtnView;
  private View loginPageBtnView;
  private View registerBtnView;

  @UiThread
  public RegisterActivity_ViewBinding(final T target, View source) {
    super(target, source);

    target.registerMobileEdit = Utils.findRequiredViewAsType(source, R.id.register_mobile_edit, "field 'registerMobileEdit'", EditText.class);
    target.smsCodeEdit = Utils.findRequiredViewAsType(source, R.id.sms_code_edit, "field 'smsCodeEdit'", EditText.class);
    target.passwordEdit = Utils.findRequiredViewAsType(source, R.id.password_edit, "field 'passwordEdit'", EditText.class);
    target.registerNickEdit = Utils.findRequiredViewAsType(source, R.id.register_nick_edit, "field 'registerNickEdit'", EditText.class);
    View view;
    // The SMS button is both a bound field and a click source, so one lookup serves both; castView
    // then checks that it is a Button.
    view = Utils.findRequiredView(source, R.id.sms_btn, "field 'smsBtn' and method 'setOnclickEvent'");
    target.smsBtn = Utils.castView(view, R.id.sms_btn, "field 'smsBtn'", Button.class);
    smsBtnView = view;
    // ButterKnife's debouncing listener drops a further click that arrives before the previous one
    // has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnclickEvent(p0);
      }
    });
    // The login and register buttons get no field on the target; only the listener and a saved
    // view reference are kept.
    view = Utils.findRequiredView(source, R.id.login_page_btn, "method 'setOnclickEvent'");
    loginPageBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnclickEvent(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.register_btn, "method 'setOnclickEvent'");
    registerBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnclickEvent(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Captured before super.unbind so the fields below can still be cleared through this local
    // reference.
    T target = this.target;
    super.unbind();

    target.registerMobileEdit = null;
    target.smsCodeEdit = null;
    target.passwordEdit = null;
    target.registerNickEdit = null;
    target.smsBtn = null;

    // Removing the listeners drops the anonymous classes' hold on the target.
    smsBtnView.setOnClickListener(null);
    smsBtnView = null;
    loginPageBtnView.setOnClickListener(null);
    loginPageBtnView = null;
    registerBtnView.setOnClickListener(null);
    registerBtnView = null;
  }
}
