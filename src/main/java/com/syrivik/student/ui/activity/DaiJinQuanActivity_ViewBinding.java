/*
 * Finds the list view and the empty-state layout in the activity's decor view and assigns them to
 * its fields. unbind nulls them and throws if called twice.
 */
package com.syrivik.student.ui.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;
import com.syrivik.student.widet.LxsListView;

public class DaiJinQuanActivity_ViewBinding extends BaseActivity_ViewBinding {
  private DaiJinQuanActivity target;

  public DaiJinQuanActivity_ViewBinding(DaiJinQuanActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public DaiJinQuanActivity_ViewBinding(DaiJinQuanActivity target, View source) {
    super(target, source);

    this.target = target;

    // Required lookups throw if the id is absent or the view is not of the stated type.
    target.list_view = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'list_view'", LxsListView.class);
    target.no_data_ll = Utils.findRequiredViewAsType(source, R.id.no_data_ll, "field 'no_data_ll'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    DaiJinQuanActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list_view = null;
    target.no_data_ll = null;

    super.unbind();
  }
}
