/*
 * Animates one view of a flip between two fragments. Each frame rotates the view about its centre
 * with a Camera and hides it once the angle reaches 90 degrees either way. UP and DOWN turn about
 * the horizontal axis, and LEFT and RIGHT about the vertical axis. create only adds the duration.
 */
package com.syrivik.student.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Fragment切换的翻转动画：进入的页面从一侧翻入，退出的页面向另一侧翻出
 */
public class FlipAnimation extends Animation {

    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    private final int mDirection;
    private final boolean mEnter;
    private final Camera mCamera = new Camera();
    private float mWidth;
    private float mHeight;

    public static FlipAnimation create(int direction, boolean enter, long duration) {
        FlipAnimation animation = new FlipAnimation(direction, enter);
        animation.setDuration(duration);
        return animation;
    }

    public FlipAnimation(int direction, boolean enter) {
        mDirection = direction;
        mEnter = enter;
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // 前半程退出页翻到90度，后半程进入页从-90度翻回0度
        float degrees;
        if (mEnter) {
            // For example, at interpolatedTime 0.75 the entering view is at -90 + 180 × 0.25 = -45
            // degrees, and it reaches 0 at the end.
            degrees = interpolatedTime < 0.5f ? -90f : -90f + 180f * (interpolatedTime - 0.5f);
        } else {
            // For example, at 0.25 the leaving view is at 45 degrees; from 0.5 on it stays at 90.
            degrees = interpolatedTime < 0.5f ? 180f * interpolatedTime : 90f;
        }
        // Alpha is 0 whenever the angle is 90 degrees or more either way, so at exactly 0.5 both
        // views are hidden and neither is seen edge-on.
        t.setAlpha(Math.abs(degrees) >= 90f ? 0f : 1f);
        Matrix matrix = t.getMatrix();
        mCamera.save();
        switch (mDirection) {
            case UP:
                mCamera.rotateX(-degrees);
                break;
            case DOWN:
                mCamera.rotateX(degrees);
                break;
            case LEFT:
                mCamera.rotateY(degrees);
                break;
            default:
                mCamera.rotateY(-degrees);
                break;
        }
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // Moving the origin to the centre before the rotation and back after it makes the view
        // turn about its middle; for a 400 × 300 view that is the point (200, 150).
        matrix.preTranslate(-mWidth / 2, -mHeight / 2);
        matrix.postTranslate(mWidth / 2, mHeight / 2);
    }
}
