/*
 * Binds UpdateSchoolActivity's school field and toolbar text view through ButterKnife and routes
 * clicks on the text view to setEvents; unbind reverses each step.
 */
package com.syrivik.student.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;

public class UpdateSchoolActivity_ViewBinding extends BaseActivity_ViewBinding {
  private UpdateSchoolActivity target;

  private View rightTvView;

  public UpdateSchoolActivity_ViewBinding(UpdateSchoolActivity target) {
    // Uses the window's decor view as the root, so setContentView must have run before this
    // constructor.
    this(target, target.getWindow().getDecorView());
  }

  public UpdateSchoolActivity_ViewBinding(final UpdateSchoolActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.nameEdit = Utils.findRequiredViewAsType(source, R.id.name_edit, "field 'nameEdit'", EditText.class);
    view = Utils.findRequiredView(source, R.id.right_tv, "field 'rightTv' and method 'setEvents'");
    target.rightTv = Utils.castView(view, R.id.right_tv, "field 'rightTv'", TextView.class);
    rightTvView = view;
    // The debouncing listener ignores a click that follows another too closely, which keeps a
    // double tap from sending two updates.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setEvents(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UpdateSchoolActivity target = this.target;
    // Once cleared, target is null, so calling unbind again throws rather than failing on the
    // nulled views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameEdit = null;
    target.rightTv = null;

    rightTvView.setOnClickListener(null);
    rightTvView = null;

    super.unbind();
  }
}
