/*
 * Binds and releases the views of a one-to-one list row holder. The constructor looks up each view
 * by id in the inflated row and stores it in the holder's fields; unbind clears those same fields
 * so the holder no longer refers to the row.
 */
package com.syrivik.student.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syrivik.student.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class OneToOneListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private OneToOneListAdapter.ViewHolder target;

  /**
   * Each lookup uses ButterKnife's findRequiredViewAsType, which fails if the id is absent from
   * source or the view is not of the given class; the quoted string names the field in that error.
   */
  public OneToOneListAdapter$ViewHolder_ViewBinding(OneToOneListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.p_name_tv = Utils.findRequiredViewAsType(source, R.id.p_name_tv, "field 'p_name_tv'", TextView.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", CircleImageView.class);
    target.money_tv = Utils.findRequiredViewAsType(source, R.id.money_tv, "field 'money_tv'", TextView.class);
    target.class_name_tv = Utils.findRequiredViewAsType(source, R.id.class_name_tv, "field 'class_name_tv'", TextView.class);
    target.grade_tv = Utils.findRequiredViewAsType(source, R.id.grade_tv, "field 'grade_tv'", TextView.class);
    target.shouke_time_tv = Utils.findRequiredViewAsType(source, R.id.shouke_time_tv, "field 'shouke_time_tv'", TextView.class);
    target.pingjia_tv = Utils.findRequiredViewAsType(source, R.id.pingjia_tv, "field 'pingjia_tv'", TextView.class);
    target.p_biaoqian_tv = Utils.findRequiredViewAsType(source, R.id.p_biaoqian_tv, "field 'p_biaoqian_tv'", TextView.class);
    target.class_name_conment = Utils.findRequiredViewAsType(source, R.id.class_name_conment, "field 'class_name_conment'", TextView.class);
  }

  @Override
  public void unbind() {
    OneToOneListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls all nine fields set in the constructor, keeping the two lists in step; a new bound
    // view needs a line in both places.
    target.p_name_tv = null;
    target.avatar = null;
    target.money_tv = null;
    target.class_name_tv = null;
    target.grade_tv = null;
    target.shouke_time_tv = null;
    target.pingjia_tv = null;
    target.p_biaoqian_tv = null;
    target.class_name_conment = null;
  }
}
