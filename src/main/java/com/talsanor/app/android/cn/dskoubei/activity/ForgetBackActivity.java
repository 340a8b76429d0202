/*
 * Resets a forgotten password by phone: the user requests an SMS code, then submits it with a new
 * password typed twice. A send-code tap with an 11-character phone number containing no spaces
 * calls sendCode and starts a 60-second countdown on the button. The countdown is driven by
 * delayed CUNTDOWN messages to handler. The register button checks for empty fields and matching
 * passwords before calling resetPassword. Both requests run on ConnectionPostThread and report
 * back only through handler, which is silenced by hFlag once finish is called; a reset reply with
 * status 1 closes the screen after one second.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.tool.MD5;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetBackActivity extends Activity implements View.OnClickListener {
    ImageView back;
    EditText phone_number;
    EditText identifying_code;
    EditText password;
    EditText repeat;
    Button send_identifying_code;
    Button register;
    MyApplication application;
    /**
     * 是否已经结束
     */
    boolean hFlag = false;
    LoadingDialog loadingDialog;
    /**
     * Message codes for handler. The ERROR case shows whatever message the server returns,
     * including ones that report success.
     */
    final int CUNTDOWN = 0;
    final int SUCCESS = 1;
    final int EXIT = 2;
    /**
     * Seconds shown on the next countdown tick. It starts at 59 because the button already reads
     * 60 when the countdown begins, and it is reset to 59 when the countdown ends.
     */
    int currentTime = 59;
    final int ERROR = 3;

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
    public void finish() {
        // Set before finishing so pending countdown ticks and network replies are dropped; this
        // also stops the countdown, since only handler re-posts the tick.
        hFlag = true;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.setTheme(R.style.Theme_Timetodo);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_forget_back);
        // initView creates loadingDialog, which handler dismisses, before any request can be sent.
        initView();
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
        setView();
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.register_back);
        phone_number = (EditText) findViewById(R.id.register_phone);
        identifying_code = (EditText) findViewById(R.id.register_identifying_code);
        password = (EditText) findViewById(R.id.register_password);
        repeat = (EditText) findViewById(R.id.register_password_repeat);
        send_identifying_code = (Button) findViewById(R.id.register_send_identifying_code);
        register = (Button) findViewById(R.id.register_register);
        loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);
    }

    private void setView() {
        back.setOnClickListener(this);
        send_identifying_code.setOnClickListener(this);
        register.setOnClickListener(this);
        send_identifying_code.setText("获取验证码");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_back:
                finish();
                break;
            case R.id.register_send_identifying_code:
                String phone = phone_number.getText().toString();
                // Only the length of 11 and the absence of spaces are checked, not that every
                // character is a digit.
                if (phone.contains(" ") || phone.length() != 11) {
                    new ToastDialog(this, R.style.Translucent_NoTitle, "请正确输入手机号后再点击发送验证码").show();
                } else {
                    send_identifying_code.setText("(60)重新获取");
                    send_identifying_code.setBackgroundResource(R.drawable.bg_send_code_button_normal);
                    sendCode();
                    // The first tick comes after one second, and each later tick is posted by
                    // handler itself.
                    handler.sendEmptyMessageDelayed(CUNTDOWN, 1000);
                    // Stays unclickable until the countdown ends, so a second tap cannot start a
                    // second countdown chain.
                    send_identifying_code.setClickable(false);
                }
                break;
            case R.id.register_register:
                // Empty fields are checked before the repeat comparison. A mismatch clears both
                // password fields but keeps the phone number and code.
                if (phone_number.getText().toString().equals("") || identifying_code.getText().toString().equals("") || password.getText().toString().equals("")) {
                    new ToastDialog(this, R.style.Translucent_NoTitle, "手机号码、验证码或密码不能为空！").show();
                } else {
                    if (!repeat.getText().toString().equals(password.getText().toString())) {
                        new ToastDialog(this, R.style.Translucent_NoTitle, "两次输入密码不相同，请重新输入").show();
                        repeat.setText("");
                        password.setText("");
                    } else resetPassword();
                }
                break;
            case R.id.register_user_agreement:
                new ToastDialog(this, R.style.Translucent_NoTitle, "禁止随地大小便").show();
                break;
        }
    }

    /**
     * 处理网络返回值，倒计时，已经其他杂七杂八的
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!hFlag) {
                // Every message, including countdown ticks, dismisses the loading dialog if it is
                // showing.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                switch (msg.what) {
                    case CUNTDOWN:
                        // Example: the first tick shows 59 and sets currentTime to 58. The tick
                        // that finds 0 replaces the label with the re-get text, re-enables the
                        // button and resets to 59, so the button is blocked for about 60 seconds.
                        String currentTimeString = "(" + currentTime + ")重新获取";
                        send_identifying_code.setText(currentTimeString);
                        if (currentTime < 1) {
                            send_identifying_code.setText("重新获取");
                            send_identifying_code.setBackgroundResource(R.drawable.bg_login_button);
                            send_identifying_code.setClickable(true);
                            currentTime = 59;
                        } else {
                            currentTime--;
                            sendEmptyMessageDelayed(CUNTDOWN, 1000);
                        }
                        break;
                    case SUCCESS:
                        // Delays the exit by one second so the server message toast, posted just
                        // before, is seen first.
                        handler.sendEmptyMessageDelayed(EXIT, 1000);
                        break;
                    case EXIT:
                        finish();
                        break;
                    case ERROR:
                        // arg1 is set only by sendCode, and status 0 there sets currentTime to 0
                        // so the next tick ends the countdown early. Reset replies and network
                        // errors also leave arg1 at 0, so they end a running countdown too.
                        if (msg.arg1 == 0) {
                            currentTime = 0;
                        }
                        new ToastDialog(ForgetBackActivity.this, R.style.Translucent_NoTitle, (String) msg.obj).show();
                        break;
                }
            }
        }
    };

    /**
     * 发送验证码网络请求
     */
    private void sendCode() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile", phone_number.getText().toString()));
        params.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        params.add(new BasicNameValuePair("type", "1"));
        new ConnectionPostThread("https://www.reviews.example/api/common/sms_code", params, false, new HttpComplete() {
            @Override
            public void clientOk(String str) {
                Log.i("dev", str);
                try {
                    JSONObject j = new JSONObject(str);
                    Message msg = new Message();
                    msg.what = ERROR;
                    msg.arg1 = j.getInt("status");
                    msg.obj = j.getString("message");
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void clientError() {
                Log.i("dev", "error");
            }

            @Override
            public void clientFailed() {
                Log.i("dev", "fail");
            }
        }).start();
    }

    /**
     * 重置密码网络请求
     */
    private void resetPassword() {
        // Shows the loading dialog, then posts the phone number, the code and both passwords, each
        // passed through MD5.getMD5, with encode set to 1.
        loadingDialog.show();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile", phone_number.getText().toString()));
        params.add(new BasicNameValuePair("authCode", identifying_code.getText().toString()));
        params.add(new BasicNameValuePair("password", MD5.getMD5(password.getText().toString())));
        params.add(new BasicNameValuePair("passwordConfirmed", MD5.getMD5(repeat.getText().toString())));
        params.add(new BasicNameValuePair("encode", "1"));
        params.add(new BasicNameValuePair("token", ""));
        new ConnectionPostThread("https://www.reviews.example/api/user/reset_password", params, false, new HttpComplete() {
            @Override
            public void clientOk(String str) {
                try {
                    JSONObject j = new JSONObject(str);
                    Message msg = new Message();
                    // The server message is shown for any parsed reply. SUCCESS is posted after it
                    // only when status is 1, which leads to EXIT a second later.
                    msg.what = ERROR;
                    msg.obj = j.getString("message");
                    handler.sendMessage(msg);
                    if (j.getInt("status") == 1) {
                        handler.sendEmptyMessage(SUCCESS);
                    }
                } catch (JSONException e) {
                    Log.i("dev", "解析异常");
                    e.printStackTrace();
                }
            }

            @Override
            public void clientError() {
                Log.i("dev", "error");
                // obtainMessage sets obj to the text, so it appears as a toast through the ERROR
                // case.
                handler.sendMessage(handler.obtainMessage(ERROR, "请检查网络设置"));
            }

            @Override
            public void clientFailed() {
                Log.i("dev", "fail");
                handler.sendMessage(handler.obtainMessage(ERROR, "请检查网络设置"));
            }
        }).start();
    }
}
