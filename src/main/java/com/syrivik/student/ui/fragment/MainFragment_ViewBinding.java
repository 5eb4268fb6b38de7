/*
 * Binds MainFragment's carousel pager, its indicator, the carousel container and three title text
 * views from the fragment's root view, and routes clicks on three entry areas to setOnClickEvents
 * through debouncing listeners. With no base binding class, it holds the target itself and clears
 * that reference at the very end of unbind. That field doubles as a guard: a second unbind finds
 * it null and throws IllegalStateException, so unbind must be called at most once.
 */
package com.syrivik.student.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.widet.LXSRelativeLayout;
import com.syrivik.student.widet.LoopPaper.AutoLoopViewPager;
import com.syrivik.student.widet.LoopPaper.CirclePageIndicator;

public class MainFragment_ViewBinding<T extends MainFragment> implements Unbinder {
  /**
   * Non-null from construction until unbind completes.
   */
  protected T target;

  private View toTongbubanView;
  private View toOneToOneView;
  private View toZhuantiView;

  @UiThread
  public MainFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.lunboPagerAv = Utils.findRequiredViewAsType(source, R.id.loop_view, "field 'lunboPagerAv'", AutoLoopViewPager.class);
    target.lunboIndicatorCi = Utils.findRequiredViewAsType(source, R.id.lunbo_indicator, "field 'lunboIndicatorCi'", CirclePageIndicator.class);
    target.loopViewRl = Utils.findRequiredViewAsType(source, R.id.loop_view_rl, "field 'loopViewRl'", LXSRelativeLayout.class);
    target.oneToOneTitleTv = Utils.findRequiredViewAsType(source, R.id.one_to_one_title_tv, "field 'oneToOneTitleTv'", TextView.class);
    target.zhuantiTitleTv = Utils.findRequiredViewAsType(source, R.id.zhuanti_title_tv, "field 'zhuantiTitleTv'", TextView.class);
    target.tbTitleTv = Utils.findRequiredViewAsType(source, R.id.tb_title, "field 'tbTitleTv'", TextView.class);
    View view;
    // These three views are click sources only; their references are stored so unbind can remove
    // the listeners.
    view = Utils.findRequiredView(source, R.id.to_tongbuban_rl, "method 'setOnClickEvents'");
    toTongbubanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnClickEvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.to_one_to_one, "method 'setOnClickEvents'");
    toOneToOneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnClickEvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.to_zhuanti, "method 'setOnClickEvents'");
    toZhuantiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnClickEvents(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Rejects a repeated unbind instead of dereferencing views that were already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.lunboPagerAv = null;
    target.lunboIndicatorCi = null;
    target.loopViewRl = null;
    target.oneToOneTitleTv = null;
    target.zhuantiTitleTv = null;
    target.tbTitleTv = null;

    // Removing each listener releases the anonymous class that holds the fragment.
    toTongbubanView.setOnClickListener(null);
    toTongbubanView = null;
    toOneToOneView.setOnClickListener(null);
    toOneToOneView = null;
    toZhuantiView.setOnClickListener(null);
    toZhuantiView = null;

    // Cleared last so the guard above rejects any later call.
    this.target = null;
  }
}
