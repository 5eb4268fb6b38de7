package com.syrivik.student.widet;

import android.content.Context;

/**
 * 通用对话框 under the name its callers and CommonDialog_ViewBinding use: the same dialog as
 * UpdateCommonDialog (whose onCreate binds it through CommonDialog_ViewBinding).
 */
public class CommonDialog extends UpdateCommonDialog {

    public CommonDialog(Context context, int themeResId, OnClickDialogListener onClickDialogListener) {
        super(context, themeResId, onClickDialogListener);
    }
}
