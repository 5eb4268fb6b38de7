/*
 * Shows one course's details and lets the user buy it, share it, or open the teacher, comment and
 * picture views. The course is picked by the id passed in the launching intent. doBusiness reads
 * that id, fills the fixed help text and wires the share button. onResume then asks for the course
 * detail each time the screen comes forward, and setData copies the reply into the views and into
 * the fields that the share action and the click handler read later. The buy button starts
 * unclickable and is enabled only when a loaded result says the course is not yet bought.
 */
package com.syrivik.student.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.model.ZhuanTikeDetailResult;
import com.syrivik.student.ui.activity.account.LoginGuideActivity;
import com.syrivik.student.ui.activity.web.WebActivity;
import com.syrivik.student.ui.fragment.PicFragment;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.UserUtils;
import com.zzhoujay.richtext.RichText;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZhuanTiKeDetailActivity extends BaseActivity {

    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.time_tv)
    TextView timeTv;
    @BindView(R.id.tag_tv)
    TextView tagTv;
    @BindView(R.id.avatar)
    CircleImageView avatar;
    @BindView(R.id.name_tv)
    TextView nameTv;
    @BindView(R.id.study_step_tv)
    TextView studyStepTv;
    @BindView(R.id.jiaocai_tv)
    TextView jiaocaiTv;
    @BindView(R.id.shihediqu_tv)
    TextView shihediquTv;
    @BindView(R.id.class_dec_tv)
    TextView classDecTv;
    @BindView(R.id.course_price_tv)
    TextView coursePriceTv;
    @BindView(R.id.buy_num_tv)
    TextView buyNumTv;
    @BindView(R.id.subkect_yv)
    TextView subkectTv;
    @BindView(R.id.howClassTv)
    TextView howClassTv;
    @BindView(R.id.comment_tv)
    TextView commentTv;
    @BindView(R.id.howCuguoTv)
    TextView howCuguoTv;
    @BindView(R.id.howQTv)
    TextView howQTv;
    @BindView(R.id.buy_btn)
    Button buyBtn;

    @BindView(R.id.image_list_view)
    ListView imageListView;
    @BindView(R.id.tv_pic)
    TextView tvPic;
    @BindView(R.id.iv_pic)
    ImageView ivPic;

    private String courseId;
    /**
     * Set by setData from the latest successful detail reply and null before it; the share action
     * and the click handler read them, so they reflect whatever was last loaded.
     */
    private String teacherId;
    private String picUrl;
    private String teacherNick;
    private String shareTitle;

    /**
     * Starts this screen for one course; the id travels under the "courseId" extra that doBusiness
     * reads back, so both places must use the same key.
     */
    public static void goStart(Context context, String courseId) {
        Intent intent = new Intent(context, ZhuanTiKeDetailActivity.class);
        intent.putExtra("courseId", courseId);
        context.startActivity(intent);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_zhuantike_detail;
    }

    @Override
    public void doBusiness(Context mContext) {
        courseId = getIntent().getStringExtra("courseId");
        setToolbarTitle("课程详情");
        // Kept unclickable until setData learns whether the course was already bought, so a tap
        // before the first reply cannot place an order.
        buyBtn.setClickable(false);
        RichText.fromHtml("可以在“我的课程”中看到已约课程。上课前10分钟教室开放,可以提前进入教室,在讨论区提问发言,参与讨论。<br/><br/>除了手机,还可以在电脑、平板上下载“星桥课堂”客户端进行上课。").into(howClassTv);
        RichText.fromHtml("课程结束后,在“我的课程”-“已上课程”中找到该课程,可以无限次观看课程回放。").into(howCuguoTv);
        RichText.fromHtml("如果遇到上课问题,可以拨打客服电话 400-000-0000 。").into(howQTv);
        // The share link and text are built when the button is tapped, not here, so they use
        // courseId plus the title and teacher nickname that setData stored.
        setRightShareBtn().setOnClickListener(v -> {
            UMImage image = new UMImage(ZhuanTiKeDetailActivity.this, R.mipmap.ic_launcher);
            UMWeb web = new UMWeb("http://app.example:8008/appview/logic/Student/Course.shareCourse?&courseId=" + courseId);
            web.setTitle(shareTitle);//标题
            web.setThumb(image);  //缩略图
            web.setDescription(teacherNick + "老师在星桥课堂开了" + shareTitle + "提分课程，助你短期能力突破，涨分不再困难！");//描述

            // Opens the share panel limited to the four listed platforms; success, error and
            // cancel are each reported through umShareListener.
            new ShareAction(ZhuanTiKeDetailActivity.this)
                    .withText("")
                    .withMedia(web)
                    .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN_CIRCLE)
                    .setCallback(umShareListener).open();

        });
    }

    /**
     * Reloads the detail on every resume, so the bought state and the other views are fetched
     * again after returning from login or the order page.
     */
    @Override
    public void onResume() {
        super.onResume();
        getData();
    }

    /**
     * Each finished share only shows a long toast; the start callback does nothing.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA shareMedia) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(ZhuanTiKeDetailActivity.this, "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(ZhuanTiKeDetailActivity.this, "分享失败" + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(ZhuanTiKeDetailActivity.this, "取消分享", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * One handler serves four views and branches on the clicked view id. Buying needs a logged-in
     * user; otherwise the login guide opens and no order is made.
     */
    @OnClick({R.id.buy_btn, R.id.comment_ll, R.id.teacher_info_ll, R.id.iv_pic})
    void setOnClickEvents(View view) {
        switch (view.getId()) {
            case R.id.buy_btn:
                if (UserUtils.isLogin()) {
                    xiaDingDan();
                } else {
                    Intent intent = new Intent(this, LoginGuideActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.comment_ll:
                WebActivity.start(this, "https://app.example:8008/appview/logic/Common/Comment.index?index=2&teacherId=" + teacherId, 1);
                break;
            case R.id.teacher_info_ll:
                // The teacher page needs the id from a loaded result, so the tap is ignored until
                // setData has set it; the page URL also carries the current session token.
                if (teacherId != null) {
                    String url = "https://app.example:8008/appview/logic/Student/Course.teacherInfo?sid=" + UserUtils.getToken() + "&id=" + teacherId;
                    WebActivity.start(this, url, 1);
                }
                break;
            case R.id.iv_pic:
                onPicClick();
                break;
        }
    }

    /**
     * Shows the stored course photo full size in a dialog fragment. It returns at once when no
     * photo URL is stored, which is the case when the course has no photos.
     */
    private void onPicClick() {
        if (TextUtils.isEmpty(picUrl))
            return;
        Bundle bundle = new Bundle();
        bundle.putString(PicFragment.Companion.getPIC_URL(), picUrl);
        PicFragment picFragment = new PicFragment();
        picFragment.setArguments(bundle);
        picFragment.show(getSupportFragmentManager(), getLocalClassName());
    }

    /**
     * Both requests send the same body, a JSON object holding only the course id, e.g.
     * {"courseId":"42"}. A JSONException from put is caught and printed, so an object is returned
     * either way.
     */
    private JSONObject getCourseParams(){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("courseId", courseId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Reserves the course and, on a success code, opens the order detail web page for the returned
     * order id with the stored login token. Any other code just closes the loading dialog without
     * a message; a failed request shows a network-error toast.
     */
    private void xiaDingDan() {
        showLoadingDialog();
        zdApi.getReservePublic(getCourseParams()).subscribe(data -> {
            if (STATE_SUCCESS.equals(data.getCode())) {
                String url = "https://app.example:8008/appview/logic/Student/Indent.detailById?platform=mobile&sid=" + LoginPreferences.getToken() + "&indentId=" + data.getResult().getIndentId();
                WebActivity.start(this, url, 0);
            }
            hideLoadingDialog();
        }, throwable -> {
            showToast("网络错误");
            hideLoadingDialog();
        });
    }

    /**
     * The loading dialog is hidden on every path, but the views are filled only when the reply
     * code equals STATE_SUCCESS.
     */
    private void getData() {
        showLoadingDialog();
        zdApi.getPublicCourseDetail(getCourseParams()).subscribe(data -> {
            if (STATE_SUCCESS.equals(data.getCode())) {
                setData(data);
            }
            hideLoadingDialog();
        }, throwable -> {
            showToast("数据错误");
            hideLoadingDialog();
        });
    }

    private void setData(ZhuanTikeDetailResult data) {
        ZhuanTikeDetailResult.ResultBean result = data.getResult();
        shareTitle = result.getTitle();
        teacherNick = result.getTeacherNick();
        titleTv.setText(result.getTitle());
        timeTv.setText(result.getTimeDesc());
        teacherId = result.getTeacherId();
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.mipmap.default_avatar)
                .dontAnimate();
        Glide.with(mContext)
                .load(result.getTeacherPhoto())
                .apply(requestOptions)
                .into(avatar);
        nameTv.setText(result.getTeacherNick());
        jiaocaiTv.setText(result.getVersion());
        studyStepTv.setText(result.getGrade());
        // Windows line breaks in the description become <br> so the HTML renderer keeps them, e.g.
        // "a\r\nb" renders as two lines.
        RichText.fromHtml(result.getDescription().replace("\r\n", "<br>"))
                .placeHolder(R.mipmap.default_img)

                .into(classDecTv);
        subkectTv.setText(result.getSubjectTag());
        commentTv.setText(result.getMultiFeedbackRate());

        // Each tag is followed by one space, so ["math","exam"] becomes "math exam "; with no tags
        // the tag view is removed from the layout.
        StringBuilder tagText = new StringBuilder();
        List<String> tags = result.getTagList();
        if (tags.size() > 0) {
            for (int i = 0; i < tags.size(); i++) {
                tagText.append(tags.get(i));
                tagText.append(" ");
            }
            tagTv.setVisibility(View.VISIBLE);
            tagTv.setText(tagText.toString());
        } else {
            tagTv.setVisibility(View.GONE);

        }
        // Only the first photo is shown and remembered for the full-size view; with no photos the
        // thumbnail is hidden and the label reports none.
        if(result.getPhotos() == null || result.getPhotos().size() <= 0) {
            ivPic.setVisibility(View.GONE);
            tvPic.setText("课程图片:无");
        }else{
            Glide.with(this).load(result.getPhotos().get(0)).into(ivPic);
            picUrl = result.getPhotos().get(0);
        }
        coursePriceTv.setText(result.getPrice());
        // The student count is put in front of the purchase suffix, e.g. 12 gives "12人购买".
        buyNumTv.setText(String.format("%s人购买", result.getStudentCount()));
        // A bought course gets the gray style and stays unclickable; otherwise the button turns
        // orange and becomes tappable.
        if (result.isBuyed()) {
            buyBtn.setBackgroundResource(R.drawable.shape_gray);
            buyBtn.setText("已购买");
            buyBtn.setClickable(false);
        } else {
            buyBtn.setBackgroundResource(R.drawable.shape_orange_circle);
            buyBtn.setClickable(true);
        }
    }
}
