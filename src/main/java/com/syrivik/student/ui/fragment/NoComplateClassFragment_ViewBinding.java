/*
 * Looks up three views under the given root, stores them in the fragment's fields, and nulls those
 * fields again on unbind.
 */
package com.syrivik.student.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.widet.LxsListView;

/**
 * ButterKnife binding of NoComplateClassFragment's @BindView fields (found by name by ButterKnife.bind).
 */
public class NoComplateClassFragment_ViewBinding implements Unbinder {
  private NoComplateClassFragment target;

  @UiThread
  public NoComplateClassFragment_ViewBinding(NoComplateClassFragment target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or holds another view type, so the layout must
    // contain list_view, no_data_ll and swipe_layout.
    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", LxsListView.class);
    target.noDataLl = Utils.findRequiredViewAsType(source, R.id.no_data_ll, "field 'noDataLl'", LinearLayout.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NoComplateClassFragment target = this.target;
    // Clearing target makes a second unbind throw rather than run twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbind the fragment no longer holds these views.
    target.listView = null;
    target.noDataLl = null;
    target.swipeLayout = null;
  }
}
