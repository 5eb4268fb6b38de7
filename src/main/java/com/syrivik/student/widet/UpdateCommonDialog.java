/*
 * Shows a full-screen two-button dialog with a title and a message, whose texts the creator sets
 * through the setters. onCreate inflates the layout, binds the views and routes both buttons to
 * onClick, which reports the choice to the listener if one is set and then dismisses. The setters
 * write to the bound fields, so they work only after onCreate has run, e.g. after show().
 */
package com.syrivik.student.widet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syrivik.student.R;

/**
 * 通用对话框
 */
public class UpdateCommonDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private OnClickDialogListener mDialogListener;
    @BindView(R.id.dialog_line_view)
    View lineView;
    @BindView(R.id.dialog_common_title)
    TextView mTitleTv;
    @BindView(R.id.dialog_common_content_tv)
    TextView mContentTv;
    @BindView(R.id.dialog_common_ok_btn)
    Button mOkBtn;
    @BindView(R.id.dialog_common_cancel_btn)
    Button mCancelBtn;

    /**
     * This constructor leaves the listener unset; the buttons then only dismiss.
     */
    public UpdateCommonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public UpdateCommonDialog(Context context, int themeResId, OnClickDialogListener onClickDialogListener) {
        super(context, themeResId);
        this.mContext = context;
        this.mDialogListener = onClickDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        // Binding follows setContentView because the ids are looked up in the inflated layout.
        ButterKnife.bind(this);
        mOkBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);

        // Both dimensions match the parent, so the window covers the screen.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming back key events with a zero repeat count stops a single back press
                // from cancelling, so the buttons close the dialog.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_common_ok_btn:
                if (mDialogListener != null) mDialogListener.onClickOkBtn();
                dismiss();
                break;
            case R.id.dialog_common_cancel_btn:
                if (mDialogListener != null) mDialogListener.onClickCancelBtn();
                dismiss();
                break;
        }
    }

    public void setDialogTitle(String title){
        mTitleTv.setText(title);
    }

    public void setDialogContent(String content){
        mContentTv.setText(content);
    }

    public void setOkBtnText(String title){
        mOkBtn.setText(title);
    }

    public void setCancelBtnText(String title){
        mCancelBtn.setText(title);
    }

    /**
     * lineView is hidden along with the cancel button; GONE removes both from layout as well as
     * view.
     */
    public void hiddenCancelBtn() {
        mCancelBtn.setVisibility(View.GONE);
        lineView.setVisibility(View.GONE);
    }

    /**
     * Callbacks to the creator; neither passes any data.
     */
    public interface OnClickDialogListener{
        void onClickOkBtn();
        void onClickCancelBtn();
    }
}
