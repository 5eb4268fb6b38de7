/*
 * Connects AbortActivity's views and click handlers. The constructor finds two TextViews and four
 * clickable views in the source view and assigns the text views to the activity's fields. It
 * routes each click, debounced, to setClickEvents. Each clickable view is kept in a field so
 * unbind can detach its listener.
 */
package com.syrivik.student.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;

public class AbortActivity_ViewBinding extends BaseActivity_ViewBinding {
  private AbortActivity target;

  private View checkUpdateLLView;

  private View commonQuestionLlView;

  private View feedbackLlView;

  private View telTvView;

  public AbortActivity_ViewBinding(AbortActivity target) {
    // Searches the window's decor view, so the layout must already be set or the required lookups
    // below throw.
    this(target, target.getWindow().getDecorView());
  }

  public AbortActivity_ViewBinding(final AbortActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.appVersionTv = Utils.findRequiredViewAsType(source, R.id.app_version_tv, "field 'appVersionTv'", TextView.class);
    target.updateVersionTv = Utils.findRequiredViewAsType(source, R.id.update_version_tv, "field 'updateVersionTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.checkUpdateLL, "method 'setClickEvents'");
    checkUpdateLLView = view;
    // The debouncing listener ignores a second click until the first has been handled, so a quick
    // double tap calls setClickEvents once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setClickEvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.common_question_ll, "method 'setClickEvents'");
    commonQuestionLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setClickEvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.feedback_ll, "method 'setClickEvents'");
    feedbackLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setClickEvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tel_tv, "method 'setClickEvents'");
    telTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setClickEvents(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AbortActivity target = this.target;
    // A second unbind throws; nulling target next is what makes this check catch repeats.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.appVersionTv = null;
    target.updateVersionTv = null;

    // Removing each listener drops the views' references back to the activity before the fields
    // are cleared.
    checkUpdateLLView.setOnClickListener(null);
    checkUpdateLLView = null;
    commonQuestionLlView.setOnClickListener(null);
    commonQuestionLlView = null;
    feedbackLlView.setOnClickListener(null);
    feedbackLlView = null;
    telTvView.setOnClickListener(null);
    telTvView = null;

    // The base class unbinds last, after this class has cleared its own fields.
    super.unbind();
  }
}
