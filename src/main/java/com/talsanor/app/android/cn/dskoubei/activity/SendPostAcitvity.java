/*
 * Lets the user write a new post for the forum whose companyId came in the launching intent. send
 * checks that the title and content are not empty, disables the complete button, shows the loading
 * dialog and starts a ConnectionPostThread whose callback turns the JSON reply into a Message for
 * handler. On the main thread, handler closes the dialog, re-enables the button and then opens
 * LoginActivity, shows the server's message, or on success waits one second and finishes. hFlag,
 * set in finish, makes late messages do nothing.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.tool.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发帖：在公司的贴吧（companyId为-1时是直销杂谈）发表新帖子
 */
public class SendPostAcitvity extends Activity implements View.OnClickListener {
    ImageView back;
    TextView complete;
    EditText title, content;
    String companyId;
    LoadingDialog loadingDialog;
    MyApplication application;
    /**
     * Set by finish; afterwards handleMessage returns at once, which also stops the delayed EXIT
     * from calling finish a second time.
     */
    boolean hFlag = false;
    //handler处理
    final int OK = 0;
    /**
     * OK carries the server status in arg1 and its message in obj; ERROR has no payload; EXIT is
     * sent only by handler itself, delayed after a successful post.
     */
    final int ERROR = 1;
    final int EXIT = 2;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (hFlag)
                return;
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // The button is re-enabled for every message so that a failed or rejected post can be
            // retried; after a success it is disabled again below, so the post cannot be sent
            // twice during the one-second wait.
            complete.setClickable(true);
            switch (msg.what) {
                case OK:
                    // -1为未登录，1为成功，其他为提示信息
                    if (msg.arg1 == -1) {
                        startActivity(new Intent(SendPostAcitvity.this, LoginActivity.class));
                    } else {
                        // For example, status 0 shows the server's text and keeps the form open
                        // for editing, while status 1 shows it and then closes the screen.
                        new ToastDialog(SendPostAcitvity.this, R.style.Translucent_NoTitle, (String) msg.obj).show();
                        if (msg.arg1 == 1) {
                            complete.setClickable(false);
                            // EXIT arrives 1000 ms later, so the message can be seen before the
                            // screen closes.
                            sendEmptyMessageDelayed(EXIT, 1000);
                        }
                    }
                    break;
                case ERROR:
                    new HttpErrorDialog(SendPostAcitvity.this).show();
                    break;
                case EXIT:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Bugtags.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 19) {
            setTheme(R.style.Theme_Timetodo);
        }
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_send_post);
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
        Intent intent = getIntent();
        if (intent != null) {
            // companyId is read only here; send uses it as objectId.
            companyId = intent.getStringExtra("companyId");
        }
        back = (ImageView) findViewById(R.id.send_post_back);
        complete = (TextView) findViewById(R.id.send_post_complete);
        title = (EditText) findViewById(R.id.send_post_title);
        content = (EditText) findViewById(R.id.send_post_context);
        loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);
        back.setOnClickListener(this);
        complete.setOnClickListener(this);
    }

    @Override
    public void finish() {
        hFlag = true;
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_post_back:
                finish();
                break;
            case R.id.send_post_complete:
                send();
                break;
        }
    }

    /** 发送 */
    private void send() {
        // Title is checked before content, so only the first missing field is reported; the text
        // is sent exactly as typed, without trimming.
        if (Util.isEmpty(title.getText().toString())) {
            new ToastDialog(this, R.style.Translucent_NoTitle, "请输入帖子的标题").show();
        } else if (Util.isEmpty(content.getText().toString())) {
            new ToastDialog(this, R.style.Translucent_NoTitle, "请输入帖子的内容").show();
        } else {
            loadingDialog.show();
            // Disabled before the request starts so a second tap cannot start a second request;
            // handler turns it back on.
            complete.setClickable(false);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("objectId", companyId));
            // objectType is always 1 here, sent alongside the forum's companyId as objectId and
            // the user's token from KouBei.USERTOKEN.
            list.add(new BasicNameValuePair("objectType", "1"));
            list.add(new BasicNameValuePair("title", title.getText().toString()));
            list.add(new BasicNameValuePair("content", content.getText().toString()));
            list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
            // The callback only posts messages to handler, which does all of the UI work on the
            // main thread.
            new ConnectionPostThread("https://www.review-site.example/api/comment/topic_save", list, false, new HttpComplete() {
                @Override
                public void clientOk(String result) {
                    try {
                        // A reply needs an integer status and a string message; a missing key or a
                        // non-JSON body becomes ERROR. For example, status -1 makes handler open
                        // LoginActivity instead of showing the message.
                        JSONObject object = new JSONObject(result);
                        Message message = new Message();
                        message.what = OK;
                        message.arg1 = object.getInt("status");
                        message.obj = object.getString("message");
                        handler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(ERROR);
                    }
                }

                @Override
                public void clientFailed() {
                    handler.sendEmptyMessage(ERROR);
                }

                @Override
                public void clientError() {
                    handler.sendEmptyMessage(ERROR);
                }
            }).start();
        }
    }
}
