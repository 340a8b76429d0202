/*
 * Shows the user's profile from the "user" SharedPreferences and lets the user edit it. Name and
 * signature edits go to MeDetailChangeActivity and come back through onActivityResult. Gender is
 * changed through ChangeGenderDialog, whose HTTP callback turns the JSON reply into a Message for
 * handler. On the main thread, handler closes the loading dialog and either saves the new gender
 * to the preferences and KouBei.USERGENDER or shows an error. Because finish sets hFlag, replies
 * that arrive after the screen closes are ignored.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.ChangeGenderDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.view.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：头像、昵称、性别、个性签名
 */
public class MeDetailActivity extends Activity implements View.OnClickListener {
    ImageView back;
    CircleImageView avatar;
    TextView name, gender, signature;
    View nameChange, genderChange, signatureChange;
    SharedPreferences sp;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    LoadingDialog loadingDialog;
    ChangeGenderDialog changeGenderDialog;
    MyApplication application;
    /**
     * Set once finish is called; handleMessage checks it first, so late HTTP replies touch no
     * dialogs or views of a closing activity.
     */
    boolean hFlag = false;
    //handler处理
    final int OK = 0;
    final int ERROR = 1;
    final int FAIL = 2;

    /**
     * The no-argument constructor runs while the activity is built on the main thread, so the
     * handler is bound to the main looper and messages sent from any thread are handled there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (hFlag)
                return;
            // The loading dialog is passed to ChangeGenderDialog; it is closed here for every
            // outcome, but only if it is still showing.
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            switch (msg.what) {
                case OK:
                    // 性别修改成功，保存并显示
                    boolean sex = (Boolean) msg.obj;
                    // setGender reads the preference, not the message, so the value is committed
                    // before it runs; commit writes synchronously.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("gender", sex);
                    editor.commit();
                    KouBei.USERGENDER = sex;
                    setGender();
                    break;
                case FAIL:
                    new ToastDialog(MeDetailActivity.this, R.style.Translucent_NoTitle, (String) msg.obj).show();
                    break;
                case ERROR:
                    new HttpErrorDialog(MeDetailActivity.this).show();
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
        // requestWindowFeature has to come before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_me_detail);
        // init creates the application's activity list on first use, so it must run before
        // addActivity.
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
        initView();
        setView();
    }

    @Override
    public void finish() {
        hFlag = true;
        super.finish();
    }

    private void initView() {
        // Mode 0 is MODE_PRIVATE; the same "user" file supplies the avatar, name, signature and
        // gender below.
        sp = getSharedPreferences("user", 0);
        back = (ImageView) findViewById(R.id.me_detail_back);
        avatar = (CircleImageView) findViewById(R.id.me_detail_avatar);
        name = (TextView) findViewById(R.id.me_detail_name);
        gender = (TextView) findViewById(R.id.me_detail_gender);
        signature = (TextView) findViewById(R.id.me_detail_personality_signature);
        nameChange = findViewById(R.id.me_detail_name_change);
        genderChange = findViewById(R.id.me_detail_gender_change);
        signatureChange = findViewById(R.id.me_detail_personality_signature_change);
        // The default avatar is shown while loading, for an empty URL and on failure, so an
        // unsaved "avatar" preference (read as "") still shows a picture.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default)
                .cacheInMemory(true)
                .cacheOnDisc(true).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // This one loading dialog is handed to ChangeGenderDialog so that handler can close it
        // whatever the reply.
        loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);
        changeGenderDialog = new ChangeGenderDialog(this, loadingDialog, new HttpComplete() {
            @Override
            public void clientOk(String result) {
                // A reply with status 1 must hold data.user.sex; for example
                // {"status":1,"data":{"user":{"sex":true}}} becomes OK with true and shows 男. A
                // missing key or a non-JSON body throws JSONException and is reported as ERROR,
                // the same as a network failure.
                try {
                    JSONObject object = new JSONObject(result);
                    Message message = new Message();
                    if (object.getInt("status") == 1) {
                        // 修改后的用户信息里带有性别
                        message.what = OK;
                        message.obj = object.getJSONObject("data").getJSONObject("user").getBoolean("sex");
                    } else {
                        message.what = FAIL;
                        message.obj = object.getString("message");
                    }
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
        });
    }

    private void setView() {
        back.setOnClickListener(this);
        nameChange.setOnClickListener(this);
        genderChange.setOnClickListener(this);
        signatureChange.setOnClickListener(this);
        // Fields are filled from stored preferences, not from the server; an empty string is used
        // when a key was never saved.
        imageLoader.displayImage(sp.getString("avatar", ""), avatar, options);
        name.setText(sp.getString("name", ""));
        signature.setText(sp.getString("signature", ""));
        setGender();
    }

    private void setGender() {
        // A missing gender defaults to false, so a user with no stored value is shown as 女.
        gender.setText(sp.getBoolean("gender", false) ? "男" : "女");
    }

    @Override
    public void onClick(View v) {
        // The intent is built for every click but used only by the name and signature cases. Each
        // passes startCode 0 or 1 with the current text as context, and the same number serves as
        // the request code that onActivityResult checks.
        Intent intent = new Intent(this, MeDetailChangeActivity.class);
        switch (v.getId()) {
            case R.id.me_detail_back:
                finish();
                break;
            case R.id.me_detail_name_change:
                intent.putExtra("startCode", 0);
                intent.putExtra("context", name.getText().toString());
                startActivityForResult(intent, 0);
                break;
            case R.id.me_detail_personality_signature_change:
                intent.putExtra("startCode", 1);
                intent.putExtra("context", signature.getText().toString());
                startActivityForResult(intent, 1);
                break;
            case R.id.me_detail_gender_change:
                changeGenderDialog.show();
                break;
        }
    }

    // 修改页面返回：flag为true时显示修改后的内容
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a returned intent with flag set to true changes the text; otherwise the current
        // value stays.
        if (data == null || !data.getBooleanExtra("flag", false))
            return;
        // Request code 0 is the name and any other code is the signature. Only the visible text
        // changes; nothing is written to the preferences here.
        if (requestCode == 0)
            name.setText(data.getStringExtra("context"));
        else
            signature.setText(data.getStringExtra("context"));
    }
}
