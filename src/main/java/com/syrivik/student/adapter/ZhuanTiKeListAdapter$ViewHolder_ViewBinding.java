/*
 * Binds and releases the views of a topic-course list row holder. The constructor finds each view
 * by id in the inflated row and assigns it to the matching holder field; unbind later clears those
 * fields so the holder drops its references to the row.
 */
package com.syrivik.student.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syrivik.student.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ZhuanTiKeListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ZhuanTiKeListAdapter.ViewHolder target;

  /**
   * findRequiredViewAsType fails at bind time if an id is missing from the row layout or the view
   * has the wrong class; the quoted field name appears in that failure.
   */
  public ZhuanTiKeListAdapter$ViewHolder_ViewBinding(ZhuanTiKeListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.class_tag_tv = Utils.findRequiredViewAsType(source, R.id.class_tag_tv, "field 'class_tag_tv'", TextView.class);
    target.class_title_tv = Utils.findRequiredViewAsType(source, R.id.class_title_tv, "field 'class_title_tv'", TextView.class);
    target.time_dec_tv = Utils.findRequiredViewAsType(source, R.id.time_dec_tv, "field 'time_dec_tv'", TextView.class);
    target.head_view_imge = Utils.findRequiredViewAsType(source, R.id.head_view_imge, "field 'head_view_imge'", CircleImageView.class);
    target.teacher_name_tv = Utils.findRequiredViewAsType(source, R.id.teacher_name_tv, "field 'teacher_name_tv'", TextView.class);
    target.comment_tv = Utils.findRequiredViewAsType(source, R.id.comment_tv, "field 'comment_tv'", TextView.class);
    target.money_tv = Utils.findRequiredViewAsType(source, R.id.money_tv, "field 'money_tv'", TextView.class);
    target.buy_sum_tv = Utils.findRequiredViewAsType(source, R.id.buy_sum_tv, "field 'buy_sum_tv'", TextView.class);
  }

  @Override
  public void unbind() {
    ZhuanTiKeListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears all eight fields the constructor set; adding a bound view means adding a line both
    // here and above.
    target.class_tag_tv = null;
    target.class_title_tv = null;
    target.time_dec_tv = null;
    target.head_view_imge = null;
    target.teacher_name_tv = null;
    target.comment_tv = null;
    target.money_tv = null;
    target.buy_sum_tv = null;
  }
}
