/*
 * Connects UserInfoActivity to its layout through ButterKnife. Four display views are assigned to
 * the activity's fields. Three clickable rows, for avatar, nickname and password, all forward to
 * the single setEvents handler, which must tell them apart by view id. The binding keeps the row
 * views only so unbind can remove their listeners.
 */
package com.syrivik.student.ui.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserInfoActivity_ViewBinding extends BaseActivity_ViewBinding {
  private UserInfoActivity target;

  private View avatarLlView;

  private View updateNickLlView;

  private View changePwdLlView;

  public UserInfoActivity_ViewBinding(UserInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UserInfoActivity_ViewBinding(final UserInfoActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type, so the right_img view must be a CircleImageView.
    target.rightImg = Utils.findRequiredViewAsType(source, R.id.right_img, "field 'rightImg'", CircleImageView.class);
    target.cellPhoneTv = Utils.findRequiredViewAsType(source, R.id.cell_phone_tv, "field 'cellPhoneTv'", TextView.class);
    target.nickNameTv = Utils.findRequiredViewAsType(source, R.id.nick_name_tv, "field 'nickNameTv'", TextView.class);
    target.rootRl = Utils.findRequiredViewAsType(source, R.id.root_rl, "field 'rootRl'", LinearLayout.class);
    // Rows bound only for clicks have no activity field; only this binding holds them.
    view = Utils.findRequiredView(source, R.id.avatar_ll, "method 'setEvents'");
    avatarLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setEvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.update_nick_ll, "method 'setEvents'");
    updateNickLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setEvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.change_pwd_ll, "method 'setEvents'");
    changePwdLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setEvents(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // target is nulled first so a repeated unbind throws. The activity's fields and then the row
    // listeners are cleared, so nothing keeps a reference to the destroyed activity.
    UserInfoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rightImg = null;
    target.cellPhoneTv = null;
    target.nickNameTv = null;
    target.rootRl = null;

    avatarLlView.setOnClickListener(null);
    avatarLlView = null;
    updateNickLlView.setOnClickListener(null);
    updateNickLlView = null;
    changePwdLlView.setOnClickListener(null);
    changePwdLlView = null;

    super.unbind();
  }
}
