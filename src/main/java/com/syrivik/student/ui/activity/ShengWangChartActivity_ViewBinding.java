/*
 * Binds the activity's webView field on top of the base class's bindings, and clears it again on
 * unbind.
 */
package com.syrivik.student.ui.activity;

import android.view.View;

import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;
import com.syrivik.student.widet.CustomWebView;

public class ShengWangChartActivity_ViewBinding extends BaseActivity_ViewBinding {
  private ShengWangChartActivity target;

  public ShengWangChartActivity_ViewBinding(ShengWangChartActivity target) {
    // The one-argument form searches the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public ShengWangChartActivity_ViewBinding(ShengWangChartActivity target, View source) {
    super(target, source);

    this.target = target;

    // Throws if the id is missing or the view is not a CustomWebView, naming the field in the
    // message.
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", CustomWebView.class);
  }

  @Override
  public void unbind() {
    ShengWangChartActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;

    super.unbind();
  }
}
