/*
 * Draws a centered text with LINE_COUNT bars mirrored on both sides, with bar heights taken from
 * levels. While recording, the frame runnable refills levels at random every FRAME_MS; stopRecord
 * resets them to a flat 0.1. startRecord, stopRecord and detaching each remove the pending frame,
 * so at most one frame chain is queued.
 */
package com.syrivik.student.widet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * 录音波形: a text in the middle (the countdown) with a row of bars on each side that move while
 * recording and lie flat otherwise.
 */
public class LineWaveVoiceView extends View {

    private static final int LINE_COUNT = 8;
    private static final long FRAME_MS = 100;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[LINE_COUNT];
    private final Random random = new Random();
    private String text = "";
    private boolean isRecording = false;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < LINE_COUNT; i++) {
                levels[i] = 0.2f + 0.8f * random.nextFloat();
            }
            invalidate();
            if (isRecording) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public LineWaveVoiceView(Context context) {
        this(context, null);
    }

    public LineWaveVoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.parseColor("#2F80ED"));
        linePaint.setStrokeWidth(3 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        resetLevels();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void startRecord() {
        isRecording = true;
        // Removing first keeps repeated starts from queuing two chains that would refresh at
        // double rate.
        removeCallbacks(frame);
        post(frame);
    }

    public void stopRecord() {
        isRecording = false;
        removeCallbacks(frame);
        resetLevels();
        invalidate();
    }

    private void resetLevels() {
        for (int i = 0; i < LINE_COUNT; i++) {
            levels[i] = 0.1f;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the chain so no frames are posted to a detached view; isRecording is left as it
        // is.
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The bars begin 16 dp beyond the text's edge. At density 2 with text 60 px wide, the
        // first pair sits 62 px from the center and each next pair 15 px further out (stroke 6 px
        // times 2.5).
        float textHalf = textPaint.measureText(text) / 2f + 16 * getResources().getDisplayMetrics().density;
        float gap = linePaint.getStrokeWidth() * 2.5f;
        // One stroke width is kept free so the round caps stay inside the view: height 100 with
        // stroke 6 gives bars reaching up to 44 px each way.
        float maxHalf = getHeight() / 2f - linePaint.getStrokeWidth();
        for (int i = 0; i < LINE_COUNT; i++) {
            float half = Math.max(1f, maxHalf * levels[i]);
            float offset = textHalf + i * gap;
            canvas.drawLine(centerX - offset, centerY - half, centerX - offset, centerY + half, linePaint);
            canvas.drawLine(centerX + offset, centerY - half, centerX + offset, centerY + half, linePaint);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Subtracting the mean of ascent and descent puts the middle of the glyphs on centerY.
        canvas.drawText(text, centerX, centerY - (fm.ascent + fm.descent) / 2f, textPaint);
    }
}
