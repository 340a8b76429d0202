/*
 * Shows one message in a dialog with no title and a single confirm button. The message given to
 * the constructor is set in onCreate, the negative button is hidden, and a click on the confirm
 * button dismisses the dialog.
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
 *     desc   : 显示网页发来的消息，点击确定关闭
 * </pre>
 */
public class MessageDialog extends Dialog implements View.OnClickListener {
    TextView message;
    TextView positive;
    String msg;

    public MessageDialog(Context context, String msg) {
        super(context);
        this.msg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_me_message);
        message = (TextView) findViewById(R.id.message);
        message.setText(msg);
        positive = (TextView) findViewById(R.id.positive);
        positive.setText("确定");
        positive.setOnClickListener(this);
        // 只有一个按钮
        findViewById(R.id.negative).setVisibility(View.GONE);
    }

    /**
     * Only the positive button has this listener, so v is always that button and is not checked.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }
}
