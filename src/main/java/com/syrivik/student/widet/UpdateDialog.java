/*
 * Shows a full-screen dialog with a title, a message and OK and cancel buttons; a click on either
 * button reports to the optional listener and then dismisses. The back key is swallowed by a key
 * listener, so the buttons are the way out. The views are looked up in onCreate, so the text and
 * visibility setters work only after the dialog has been created, for example after show().
 */
package com.syrivik.student.widet;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.syrivik.student.R;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    /**
     * 接口定义了dialog的事件的回调方法
     */
    public interface OnClickDialogListener {
        void onClickCancelBtn();

        void onClickOkBtn();
    }

    // 取消 确认按钮
    private Button cancelButton;
    private Button okButton;

    // 标题
    private TextView titleView;
    // 内容
    private TextView contentView;
    //下划线
    private View lineView;

    // 上下文对象
    private Context context;

    private OnClickDialogListener listener;

    /**
     * No listener is set here; the buttons then only dismiss.
     */
    public UpdateDialog(Context context, int theme) {
        super(context, theme);
    }

    public UpdateDialog(Context context, int resStyle, OnClickDialogListener listener) {
        super(context, resStyle);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        initViews();
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Setting both height and width to MATCH_PARENT makes the window fill the screen rather
        // than wrap the layout.
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        // Returning true consumes back key events with a repeat count of zero, so the back key
        // does not cancel the dialog; other keys get default handling.
        setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                return true;
            }
            return false;
        });
    }

    private void initViews() {
        lineView = findViewById(R.id.dialog_line_view);
        titleView = findViewById(R.id.dialog_common_title);
        contentView = findViewById(R.id.dialog_common_content_tv);
        okButton = findViewById(R.id.dialog_common_ok_btn);
        cancelButton = findViewById(R.id.dialog_common_cancel_btn);
    }

    @Override
    public void onClick(View view) {
        // The listener runs before dismiss, while the dialog is still showing.
        switch (view.getId()) {
            case R.id.dialog_common_ok_btn:
                // 确认
                if (listener != null) listener.onClickOkBtn();
                dismiss();
                break;
            case R.id.dialog_common_cancel_btn:
                // 取消
                if (listener != null) listener.onClickCancelBtn();
                dismiss();
                break;
        }
    }

    public void setDialogTitle(String content) {
        titleView.setText(content);
    }

    public void setContentText(String info) {
        contentView.setText(info);
    }

    public void setOkText(String text) {
        okButton.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    /**
     * 当只有单个按钮的时候调用，隐藏取消按钮
     */
    public void hideButtons() {
        // The divider view is hidden along with the cancel button.
        cancelButton.setVisibility(View.GONE);
        lineView.setVisibility(View.GONE);
    }
}
