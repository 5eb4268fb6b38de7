package com.syrivik.student.widet;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.syrivik.student.R;

public class WithArrowLinearLayout extends LinearLayout {
    private Context mContext;
    private String title;
    private boolean hasArrow;
    private int myHeight;
    private float textSize;
    private int imageSize;
    private TextView titleText;
    private ImageView imageView;
    private TextView tvRight;
    private int imageResourse;

    public WithArrowLinearLayout(Context context) {
        this(context,null);
    }

    public WithArrowLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public WithArrowLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUi(context,attrs,defStyleAttr);
    }

    private void initUi(Context context, AttributeSet attrs, int defStyleAttr){
        mContext = context;
        // Attributes are read by index into the MyLinearLayout styleable, so the indices must
        // follow that array's order.
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.MyLinearLayout);
        title = t.getString(5);
        hasArrow = t.getBoolean(0, true);
        // The defaults 40, 14 and 44 are returned as given, with no unit conversion, when an
        // attribute is absent.
        myHeight = (int) t.getDimension(3, 40);
        textSize = t.getDimensionPixelOffset(4, 14);
        imageSize = t.getDimensionPixelOffset(2, 44);
        // With no image attribute this is 0, and setBackgroundResource(0) leaves the icon without
        // a background.
        imageResourse = t.getResourceId(1, 0);
        t.recycle();
        View myView = LayoutInflater.from(context).inflate(R.layout.view_my_linear_layout, null);

        imageView = myView.findViewById(R.id.image);

        imageView.setBackgroundResource(imageResourse);

        ViewGroup.LayoutParams iamgeParams = imageView.getLayoutParams();
        // The icon is always square, imageSize pixels on each side.
        iamgeParams.height = iamgeParams.width = imageSize;

        imageView.setLayoutParams(iamgeParams);

        titleText = (TextView) myView.findViewById(R.id.title_tv);
        tvRight = myView.findViewById(R.id.tv_right);

        titleText.setText(title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        ImageView arrow = (ImageView) myView.findViewById(R.id.arrow);
        LinearLayout rll = (LinearLayout) myView.findViewById(R.id.r_ll);
        // The cast requires r_ll's parent in view_my_linear_layout to be a LinearLayout.
        LayoutParams params = (LayoutParams) rll.getLayoutParams();
        params.height = myHeight;
        rll.setLayoutParams(params);

        if (hasArrow == false) {
            arrow.setVisibility(GONE);
        }

        addView(myView);
    }

    /**
     * 设置右边字体
     */
    public void setRightText(String text){
        tvRight.setText(text);
    }

    /**
     * 设置左边标题文字
     */
    public void setTitleText(String title){
        titleText.setText(title);
    }


    /**
     * 设置左边字体大小
     */
    public void setTitleSize(float title){
        titleText.setTextSize(title);
    }

    //设置网络图片

    public void setNetImage(String url){
        // Glide sets the loaded picture as the image source; the styled resource stays as the
        // background. The placeholder shows while loading.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.mipmap.default_avatar).dontAnimate();

        Glide.with(mContext).load(url)
                .apply(requestOptions)
                .into(imageView);
    }
}
