/*
 * Wires the two grade options of UpdateGradeActivity to its setEvents handler through ButterKnife
 * and keeps each view so unbind can detach it. Both options share one handler, which tells them
 * apart by view id.
 */
package com.syrivik.student.ui.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;

public class UpdateGradeActivity_ViewBinding extends BaseActivity_ViewBinding {
  private UpdateGradeActivity target;

  private View chuzhongTvView;

  private View gaozhongTvView;

  public UpdateGradeActivity_ViewBinding(UpdateGradeActivity target) {
    // Binds against the window's decor view, so the layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public UpdateGradeActivity_ViewBinding(final UpdateGradeActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.chuzhong_tv, "method 'setEvents'");
    chuzhongTvView = view;
    // DebouncingOnClickListener drops clicks that arrive right after another, so a double tap does
    // not send two update requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setEvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.gaozhong_tv, "method 'setEvents'");
    gaozhongTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setEvents(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Clearing target first makes a second unbind throw instead of detaching the listeners twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    chuzhongTvView.setOnClickListener(null);
    chuzhongTvView = null;
    gaozhongTvView.setOnClickListener(null);
    gaozhongTvView = null;

    super.unbind();
  }
}
