/*
 * Turns a press and release into start and stop calls on IRecordAudioListener; isRecording makes
 * sure each start gets at most one stop.
 */
package com.syrivik.student.widet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 按住录音按钮: pressing starts a recording, lifting the finger (or invokeStop at the time limit)
 * ends it; the listener hears both.
 */
public class RecordAudioView extends AppCompatTextView {

    private IRecordAudioListener recordAudioListener;
    private boolean isRecording = false;

    public RecordAudioView(Context context) {
        super(context);
    }

    public RecordAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordAudioListener(IRecordAudioListener listener) {
        this.recordAudioListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // isRecording is set even without a listener, so a listener set during the press
                // still hears the stop.
                isRecording = true;
                setPressed(true);
                if (recordAudioListener != null) {
                    recordAudioListener.startRecordAudio();
                }
                // Consuming the DOWN is what makes the view receive the matching UP or CANCEL.
                return true;
            case MotionEvent.ACTION_UP:
            // CANCEL, as when a parent takes over the gesture, ends the recording just like
            // lifting the finger.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                invokeStop();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Ends the running recording (once) as if the finger had been lifted.
     */
    public void invokeStop() {
        // A second call does nothing, for example when the finger lifts after the time limit has
        // already stopped the recording.
        if (isRecording) {
            isRecording = false;
            if (recordAudioListener != null) {
                recordAudioListener.stopRecordAudio();
            }
        }
    }

    public interface IRecordAudioListener {
        void startRecordAudio();

        void stopRecordAudio();
    }
}
