/*
 * A two-button confirmation dialog whose message and button labels can be set, and whose result
 * goes to an OnMyClick listener. The constructor falls back to a built-in logout prompt when the
 * message is null. onCreate calls init, which copies the label fields into the buttons, so setpMsg
 * and setnMsg have to be called before the dialog is first shown. onClick calls the listener's
 * matching method and then closes the dialog.
 */
package com.talsanor.app.android.cn.dskoubei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.R;

/**
 * <pre>
 *     desc   : 退出登录确认Dialog
 * </pre>
 */
public class OutLoginDialog extends Dialog implements View.OnClickListener {
    TextView message;
    TextView positive;
    TextView negative;
    String msg;
    /**
     * Optional listener; when it is null, either button only closes the dialog.
     */
    OnMyClick onMyClick;

    public void setOnMyClick(OnMyClick onMyClick) {
        this.onMyClick = onMyClick;
    }

    /**
     * Default button labels. init reads them only once, during onCreate.
     */
    String pMsg="确定";
    String nMsg="取消";
    public OutLoginDialog(Context context,String msg) {
        //调用父类非默认构造函数
        super(context);
        if (msg==null){
            this.msg="退出后您需要再次登录才能查看口碑币等账户信息，是否退出？";
        }else {
            this.msg=msg;
        }
    }

    /**
     * Changes the confirm label. Dialog runs onCreate only on its first show, so a call made after
     * that does not change the visible button.
     */
    public void setpMsg(String pMsg) {
        this.pMsg = pMsg;
    }

    public void setnMsg(String nMsg) {
        this.nMsg = nMsg;
    }



    public OutLoginDialog(Context context, int theme) {
        super(context, theme);
    }

    protected OutLoginDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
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

    public void init() {
        message= (TextView) findViewById(R.id.message);
        positive = (TextView) findViewById(R.id.positive);
        positive.setText(pMsg);
        positive.setOnClickListener(this);
        negative= (TextView) findViewById(R.id.negative);
        negative.setText(nMsg);
        negative.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive:
                // The listener runs before dismiss, while the dialog is still showing.
                if (onMyClick!=null){
                    onMyClick.positive();
                }
                break;
            case R.id.negative:
                if (onMyClick!=null){
                    onMyClick.negative();
                }
                break;
        }
        dismiss();
    }

    /**
     * Callback with one method for each button, called from onClick.
     */
    public interface OnMyClick{
        void positive();
        void negative();
    }
}
