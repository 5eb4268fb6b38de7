/*
 * Binds XilieOneToOneDetailActivity's text views, time tag layout and time-selection row to its
 * fields, looking each one up by id under a root view. It also sends debounced clicks on the buy
 * button to target.setEvents. unbind releases all of this and then lets the base binding release
 * its own views.
 */
package com.syrivik.student.ui.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;
import com.zhy.view.flowlayout.TagFlowLayout;

public class XilieOneToOneDetailActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Holds the activity only while bound; unbind nulls it, and that null is how a second unbind is
   * detected.
   */
  private XilieOneToOneDetailActivity target;

  /**
   * Kept so unbind can detach the click listener that the constructor attached.
   */
  private View buyBtnView;

  public XilieOneToOneDetailActivity_ViewBinding(XilieOneToOneDetailActivity target) {
    // With no root given, the window's decor view is searched, so the content view must be set
    // first or the required lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  public XilieOneToOneDetailActivity_ViewBinding(XilieOneToOneDetailActivity target, View source) {
    super(target, source);

    this.target = target;

    // The base class binds first through super, then each lookup here fails at once if its id is
    // missing or has the wrong type.
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
    target.timeTv = Utils.findRequiredViewAsType(source, R.id.time_tv, "field 'timeTv'", TextView.class);
    target.classDecTv = Utils.findRequiredViewAsType(source, R.id.class_dec_tv, "field 'classDecTv'", TextView.class);
    target.coursePriceTv = Utils.findRequiredViewAsType(source, R.id.course_price_tv, "field 'coursePriceTv'", TextView.class);
    target.tishiTv = Utils.findRequiredViewAsType(source, R.id.tishi_tv, "field 'tishiTv'", TextView.class);
    target.timeSelectTf = Utils.findRequiredViewAsType(source, R.id.time_select_tf, "field 'timeSelectTf'", TagFlowLayout.class);
    target.selectLl = Utils.findRequiredViewAsType(source, R.id.select_time_ll, "field 'selectLl'", LinearLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.buy_btn, "method 'setEvents'");
    buyBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setEvents(p0);
      }
    });
  }

  @Override
  public void unbind() {
    XilieOneToOneDetailActivity target = this.target;
    // A repeated unbind throws rather than nulling fields a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTv = null;
    target.timeTv = null;
    target.classDecTv = null;
    target.coursePriceTv = null;
    target.tishiTv = null;
    target.timeSelectTf = null;
    target.selectLl = null;

    buyBtnView.setOnClickListener(null);
    buyBtnView = null;

    // This class's own fields are cleared before the base class clears the views it bound.
    super.unbind();
  }
}
