/*
 * Finds ZhuanTiKeActivity's list, filter and empty-state views by id under a root view and stores
 * them in its fields. Debounced clicks on the category and sort headers both go to
 * target.setOnClickEvents, which tells them apart by view id. unbind reverses this and then calls
 * the base unbind.
 */
package com.syrivik.student.ui.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;
import com.syrivik.student.widet.LxsListView;

public class ZhuanTiKeActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Non-null only while bound; unbind clears it, so a second call can be detected and rejected.
   */
  private ZhuanTiKeActivity target;

  /**
   * Both header views are kept so unbind can remove the listeners attached in the constructor.
   */
  private View llCategoryView;

  private View llSortView;

  public ZhuanTiKeActivity_ViewBinding(ZhuanTiKeActivity target) {
    // The decor view is the search root here, so the activity's layout must already be set or the
    // required lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  public ZhuanTiKeActivity_ViewBinding(ZhuanTiKeActivity target, View source) {
    super(target, source);

    this.target = target;

    // super binds the base class views first; a missing id or a wrong view type here throws at
    // once.
    target.no_data_ll = Utils.findRequiredViewAsType(source, R.id.no_data_ll, "field 'no_data_ll'", LinearLayout.class);
    target.lv_right = Utils.findRequiredViewAsType(source, R.id.lv_right, "field 'lv_right'", ListView.class);
    target.tv_grade = Utils.findRequiredViewAsType(source, R.id.tv_grade, "field 'tv_grade'", TextView.class);
    target.tv_sort = Utils.findRequiredViewAsType(source, R.id.tv_sort, "field 'tv_sort'", TextView.class);
    target.list_view = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'list_view'", LxsListView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.ll_category, "method 'setOnClickEvents'");
    llCategoryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnClickEvents(p0);
      }
    });
    // The same handler serves both headers; setOnClickEvents decides what to do from the id of the
    // clicked view.
    view = Utils.findRequiredView(source, R.id.ll_sort, "method 'setOnClickEvents'");
    llSortView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnClickEvents(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ZhuanTiKeActivity target = this.target;
    // Calling unbind twice throws rather than clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.no_data_ll = null;
    target.lv_right = null;
    target.tv_grade = null;
    target.tv_sort = null;
    target.list_view = null;
    target.swipeRefreshLayout = null;

    // Listeners are removed before the references are dropped, so neither header keeps calling
    // into the activity.
    llCategoryView.setOnClickListener(null);
    llCategoryView = null;
    llSortView.setOnClickListener(null);
    llSortView = null;

    super.unbind();
  }
}
