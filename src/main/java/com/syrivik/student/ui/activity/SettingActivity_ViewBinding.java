/*
 * Connects SettingActivity's layout to its fields and click handler. The constructor looks up the
 * three text views and the four clickable views, and wires each click to target.setOnEnvents.
 * unbind detaches all of them again. The lookups are required, so a layout missing any of these
 * ids fails while binding rather than later.
 */
package com.syrivik.student.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;

public class SettingActivity_ViewBinding extends BaseActivity_ViewBinding {
  private SettingActivity target;

  private View safeOutLoginTvView;
  private View updateSchoolLlView;
  private View gradeLlView;
  private View abortLlView;

  /**
   * Binds against the window's decor view, so the activity's content must already be set when this
   * runs.
   */
  public SettingActivity_ViewBinding(SettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mobileTv = Utils.findRequiredViewAsType(source, R.id.mobile_tv, "field 'mobileTv'", TextView.class);
    target.schoolNameTv = Utils.findRequiredViewAsType(source, R.id.school_name_tv, "field 'schoolNameTv'", TextView.class);
    target.gradeTv = Utils.findRequiredViewAsType(source, R.id.grade_tv, "field 'gradeTv'", TextView.class);
    // Each click view is kept in a field so unbind can remove its listener, and
    // DebouncingOnClickListener drops a second click that arrives before the first has been
    // handled.
    view = Utils.findRequiredView(source, R.id.safe_out_login_tv, "method 'setOnEnvents'");
    safeOutLoginTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnEnvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.update_school_ll, "method 'setOnEnvents'");
    updateSchoolLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnEnvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.grade_ll, "method 'setOnEnvents'");
    gradeLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnEnvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.abortLl, "method 'setOnEnvents'");
    abortLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnEnvents(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SettingActivity target = this.target;
    // A second unbind finds target already null and throws, so each binding must be unbound
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mobileTv = null;
    target.schoolNameTv = null;
    target.gradeTv = null;

    // Listeners are removed before the view references are dropped, so the views stop calling into
    // the released activity.
    safeOutLoginTvView.setOnClickListener(null);
    safeOutLoginTvView = null;
    updateSchoolLlView.setOnClickListener(null);
    updateSchoolLlView = null;
    gradeLlView.setOnClickListener(null);
    gradeLlView = null;
    abortLlView.setOnClickListener(null);
    abortLlView = null;

    super.unbind();
  }
}
