/*
 * Asks the user to confirm an operation, showing a message with fixed confirm and cancel labels.
 * The message comes from the constructor, which falls back to a built-in prompt when given null;
 * onCreate shows it once the views are bound. Confirming stores a flag in the "settings"
 * preferences and cancelling writes nothing. Either button then closes the dialog.
 */
package com.talsanor.app.android.cn.dskoubei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.R;

/**
 * <pre>
 *     desc   : 操作确认Dialog
 * </pre>
 */
public class MessageTowDialog extends Dialog implements View.OnClickListener {
    TextView message;
    TextView positive;
    TextView negative;
    String msg;

    public MessageTowDialog(Context context,String msg) {
        //调用父类非默认构造函数
        super(context);
        // A null message is swapped for the built-in default prompt, so the first constructor
        // never leaves msg null.
        if (msg==null){
            this.msg="该操作将消耗你一部分口碑币，是否确认？";
        }else {
            this.msg=msg;
        }
    }

    public MessageTowDialog(Context context, int theme) {
        super(context, theme);
    }

    protected MessageTowDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_me_message);
        init();
        message.setText(msg);
    }

    /**
     * Must run after setContentView, because findViewById only searches the inflated layout. The
     * button labels are fixed here and cannot be changed from outside.
     */
    public void init() {
        message= (TextView) findViewById(R.id.message);
        positive = (TextView) findViewById(R.id.positive);
        positive.setText("确定");
        positive.setOnClickListener(this);
        negative= (TextView) findViewById(R.id.negative);
        negative.setText("取消");
        negative.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive:
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("settings", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Confirming stores showOperation as false in the "settings" file. commit writes
                // to storage synchronously before the dialog closes.
                editor.putBoolean("showOperation", false);
                editor.commit();
                break;
            case R.id.negative:
                break;
        }
        // Every click closes the dialog, whichever branch it went through.
        dismiss();
    }
}
