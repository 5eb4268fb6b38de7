/*
 * Connects SearchClassActivity's search field, clear icon and result list to its fields and sends
 * taps on the clear icon to setOnClickEvents. unbind clears all of them once and throws if it is
 * called again.
 */
package com.syrivik.student.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;

public class SearchClassActivity_ViewBinding extends BaseActivity_ViewBinding {
  private SearchClassActivity target;

  /**
   * Kept so unbind can detach the clear icon's click listener.
   */
  private View searchCloseIvView;

  public SearchClassActivity_ViewBinding(SearchClassActivity target) {
    // With no explicit root, views are looked up in the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public SearchClassActivity_ViewBinding(SearchClassActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.searchEdit = Utils.findRequiredViewAsType(source, R.id.search_edit, "field 'searchEdit'", EditText.class);
    // The lookup throws when the id is missing from the layout, naming the field and method in the
    // error.
    view = Utils.findRequiredView(source, R.id.search_close_iv, "field 'searchCloseIv' and method 'setOnClickEvents'");
    target.searchCloseIv = Utils.castView(view, R.id.search_close_iv, "field 'searchCloseIv'", ImageView.class);
    searchCloseIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.setOnClickEvents(clickedView);
      }
    });
    target.searchList = Utils.findRequiredViewAsType(source, R.id.search_list, "field 'searchList'", ListView.class);
  }

  @Override
  public void unbind() {
    SearchClassActivity target = this.target;
    // A second unbind throws instead of clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchEdit = null;
    target.searchCloseIv = null;
    target.searchList = null;

    searchCloseIvView.setOnClickListener(null);
    searchCloseIvView = null;

    super.unbind();
  }
}
