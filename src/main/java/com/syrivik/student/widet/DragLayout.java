/*
 * Lets the user drag this FrameLayout around the screen by acting as its own touch listener. lastX
 * and lastY hold the pointer's previous raw position, so each move shifts the view by the change
 * since the last event. Each move is clamped to the screen size set through the static
 * setScreenSize. On release, the dropped position is turned into RelativeLayout margins so that
 * the next layout pass keeps the view there.
 */
package com.syrivik.student.widet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrivik.student.utils.DimenUtils;

public class DragLayout extends FrameLayout implements View.OnTouchListener {
    private int lastX;
    private int lastY;
    /**
     * Static, so all instances share it. It is 0 until setScreenSize is called, which has to
     * happen before dragging for the clamping to use the real screen.
     */
    private static int screenWidth;
    private static int screenHeight;

    public DragLayout(@NonNull Context context) {
        super(context);
        initTouchListener();
    }

    private void initTouchListener() {
        setOnTouchListener(this);
    }

    /**
     * 设置屏幕的实际大小
     */
    public static void setScreenSize(int w, int h) {
        screenHeight = h;
        screenWidth = w;
    }


    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    public DragLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchListener();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Delta since the last event, for example lastX 100 and raw 130 gives dx 30.
                int dx = (int) event.getRawX() - lastX;
                int dy = (int) event.getRawY() - lastY;
                int top = view.getTop() + dy;
                int left = view.getLeft() + dx;
                // Keeps the view fully on screen. With a screen height of 1920 and a view height
                // of 300, top stays between 0 and 1620.
                if (top <= 0) {
                    top = 0;
                }
                if (top >= screenHeight - getHeight()) {
                    top = screenHeight - getHeight();
                }
                //设置拖动的上下限


                if (left >= screenWidth - getWidth()) {
                    left = screenWidth - getWidth();
                }
                if (left <= 0) {
                    left = 0;
                }
                //设置拖动的左右限
                view.layout(left, top, left + getWidth(), top + getHeight());
                // Resets the reference point so the next move is measured from here, not from
                // ACTION_DOWN.
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // The size is fixed at 131 by 98.5 dp whatever the view's actual size. The margins
                // store where it was dropped, and they take effect as RelativeLayout params.
                RelativeLayout.LayoutParams lpFeedback = new RelativeLayout.LayoutParams(DimenUtils.dp2pxInt(131f), DimenUtils.dp2pxInt(98.5f));
                lpFeedback.leftMargin = view.getLeft();
                lpFeedback.topMargin = view.getTop();
                view.setLayoutParams(lpFeedback);
                break;
        }
        // Returning false passes every event on to the view's own onTouchEvent.
        return false;
    }
}
