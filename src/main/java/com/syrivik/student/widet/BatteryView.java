/*
 * Draws a fixed 70 by 40 pixel battery icon: a white head on the left, a white rounded outline,
 * and a fill bar sized by the device's charge fraction. While the view is attached to a window, a
 * broadcast receiver takes each battery update, sets the charging flag and the fraction, and then
 * setPower asks for a redraw. onDraw uses the two rectangles that every constructor builds through
 * initRects, so the size fields must hold their values before initRects runs.
 */
package com.syrivik.student.widet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {
    private int padding = 5;
    private int strokeWidth = 4;
    private int width = 70;
    private int height = 40;
    private int headWidth = 6;
    private int headHeight = 10;
    private float cornerRadius = 4;
    private float power;
    private boolean charging;
    private RectF headRect;
    private RectF bodyRect;
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Both charging and full count as charging. Any other status, or a missing extra (-1),
            // counts as not charging.
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Gives the charge as a fraction, for example level 50 over scale 100 gives 0.5.
            setPower(level / (float) scale);
        }
    };

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRects();
    }

    public BatteryView(Context context) {
        super(context);
        initRects();
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRects();
    }

    private void initRects() {
        // Integer division centres the head vertically: (40 - 10) / 2 = 15 to 25, from x 0 to 6.
        headRect = new RectF(0, (height - headHeight) / 2, headWidth, (height + headHeight) / 2);
        // The body starts where the head ends and is inset by the stroke width on the other sides.
        // A stroke is drawn centred on the edge, so the inset keeps the outline inside the view:
        // 6,4 to 66,36.
        bodyRect = new RectF(headRect.width(), strokeWidth, width - strokeWidth, height - strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint headPaint = new Paint();
        //画电池头
        headPaint.setStyle(Paint.Style.FILL);
        headPaint.setColor(Color.WHITE);
        canvas.drawRect(headRect, headPaint);
        //画电池边框
        headPaint.setStyle(Paint.Style.STROKE);
        headPaint.setStrokeWidth(strokeWidth);
        headPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(bodyRect, cornerRadius, cornerRadius, headPaint);
        //根据电池电量颜色初始化
        Paint powerPaint = new Paint();
        // Charging always shows green. Otherwise the bar is red below 10% and white from there up.
        if (charging) {//充电状态中
            powerPaint.setColor(Color.GREEN);
        } else {//其他情况下
            if (power < 0.1) {//电量低于10%
                powerPaint.setColor(Color.RED);
            } else {//其他情况
                powerPaint.setColor(Color.WHITE);
            }
        }
        //画电池电量
        int powerWidth = (int) (power * (bodyRect.width() - 2 * padding));
        int left = (int) (bodyRect.right - padding - powerWidth);
        int right = (int) (bodyRect.right - padding);
        int top = (int) (bodyRect.top + padding);
        int bottom = (int) (bodyRect.bottom - padding);
        Rect rect = new Rect(left, top, right, bottom);
        canvas.drawRect(rect, powerPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports raw pixels, not dp.
        setMeasuredDimension(width, height);
    }

    private void setPower(float power) {
        this.power = power;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current state arrives right after
        // registering. Until then power is 0. It is paired with the unregister in
        // onDetachedFromWindow.
        getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(batteryReceiver);
        super.onDetachedFromWindow();
    }
}
