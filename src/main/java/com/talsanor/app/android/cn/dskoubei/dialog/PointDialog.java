/*
 * Shows a short message about a change in coins and closes itself about one second after each
 * start. setMessage stores the text and updates the view if it already exists. onCreate and
 * onStart both apply the stored text, so it appears whether it was set before or after the view
 * was created. onStart queues a delayed message to the handler, which closes the dialog only if it
 * is still showing.
 */
package com.talsanor.app.android.cn.dskoubei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.R;

/**
 * <pre>
 *     desc   : 口碑币变化时使用的Dialog
 * </pre>
 */
public class PointDialog extends Dialog {

    TextView content;

    public PointDialog(Context context) {
        //调用父类非默认构造函数
        super(context);
    }

    public PointDialog(Context context, int theme) {
        super(context, theme);
    }

    protected PointDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_point);
        // The text view exists only from this point on; a setMessage call made earlier only stored
        // the text, and it is applied on the next line.
        content = (TextView) findViewById(R.id.dialog_message);
        content.setText(message);
        getWindow().setWindowAnimations(R.style.dialogWindowAnim);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 显示一秒后自动关闭
        handler.sendEmptyMessageDelayed(0,1000);
        // Applies the stored text again at each start.
        if (content != null) {
            content.setText(message);
        }
    }

    String message;

    public void setMessage(String message) {
        this.message = message;
        if (content != null) {
            content.setText(message);
        }
    }

    /**
     * A Handler built without a Looper binds to the current thread's looper. The dialog must
     * therefore be created on a thread that has one, normally the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the dialog was already closed does nothing. Each start
            // queues its own message, so a show at 0 ms, a close, and a reshow at 600 ms gets
            // closed at 1000 ms, only 400 ms after the reshow.
            if (PointDialog.this.isShowing()) {
                dismiss();
            }
        }
    };
}
