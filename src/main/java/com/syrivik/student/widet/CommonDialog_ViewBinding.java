/*
 * Binds the five view fields of a CommonDialog to views found by id under a root view, and clears
 * them again on unbind. The one-argument constructor uses the dialog window's decor view as that
 * root, so it should run only after the dialog has set its content view.
 */
package com.syrivik.student.widet;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syrivik.student.R;

public class CommonDialog_ViewBinding implements Unbinder {
  private CommonDialog target;

  public CommonDialog_ViewBinding(CommonDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public CommonDialog_ViewBinding(CommonDialog target, View source) {
    this.target = target;

    // Each required lookup throws an exception naming the field if the id is absent from the
    // source, so every id here must exist in the dialog's layout.
    target.lineView = Utils.findRequiredView(source, R.id.dialog_line_view, "field 'lineView'");
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.dialog_common_title, "field 'mTitleTv'", TextView.class);
    target.mContentTv = Utils.findRequiredViewAsType(source, R.id.dialog_common_content_tv, "field 'mContentTv'", TextView.class);
    target.mOkBtn = Utils.findRequiredViewAsType(source, R.id.dialog_common_ok_btn, "field 'mOkBtn'", Button.class);
    target.mCancelBtn = Utils.findRequiredViewAsType(source, R.id.dialog_common_cancel_btn, "field 'mCancelBtn'", Button.class);
  }

  @Override
  public void unbind() {
    CommonDialog target = this.target;
    // The reference is cleared before the fields, so a second unbind finds it null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lineView = null;
    target.mTitleTv = null;
    target.mContentTv = null;
    target.mOkBtn = null;
    target.mCancelBtn = null;
  }
}
