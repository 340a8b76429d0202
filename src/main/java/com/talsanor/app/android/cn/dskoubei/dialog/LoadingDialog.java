/*
 * Shows the loading layout in a dialog with no title; the back key cancels it only when cancelable
 * is true, and a touch outside never does.
 */
package com.talsanor.app.android.cn.dskoubei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.talsanor.app.android.cn.dskoubei.R;

/**
 * 网络请求时显示的加载框
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme, boolean cancelable) {
        super(context, theme);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
    }
}
