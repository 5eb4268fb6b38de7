/*
 * A LinearLayout that inflates a row holding an image, a title, a right-hand text and an arrow,
 * and configures it from the MyLinearLayout styleable attributes. All three constructors lead to
 * initUi, which reads the attributes, sizes the image and row, applies the title, hides the arrow
 * if asked and adds the row to this layout. Later setters change the texts or load the image from
 * a URL.
 */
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
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyLinearLayout);
        title = typedArray.getString(R.styleable.MyLinearLayout_mll_title);
        hasArrow = typedArray.getBoolean(R.styleable.MyLinearLayout_mll_hasArrow, true);
        // These defaults are raw pixel values: without the attributes the row is 40 px tall, the
        // title 14 px and the image 44 px square. getDimensionPixelOffset truncates, e.g. 14.7 px
        // becomes 14.
        myHeight = (int) typedArray.getDimension(R.styleable.MyLinearLayout_mll_myHeight, 40);
        textSize = typedArray.getDimensionPixelOffset(R.styleable.MyLinearLayout_mll_textSize, 14);
        imageSize = typedArray.getDimensionPixelOffset(R.styleable.MyLinearLayout_mll_imageSize, 44);
        imageResourse = typedArray.getResourceId(R.styleable.MyLinearLayout_mll_image, 0);
        // Recycled once every attribute has been read, as TypedArray requires.
        typedArray.recycle();
        // Inflated with a null parent, so layout_ attributes on the row's root are ignored and
        // addView below gives it LinearLayout's default params.
        View myView = LayoutInflater.from(context).inflate(R.layout.view_my_linear_layout, null);

        imageView = myView.findViewById(R.id.image);

        // Without the mll_image attribute the id is 0, which clears the background instead of
        // setting one.
        imageView.setBackgroundResource(imageResourse);

        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
        // Width and height share one value, so the image is always square.
        imageParams.height = imageParams.width = imageSize;

        imageView.setLayoutParams(imageParams);

        titleText = myView.findViewById(R.id.title_tv);
        tvRight = myView.findViewById(R.id.tv_right);

        titleText.setText(title);
        // The size was read in pixels, so it is applied with COMPLEX_UNIT_PX; setTitleSize instead
        // uses the one-argument setTextSize, which reads its value in sp.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        ImageView arrow = myView.findViewById(R.id.arrow);
        LinearLayout rll = myView.findViewById(R.id.r_ll);
        LayoutParams params = (LayoutParams) rll.getLayoutParams();
        params.height = myHeight;
        rll.setLayoutParams(params);

        // The arrow shows by default because hasArrow defaults to true.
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
        // Shows the default avatar until the URL loads and skips Glide's fade-in; loading uses the
        // context stored in initUi.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.mipmap.default_avatar).dontAnimate();

        Glide.with(mContext).load(url)
                .apply(requestOptions)
                .into(imageView);
    }
}
