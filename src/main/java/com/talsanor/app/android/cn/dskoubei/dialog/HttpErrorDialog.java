/*
 * Shown after a network error, it offers two choices: close, or open the system Wi-Fi settings.
 * onCreate binds both buttons to onClick and turns off closing by touching outside. The dialog
 * therefore goes away only through a button or the back key.
 */
package com.talsanor.app.android.cn.dskoubei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.talsanor.app.android.cn.dskoubei.R;

/**
 * <pre>
 *     desc   : 网络错误时使用的Dialog
 * </pre>
 */
public class HttpErrorDialog extends Dialog implements View.OnClickListener {
    Button negative;
    Button positive;
    public HttpErrorDialog(Context context) {
        //调用父类非默认构造函数
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_http_error);
        negative = (Button) findViewById(R.id.dialog_error_negative);
        positive = (Button) findViewById(R.id.dialog_error_positive);
        negative.setOnClickListener(this);
        positive.setOnClickListener(this);
        // Taps outside the window are ignored, so the user has to answer with a button or the back
        // key.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_error_negative:
                dismiss();
                break;
            // Opens the system Wi-Fi settings screen using the dialog's context, then closes the
            // dialog.
            case R.id.dialog_error_positive:
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                getContext().startActivity(intent);
                dismiss();
                break;
        }
    }

    /**
     * Runs the default back handling first, then calls dismiss as well.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
}
