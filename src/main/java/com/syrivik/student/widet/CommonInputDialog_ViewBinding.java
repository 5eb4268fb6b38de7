/*
 * Binds the five view fields of a CommonInputDialog, including its EditText, to views found by id
 * under a root view, and nulls them again on unbind. The one-argument constructor takes the
 * window's decor view as the root, so the content view must already be set.
 */
package com.syrivik.student.widet;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syrivik.student.R;

public class CommonInputDialog_ViewBinding implements Unbinder {
  private CommonInputDialog target;

  public CommonInputDialog_ViewBinding(CommonInputDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public CommonInputDialog_ViewBinding(CommonInputDialog target, View source) {
    this.target = target;

    target.lineView = Utils.findRequiredView(source, R.id.dialog_line_view, "field 'lineView'");
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.dialog_common_title, "field 'mTitleTv'", TextView.class);
    // The typed lookup also checks the class, so the view with this id must be an EditText or
    // binding throws.
    target.mContentEdit = Utils.findRequiredViewAsType(source, R.id.dialog_common_content_edit, "field 'mContentEdit'", EditText.class);
    target.mOkBtn = Utils.findRequiredViewAsType(source, R.id.dialog_common_ok_btn, "field 'mOkBtn'", Button.class);
    target.mCancelBtn = Utils.findRequiredViewAsType(source, R.id.dialog_common_cancel_btn, "field 'mCancelBtn'", Button.class);
  }

  @Override
  public void unbind() {
    CommonInputDialog target = this.target;
    // Since the target is cleared first, calling unbind twice throws instead of nulling fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lineView = null;
    target.mTitleTv = null;
    target.mContentEdit = null;
    target.mOkBtn = null;
    target.mCancelBtn = null;
  }
}
