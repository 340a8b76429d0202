/*
 * Two-button message dialog configured with chained setters before it is shown. The message and
 * button texts are stored and only copied into the views in onCreate. Both buttons share onClick,
 * which runs the matching listener, if any, and then dismisses.
 */
package com.talsanor.app.android.cn.dskoubei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.R;

/**
 * <pre>
 *     desc   : 两个按钮的提示框，按钮文字和点击事件由调用方设置，点击任一按钮后关闭
 * </pre>
 */
public class CustomAlertDialog extends Dialog implements View.OnClickListener {
    TextView message;
    TextView positive;
    TextView negative;
    /**
     * Texts set after the dialog has been created are stored but not shown, because the views read
     * them only once, in onCreate.
     */
    String msg, pMsg, nMsg;
    OnClickListener pListener, nListener;

    public CustomAlertDialog(Context context) {
        super(context);
    }

    public CustomAlertDialog setMessage(String msg) {
        this.msg = msg;
        return this;
    }

    public CustomAlertDialog setPositive(String text, OnClickListener listener) {
        this.pMsg = text;
        this.pListener = listener;
        return this;
    }

    public CustomAlertDialog setNegative(String text, OnClickListener listener) {
        this.nMsg = text;
        this.nListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_me_message);
        message = (TextView) findViewById(R.id.message);
        message.setText(msg);
        positive = (TextView) findViewById(R.id.positive);
        positive.setText(pMsg);
        positive.setOnClickListener(this);
        negative = (TextView) findViewById(R.id.negative);
        negative.setText(nMsg);
        negative.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // 监听为null时只关闭
        OnClickListener listener = v.getId() == R.id.positive ? pListener : nListener;
        if (listener != null) {
            listener.onClick(v);
        }
        dismiss();
    }

    /**
     * Declared here so that OnClickListener inside this class means this type rather than the one
     * inherited from DialogInterface; it receives the clicked button view.
     */
    public interface OnClickListener {
        void onClick(View v);
    }
}
