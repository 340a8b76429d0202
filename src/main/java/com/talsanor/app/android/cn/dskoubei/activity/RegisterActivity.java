/*
 * Runs the phone-number registration screen: the user requests an SMS code, enters the code and
 * the password twice, ticks the agreement box and submits. sendCode and register each post form
 * pairs on a ConnectionPostThread and report back only by sending messages to handler, which does
 * all UI work on the thread that created the activity. The countdown is a CUNTDOWN message that
 * reschedules itself and shares currentTime with the SMS callback. hFlag, set in finish, makes
 * handler drop messages that arrive once the screen is closing. A successful registration stores
 * the returned user in SharedPreferences and KouBei, then moves to MeDetailActivity.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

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

/**
 * 注册界面
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

    // 操作类型，倒计时
    final int CUNTDOWN = 0;
    // 操作类型，注册成功
    final int SUCCESS = 1;
    // 操作类型，退出注册界面
    final int EXIT = 2;
    // 当前倒计时剩余时间
    int currentTime = 59;
    //操作类型，请求失败
    final int ERROR = 3;
    //应用
    MyApplication application;
    // 用于标识Handler是否已经被销毁
    boolean hFlag = false;
    // 是否返回首页
    boolean goMain;
    // 加载动画
    LoadingDialog loadingDialog;
    // 返回按钮
    ImageView back;
    // 用户协议
    TextView agreement;
    // 手机号码
    EditText phone_number;
    // 验证码
    EditText identifying_code;
    // 密码
    EditText password;
    // 重复密码
    EditText repeat;
    //发送验证码
    Button send_identifying_code;
    // 注册
    Button register;
    // 阅读用户协议
    CheckBox agree;
    // 倒记时Handler
    Handler handler = new Handler() {

        // Each message that gets past hFlag first closes the loading dialog if it is showing, so
        // whatever result the register button's request sends back also ends the spinner.
        @Override
        public void handleMessage(Message msg) {
            if (!hFlag) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                switch (msg.what) {
                    case CUNTDOWN:
                        // Shows the value before it is decremented: the click sets "(60)" and the
                        // first tick, a second later, shows 59, so the label counts from 59 down
                        // to 1.
                        String time = "(" + currentTime + ")重新获取";
                        send_identifying_code.setText(time);
                        // When currentTime reaches 0, the "(0)" text just set is replaced at once,
                        // the button is enabled again and currentTime goes back to 59 for the next
                        // request. The ticks showing 59 to 1 plus this last one take about 60
                        // seconds. The SMS refusal path sets currentTime to 0 so that the very
                        // next tick lands here.
                        if (currentTime < 1) {
                            send_identifying_code.setText("重新获取");
                            send_identifying_code.setBackgroundResource(R.drawable.bg_login_button);
                            send_identifying_code.setClickable(true);
                            currentTime = 59;/**重置倒计时时间**/
                        } else {
                            currentTime--;
                            // The countdown continues only because this branch reposts the
                            // message; once the reset branch runs, or hFlag is set, no further
                            // tick is scheduled.
                            sendEmptyMessageDelayed(CUNTDOWN, 1000);
                        }
                        break;
                    case SUCCESS:
                        new ToastDialog(RegisterActivity.this, R.style.Translucent_NoTitle, "注册成功，欢迎来到直销口碑！")
                                .show();
                        // The one-second delay lets the toast be seen before EXIT leaves the
                        // screen.
                        sendEmptyMessageDelayed(EXIT, 1000);
                        // KouBei.USERID was assigned in register's callback before SUCCESS was
                        // sent, so the alias is the new user's id; the tag set passed is null.
                        JPushInterface.setAliasAndTags(RegisterActivity.this, KouBei.USERID, null, null);
                        break;
                    case EXIT:
                        // Opens MeDetailActivity and then finishes this screen, which sets hFlag
                        // so later messages are dropped.
                        Intent intent = new Intent(RegisterActivity.this, MeDetailActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case ERROR:
                        // ERROR messages carry the text to show in obj: either the server's
                        // message or a fixed network hint.
                        String obj = (String) msg.obj;
                        new ToastDialog(RegisterActivity.this, R.style.Translucent_NoTitle, obj).show();
                        break;
                }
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
        // The theme is applied before setContentView so it takes effect, and only on KitKat and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTheme(R.style.Theme_Timetodo);
        }

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_register);
        Intent intent = getIntent();
        if(intent != null) {
            // Defaults to false when the starting intent has no goMain extra.
            goMain = intent.getBooleanExtra("goMain", false);
        }
        // initView must run before setView, because setView attaches listeners to the views that
        // initView looks up.
        initView();
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
        setView();
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.register_back);
        agreement = (TextView) findViewById(R.id.register_user_agreement);
        phone_number = (EditText) findViewById(R.id.register_phone);
        identifying_code = (EditText) findViewById(R.id.register_identifying_code);
        password = (EditText) findViewById(R.id.register_password);
        repeat = (EditText) findViewById(R.id.register_password_repeat);
        send_identifying_code = (Button) findViewById(R.id.register_send_identifying_code);
        register = (Button) findViewById(R.id.register_register);
        agree = (CheckBox) findViewById(R.id.register_isread);
        // Created once and reused for every register request; handler dismisses it when a result
        // arrives.
        loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);
    }

    private void setView() {
        back.setOnClickListener(this);
        agreement.setOnClickListener(this);
        send_identifying_code.setOnClickListener(this);
        register.setOnClickListener(this);
        send_identifying_code.setText("获取验证码");
    }

    /**
     * handler销毁
     */
    @Override
    public void finish() {
        // Set before super.finish so that a message already queued, such as a pending CUNTDOWN
        // tick or a late network result, is ignored by handler instead of updating a closing
        // screen.
        hFlag = true;
        super.finish();
    }

    private void goBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key and the on-screen back button both go through goBack, so both end in finish
        // and set hFlag.
        goBack();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register_back:
                goBack();
                break;
            case R.id.register_register:
                // Checks run in order: empty fields, then matching passwords, then the agreement
                // box. Only when all three pass is the loading dialog shown and the request sent.
                // Only the exact empty string is rejected, so a field holding only spaces passes.
                if (phone_number.getText().toString().equals("")
                        || identifying_code.getText().toString().equals("")
                        || password.getText().toString().equals("")) {// 验证手机、验证码和密码
                    new ToastDialog(this, R.style.Translucent_NoTitle, "手机号码、验证码或密码不能为空！").show();
                } else {
                    if (!repeat.getText().toString().equals(password.getText().toString())) {// 验证密码是否一致
                        new ToastDialog(this, R.style.Translucent_NoTitle, "两次输入密码不相同，请重新输入").show();
                        // On a mismatch both password fields are cleared so the user types them
                        // again together.
                        repeat.setText("");
                        password.setText("");
                    } else {
                        if (!agree.isChecked()) {
                            new ToastDialog(this, R.style.Translucent_NoTitle, "请先阅读用户协议并同意").show();
                        } else {
                            // Shown before register starts its thread; handler closes it when the
                            // result message arrives.
                            loadingDialog.show();
                            register();
                        }
                    }
                }
                break;
            case R.id.register_send_identifying_code:
                // 验证手机
                String pNum = phone_number.getText().toString();
                // Only the length and the absence of spaces are checked: a 10- or 12-character
                // entry is rejected, but any 11 characters without a space pass.
                if (pNum.contains(" ") || pNum.length() != 11) {
                    new ToastDialog(this, R.style.Translucent_NoTitle, "请正确输入手机号后再点击发送验证码").show();
                } else {
                    // The button is made unclickable after the request thread starts and the first
                    // tick is queued, so repeated taps cannot start a second countdown chain until
                    // the reset branch enables it again.
                    send_identifying_code.setText("(60)重新获取");
                    send_identifying_code.setBackgroundResource(R.drawable.bg_send_code_button_normal);
                    sendCode();
                    handler.sendEmptyMessageDelayed(CUNTDOWN,1000);
                    send_identifying_code.setClickable(false);
                }
                break;
            case R.id.register_user_agreement:
                Intent intent = new Intent(this, WebViewActivity.class);
                // WebViewActivity receives a title under "function" and the page address under
                // "url".
                intent.putExtra("function","用户协议");
                intent.putExtra("url","https://www.app-portal.example/h5/agreement");
                startActivity(intent);
                break;
        }
    }

    /**
     * 发送验证码
     */
    private void sendCode() {
        // Posts the typed mobile number with an empty token and type "0"; the result reaches the
        // UI only when the server answers with status 0.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("mobile", phone_number.getText().toString()));
        pairs.add(new BasicNameValuePair("token",""));
        pairs.add(new BasicNameValuePair("type","0"));
        ConnectionPostThread thread = new ConnectionPostThread("https://www.app-portal.example/api/common/sms_code",
                pairs, false, new HttpComplete() {
            @Override
            public void clientOk(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Status 0 means the server refused to send the code. currentTime is set to 0
                    // so the next countdown tick enables the button again, and the server's
                    // message is shown. Any other status leaves the countdown running.
                    if(object.getInt("status") == 0) {
                        currentTime = 0;
                        Message msg = new Message();
                        msg.what = ERROR;
                        msg.obj = object.getString("message");
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON is only printed, and the countdown keeps
                    // running.
                    e.printStackTrace();
                }
            }

            @Override
            public void clientError() {
                // Network problems here are only logged, so the button stays disabled until the
                // countdown ends on its own.
                Log.i("devtag", "error");
            }

            @Override
            public void clientFailed() {
                Log.i("devtag", "fail");
            }
        });
        thread.start();
    }

    /**
     * 注册
     */
    private void register() {
        // The password is passed through MD5.getMD5 before it is posted, so the typed text itself
        // is not sent.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("mobile", phone_number.getText().toString()));
        pairs.add(new BasicNameValuePair("authCode", identifying_code.getText().toString()));
        pairs.add(new BasicNameValuePair("password", MD5.getMD5(password.getText().toString())));
        pairs.add(new BasicNameValuePair("token",""));
        ConnectionPostThread thread = new ConnectionPostThread("https://www.app-portal.example/api/user/register",
                pairs, false, new HttpComplete() {
            @Override
            public void clientOk(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Status 0 is a refusal and its message is shown; any other status is treated
                    // as success and must carry data.user.
                    if(object.getInt("status") == 0) {
                        Message msg = new Message();
                        msg.what = ERROR;
                        msg.obj = object.getString("message");
                        handler.sendMessage(msg);
                    } else {
                        JSONObject data = object.getJSONObject("data");
                        JSONObject user = data.getJSONObject("user");
                        // Each field goes both to the private "user" preferences and to the
                        // matching KouBei static, so the running process and later launches see
                        // the same user. "username" is saved as "name", and the boolean "sex" is
                        // saved as "gender".
                        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("avatar", user.getString("avatar"));
                        KouBei.USERAVATAR = user.getString("avatar");
                        editor.putString("name", user.getString("username"));
                        KouBei.USERNAME = user.getString("username");
                        editor.putString("score", user.getString("score"));
                        KouBei.USERSCORE = user.getString("score");
                        editor.putString("signature", user.getString("signature"));
                        KouBei.USERSIGNATURE = user.getString("signature");
                        editor.putString("token", user.getString("token"));
                        KouBei.USERTOKEN = user.getString("token");
                        editor.putString("userId", user.getString("userId"));
                        KouBei.USERID = user.getString("userId");
                        editor.putBoolean("gender", user.getBoolean("sex"));
                        KouBei.USERGENDER = user.getBoolean("sex");
                        // commit writes synchronously, and SUCCESS is sent only after it, so the
                        // alias call in handler sees the stored userId.
                        editor.commit();
                        handler.sendEmptyMessage(SUCCESS);
                    }
                } catch (JSONException e) {
                    // A missing field throws before commit, so nothing is saved and SUCCESS is not
                    // sent.
                    e.printStackTrace();
                }
            }

            @Override
            public void clientError() {
                Log.i("devtag", "error");
                // Both failure callbacks send ERROR with a network hint, which also closes the
                // loading dialog shown on submit.
                handler.sendMessage(handler.obtainMessage(ERROR, "请检查网络设置"));
            }

            @Override
            public void clientFailed() {
                Log.i("devtag", "fail");
                handler.sendMessage(handler.obtainMessage(ERROR, "请检查网络设置"));
            }
        });
        thread.start();
    }
}
