/*
 * Shows a full-screen dialog with a title, a length-limited text field and two buttons, all
 * labelled from a JSON string given to the constructor. The constructor parses that string.
 * onCreate then inflates the layout, binds the views, routes both buttons to onClick and fills the
 * views from the parsed object. Pressing OK hands the typed text to the listener and cancel calls
 * its other method; either one dismisses the dialog.
 */
package com.syrivik.student.widet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syrivik.student.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用输入对话框
 */
public class CommonInputDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private OnClickDialogListener mDialogListener;
    /**
     * Parsed once in the constructor; setBoxContent reads the keys title, cancelText, okText,
     * maxLength and editHint from it.
     */
    private JSONObject params;
    @BindView(R.id.dialog_line_view)
    View lineView;
    @BindView(R.id.dialog_common_title)
    TextView mTitleTv;
    @BindView(R.id.dialog_common_content_edit)
    EditText mContentEdit;
    @BindView(R.id.dialog_common_ok_btn)
    Button mOkBtn;
    @BindView(R.id.dialog_common_cancel_btn)
    Button mCancelBtn;

    public CommonInputDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public CommonInputDialog(Context context, int themeResId, String params, OnClickDialogListener onClickDialogListener) {
        super(context, themeResId);
        this.mContext = context;
        this.mDialogListener = onClickDialogListener;
        try {
            // A string that is not a JSON object is only logged, and params keeps its null value.
            this.params = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input_common);
        // Binding has to follow setContentView because the views are looked up in the inflated
        // layout; the listener calls below would otherwise meet null fields.
        ButterKnife.bind(this);
        mOkBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes a back key event with a zero repeat count, so a single
                // press of back does not cancel the dialog.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        // With the key listener above, this leaves the buttons as the way to close the dialog.
        setCanceledOnTouchOutside(false);

        setBoxContent();
    }

    private void setBoxContent(){
        try {
            mTitleTv.setText(params.getString("title"));
            mCancelBtn.setText(params.getString("cancelText"));
            mOkBtn.setText(params.getString("okText"));
            // LengthFilter caps the text, e.g. a maxLength of 20 blocks input past the twentieth
            // character. A missing key or wrong type throws and skips the rest of the block, so a
            // missing maxLength also leaves the hint unset.
            mContentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(params.getInt("maxLength"))});
            mContentEdit.setHint(params.getString("editHint"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Runs after the catch, so the window is stretched to fill the screen in both directions
        // even when the JSON reads failed.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_common_ok_btn:
                String content = "";
                // The listener receives an empty string when the field is empty.
                if (!TextUtils.isEmpty(mContentEdit.getText())){
                    content = mContentEdit.getText().toString();
                }
                mDialogListener.onClickOkBtn(content);
                dismiss();
                break;
            case R.id.dialog_common_cancel_btn:
                mDialogListener.onClickCancelBtn();
                dismiss();
                break;
        }
    }

    /**
     * Callbacks to the dialog's creator; onClickOkBtn receives the field's text.
     */
    public interface OnClickDialogListener{
        void onClickOkBtn(String content);
        void onClickCancelBtn();
    }
}
