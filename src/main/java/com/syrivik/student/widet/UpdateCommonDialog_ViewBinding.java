/*
 * Binds the five view fields of an UpdateCommonDialog to views found by id under a root view, and
 * nulls them on unbind. The one-argument constructor uses the window's decor view as that root, so
 * the dialog's content view must be set first.
 */
package com.syrivik.student.widet;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syrivik.student.R;

public class UpdateCommonDialog_ViewBinding implements Unbinder {
  private UpdateCommonDialog target;

  public UpdateCommonDialog_ViewBinding(UpdateCommonDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public UpdateCommonDialog_ViewBinding(UpdateCommonDialog target, View source) {
    this.target = target;

    // A missing id throws an exception naming the field, and the typed lookups below also throw on
    // a wrong view class.
    target.lineView = Utils.findRequiredView(source, R.id.dialog_line_view, "field 'lineView'");
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.dialog_common_title, "field 'mTitleTv'", TextView.class);
    target.mContentTv = Utils.findRequiredViewAsType(source, R.id.dialog_common_content_tv, "field 'mContentTv'", TextView.class);
    target.mOkBtn = Utils.findRequiredViewAsType(source, R.id.dialog_common_ok_btn, "field 'mOkBtn'", Button.class);
    target.mCancelBtn = Utils.findRequiredViewAsType(source, R.id.dialog_common_cancel_btn, "field 'mCancelBtn'", Button.class);
  }

  @Override
  public void unbind() {
    UpdateCommonDialog target = this.target;
    // The target is nulled before the fields, so a repeated unbind throws rather than running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lineView = null;
    target.mTitleTv = null;
    target.mContentTv = null;
    target.mOkBtn = null;
    target.mCancelBtn = null;
  }
}
