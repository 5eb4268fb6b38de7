/*
 * Animates one face of a cube turn between two fragments. Each frame turns progress into a signed
 * value, rotates the view 90 degrees per unit of that value, and slides it by the same fraction of
 * its width or height. So a face at ±1 is fully turned away and moved out by one whole size. UP
 * and DOWN rotate about the horizontal axis; LEFT, RIGHT and any other value rotate about the
 * vertical axis. Sizes come from initialize.
 */
package com.syrivik.student.animator;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Fragment切换的立方体动画：两个页面像立方体的两面，绕相接的边转动，退出的页面移出，进入的页面移入
 */
public class CubeAnimation extends Animation {

    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    private final int mDirection;
    private final boolean mEnter;
    private final Camera mCamera = new Camera();
    private float mWidth;
    private float mHeight;

    public static CubeAnimation create(int direction, boolean enter, long duration) {
        CubeAnimation animation = new CubeAnimation(direction, enter);
        animation.setDuration(duration);
        return animation;
    }

    public CubeAnimation(int direction, boolean enter) {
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
        // 进入页从-1走到0，退出页从0走到1；向下、向右时方向相反
        float value = mEnter ? interpolatedTime - 1f : interpolatedTime;
        if (mDirection == DOWN || mDirection == RIGHT) {
            value = -value;
        }
        boolean vertical = mDirection == UP || mDirection == DOWN;
        // 绕两个页面相接的那条边转动
        float pivotX = vertical ? mWidth / 2 : (value > 0 ? mWidth : 0);
        float pivotY = vertical ? (value > 0 ? mHeight : 0) : mHeight / 2;
        // Example: LEFT, leaving view, width 400, at interpolatedTime 0.5 gives value 0.5, pivot
        // on the right edge (400), dx -200 and a -45 degree Y turn. The entering view at the same
        // moment has value -0.5, pivot 0, dx 200 and +45 degrees.
        float dx = vertical ? 0 : -value * mWidth;
        float dy = vertical ? -value * mHeight : 0;
        Matrix matrix = t.getMatrix();
        mCamera.save();
        if (vertical) {
            mCamera.rotateX(value * 90f);
        } else {
            mCamera.rotateY(-value * 90f);
        }
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX + dx, pivotY + dy);
    }
}
