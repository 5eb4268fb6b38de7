// Stand-in for SuperTextView (com.coorchice.library), which can't be had here (not served on Maven Central).
package com.coorchice.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syrivik.student.R;

/**
 * A TextView that paints its own background: a solid colour with rounded corners and an
 * optional stroke, and an optional drawable fitted into the middle, under the text.
 * XML: stv_solid, stv_corner, stv_stroke_width, stv_stroke_color, stv_state_drawable.
 */
public class SuperTextView extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int solid = Color.TRANSPARENT;
    private float corner;
    private float strokeWidth;
    private int strokeColor = Color.BLACK;
    private Drawable drawable;

    public SuperTextView(Context context) {
        this(context, null);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SuperTextView, defStyleAttr, 0);
        solid = a.getColor(R.styleable.SuperTextView_stv_solid, Color.TRANSPARENT);
        corner = a.getDimension(R.styleable.SuperTextView_stv_corner, 0f);
        strokeWidth = a.getDimension(R.styleable.SuperTextView_stv_stroke_width, 0f);
        strokeColor = a.getColor(R.styleable.SuperTextView_stv_stroke_color, Color.BLACK);
        drawable = a.getDrawable(R.styleable.SuperTextView_stv_state_drawable);
        a.recycle();
    }

    public SuperTextView setSolid(int color) {
        solid = color;
        invalidate();
        return this;
    }

    public SuperTextView setDrawable(Drawable drawable) {
        this.drawable = drawable;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = strokeWidth / 2f;
        rect.set(half, half, getWidth() - half, getHeight() - half);
        if (Color.alpha(solid) != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(solid);
            canvas.drawRoundRect(rect, corner, corner, paint);
        }
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.drawRoundRect(rect, corner, corner, paint);
        }
        if (drawable != null) {
            drawDrawable(canvas);
        }
        super.onDraw(canvas);
    }

    // Fits the drawable into the view, keeping its shape; one without a size of its own fills it.
    private void drawDrawable(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            drawable.setBounds(0, 0, w, h);
        } else {
            float scale = Math.min(1f, Math.min((float) w / dw, (float) h / dh));
            int sw = Math.round(dw * scale);
            int sh = Math.round(dh * scale);
            int left = (w - sw) / 2;
            int top = (h - sh) / 2;
            drawable.setBounds(left, top, left + sw, top + sh);
        }
        drawable.draw(canvas);
    }
}
