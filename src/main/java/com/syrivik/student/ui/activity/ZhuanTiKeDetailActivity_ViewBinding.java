/*
 * Binds the activity's annotated view fields and its click handler to views found in the layout,
 * and clears them again. The constructor looks up each required view by id and casts it to the
 * field's type. Each of the four clickable views gets its own debounced listener, and every
 * listener forwards to setOnClickEvents. unbind reverses all of this and may run only once: a
 * second call throws.
 */
package com.syrivik.student.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Holds the activity until unbind, and keeps each clickable view so its listener can be removed
 * later.
 */
public class ZhuanTiKeDetailActivity_ViewBinding extends BaseActivity_ViewBinding {
  private ZhuanTiKeDetailActivity target;

  private View buyBtnView;

  private View ivPicView;

  private View teacherInfoLlView;

  private View commentLlView;

  public ZhuanTiKeDetailActivity_ViewBinding(ZhuanTiKeDetailActivity target) {
    // With only the activity given, its window's decor view is the root searched for every id.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup fails with a message naming the field or method when the id is missing or the view
   * has the wrong type.
   */
  public ZhuanTiKeDetailActivity_ViewBinding(final ZhuanTiKeDetailActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
    target.timeTv = Utils.findRequiredViewAsType(source, R.id.time_tv, "field 'timeTv'", TextView.class);
    target.tagTv = Utils.findRequiredViewAsType(source, R.id.tag_tv, "field 'tagTv'", TextView.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", CircleImageView.class);
    target.nameTv = Utils.findRequiredViewAsType(source, R.id.name_tv, "field 'nameTv'", TextView.class);
    target.studyStepTv = Utils.findRequiredViewAsType(source, R.id.study_step_tv, "field 'studyStepTv'", TextView.class);
    target.jiaocaiTv = Utils.findRequiredViewAsType(source, R.id.jiaocai_tv, "field 'jiaocaiTv'", TextView.class);
    target.shihediquTv = Utils.findRequiredViewAsType(source, R.id.shihediqu_tv, "field 'shihediquTv'", TextView.class);
    target.classDecTv = Utils.findRequiredViewAsType(source, R.id.class_dec_tv, "field 'classDecTv'", TextView.class);
    target.coursePriceTv = Utils.findRequiredViewAsType(source, R.id.course_price_tv, "field 'coursePriceTv'", TextView.class);
    target.buyNumTv = Utils.findRequiredViewAsType(source, R.id.buy_num_tv, "field 'buyNumTv'", TextView.class);
    target.subkectTv = Utils.findRequiredViewAsType(source, R.id.subkect_yv, "field 'subkectTv'", TextView.class);
    target.howClassTv = Utils.findRequiredViewAsType(source, R.id.howClassTv, "field 'howClassTv'", TextView.class);
    target.commentTv = Utils.findRequiredViewAsType(source, R.id.comment_tv, "field 'commentTv'", TextView.class);
    target.howCuguoTv = Utils.findRequiredViewAsType(source, R.id.howCuguoTv, "field 'howCuguoTv'", TextView.class);
    target.howQTv = Utils.findRequiredViewAsType(source, R.id.howQTv, "field 'howQTv'", TextView.class);
    // A view with click handling is first found as a plain view, then cast, and kept in a field so
    // unbind can detach its listener.
    view = Utils.findRequiredView(source, R.id.buy_btn, "field 'buyBtn' and method 'setOnClickEvents'");
    target.buyBtn = Utils.castView(view, R.id.buy_btn, "field 'buyBtn'", Button.class);
    buyBtnView = view;
    // The debounced listener drops repeated taps in quick succession, so one quick double tap
    // reaches setOnClickEvents once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnClickEvents(p0);
      }
    });
    target.imageListView = Utils.findRequiredViewAsType(source, R.id.image_list_view, "field 'imageListView'", ListView.class);
    target.tvPic = Utils.findRequiredViewAsType(source, R.id.tv_pic, "field 'tvPic'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_pic, "field 'ivPic' and method 'setOnClickEvents'");
    target.ivPic = Utils.castView(view, R.id.iv_pic, "field 'ivPic'", ImageView.class);
    ivPicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnClickEvents(p0);
      }
    });
    // These two layouts have no field in the activity, so only their listener is set.
    view = Utils.findRequiredView(source, R.id.teacher_info_ll, "method 'setOnClickEvents'");
    teacherInfoLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnClickEvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_ll, "method 'setOnClickEvents'");
    commentLlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setOnClickEvents(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ZhuanTiKeDetailActivity target = this.target;
    // target is cleared before any other work, so a repeat call fails here and does not touch the
    // activity again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the view fields releases the activity's references to its views; code that touches
    // them afterwards finds null.
    target.titleTv = null;
    target.timeTv = null;
    target.tagTv = null;
    target.avatar = null;
    target.nameTv = null;
    target.studyStepTv = null;
    target.jiaocaiTv = null;
    target.shihediquTv = null;
    target.classDecTv = null;
    target.coursePriceTv = null;
    target.buyNumTv = null;
    target.subkectTv = null;
    target.howClassTv = null;
    target.commentTv = null;
    target.howCuguoTv = null;
    target.howQTv = null;
    target.buyBtn = null;
    target.imageListView = null;
    target.tvPic = null;
    target.ivPic = null;

    // Listeners are detached so the views no longer call back into the activity.
    buyBtnView.setOnClickListener(null);
    buyBtnView = null;
    ivPicView.setOnClickListener(null);
    ivPicView = null;
    teacherInfoLlView.setOnClickListener(null);
    teacherInfoLlView = null;
    commentLlView.setOnClickListener(null);
    commentLlView = null;

    // The base binding is released last, after this class's own fields and listeners.
    super.unbind();
  }
}
