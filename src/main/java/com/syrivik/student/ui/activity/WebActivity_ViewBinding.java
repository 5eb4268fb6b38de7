/*
 * Binds WebActivity's web view and its right and back buttons from the source view, and unbind
 * clears those three target fields after the base binding unbinds; no click listeners are set
 * here.
 */
package com.syrivik.student.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;
import com.syrivik.student.widet.CustomWebView;

public class WebActivity_ViewBinding<T extends WebActivity> extends BaseActivity_ViewBinding<T> {
  @UiThread
  public WebActivity_ViewBinding(T target, View source) {
    super(target, source);

    target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", CustomWebView.class);
    target.rightBtn = Utils.findRequiredViewAsType(source, R.id.right_btn, "field 'rightBtn'", Button.class);
    target.backBtn = Utils.findRequiredViewAsType(source, R.id.back_btn, "field 'backBtn'", Button.class);
  }

  @Override
  public void unbind() {
    // Read before super.unbind so the three fields can still be cleared afterwards.
    T target = this.target;
    super.unbind();

    target.webView = null;
    target.rightBtn = null;
    target.backBtn = null;
  }
}
