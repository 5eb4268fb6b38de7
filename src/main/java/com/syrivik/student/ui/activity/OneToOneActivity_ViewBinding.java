/*
 * Connects OneToOneActivity's views to its fields and sends taps on ll_category, ll_sort and
 * search_edit to setonClickEvent; unbind undoes all of it. The constructor needs the layout
 * already in place, because each lookup fails when its id is missing, and unbind may run only once
 * per instance.
 */
package com.syrivik.student.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;
import com.syrivik.student.widet.LxsListView;

public class OneToOneActivity_ViewBinding extends BaseActivity_ViewBinding {
  private OneToOneActivity target;

  /**
   * The three clickable views are kept so unbind can remove their listeners after it clears the
   * activity's fields.
   */
  private View llCategoryView;

  private View llSortView;

  private View searchEditView;

  public OneToOneActivity_ViewBinding(OneToOneActivity target) {
    // With no explicit root, views are looked up in the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public OneToOneActivity_ViewBinding(OneToOneActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws when the id is not in the layout, and names the field and method
    // from this description in the error.
    view = Utils.findRequiredView(source, R.id.ll_category, "field 'll_category' and method 'setonClickEvent'");
    target.ll_category = Utils.castView(view, R.id.ll_category, "field 'll_category'", LinearLayout.class);
    llCategoryView = view;
    // DebouncingOnClickListener ignores a repeated tap until the previous one has been handled, so
    // a quick double tap runs setonClickEvent once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.setonClickEvent(clickedView);
      }
    });
    // The ll_sort view is stored in the field named ll_class.
    view = Utils.findRequiredView(source, R.id.ll_sort, "field 'll_class' and method 'setonClickEvent'");
    target.ll_class = Utils.castView(view, R.id.ll_sort, "field 'll_class'", LinearLayout.class);
    llSortView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.setonClickEvent(clickedView);
      }
    });
    target.lv_right = Utils.findRequiredViewAsType(source, R.id.lv_right, "field 'lv_right'", ListView.class);
    target.list_view = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'list_view'", LxsListView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.tv_category = Utils.findRequiredViewAsType(source, R.id.tv_category, "field 'tv_category'", TextView.class);
    target.tv_sort = Utils.findRequiredViewAsType(source, R.id.tv_sort, "field 'tv_sort'", TextView.class);
    target.no_data_ll = Utils.findRequiredViewAsType(source, R.id.no_data_ll, "field 'no_data_ll'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.search_edit, "field 'search_edit' and method 'setonClickEvent'");
    target.search_edit = Utils.castView(view, R.id.search_edit, "field 'search_edit'", Button.class);
    searchEditView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.setonClickEvent(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    OneToOneActivity target = this.target;
    // A second unbind throws instead of clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ll_category = null;
    target.ll_class = null;
    target.lv_right = null;
    target.list_view = null;
    target.swipeRefreshLayout = null;
    target.tv_category = null;
    target.tv_sort = null;
    target.no_data_ll = null;
    target.search_edit = null;

    // Listeners are removed so the views no longer call into the unbound activity.
    llCategoryView.setOnClickListener(null);
    llCategoryView = null;
    llSortView.setOnClickListener(null);
    llSortView = null;
    searchEditView.setOnClickListener(null);
    searchEditView = null;

    super.unbind();
  }
}
