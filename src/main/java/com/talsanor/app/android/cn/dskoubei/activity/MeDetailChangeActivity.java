/*
 * Edits either the user's display name or personal signature, chosen by the "startCode" intent
 * extra (0 for name, anything else for signature), and posts the new value to the user update
 * endpoint. The starting text arrives in the "context" extra and is cut to MAX characters before
 * display, while the clear icon tracks whether the field is empty. A background
 * ConnectionPostThread callback turns the JSON reply into a Message. The main-thread handler then
 * shows a toast, and on status 1 saves the value to the "user" preferences and KouBei and closes
 * the screen a second later. goBack puts the success flag and the current text into the result
 * handed back to the caller.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back, clear and complete views, and as the TextWatcher of
 * the edit field.
 */
public class MeDetailChangeActivity extends Activity implements View.OnClickListener,TextWatcher{
    ImageView back,clean;
    TextView title,complete,kind;
    EditText context;
    /**
     * Copy of the startCode extra, defaulting to 0; it selects name versus signature for both the
     * request and the saved value, and is also the result code passed to setResult.
     */
    int resultCode;
    /**
     * Text as it was before the latest edit, captured in beforeTextChanged for use in
     * afterTextChanged.
     */
    CharSequence temp;
    /**
     * Upper bound, in counted characters, for the text shown on entry; getLengthOfString stops
     * counting once this is exceeded.
     */
    final  int MAX = 30;
    /**
     * flag turns true only after the server reports status 1 and is returned to the caller; hFlag
     * is set by finish so the handler ignores messages that arrive after the screen closes.
     */
    boolean flag = false,hFlag = false;
    //handler处理
    final  int OK = 0;
    final  int ERROR = 1;
    final  int FAIL = 2;
    final  int EXIT = 3;
    SharedPreferences sp;
    /**
     * Snapshots of the sent text taken in onClick; the handler stores username in both preferences
     * and KouBei, but signature only in KouBei, since the preference takes the field's current
     * text.
     */
    String username;
    String signature;
    LoadingDialog loadingDialog;
    MyApplication application;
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

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        // Every message is dropped once finish has run, so a reply that comes after the screen
        // closes touches no views and posts no EXIT.
        if(!hFlag) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Re-enables the complete button that onClick disabled, whatever the outcome.
            complete.setClickable(true);
            switch (msg.what) {
                case OK:
                    new ToastDialog(MeDetailChangeActivity.this, R.style.Translucent_NoTitle, (String) msg.obj).show();
                    // arg1 holds the server's status field; only status 1 counts as saved, and any
                    // other value just shows the server message.
                    if (msg.arg1 == 1) {
                        SharedPreferences.Editor editor = sp.edit();
                        if(resultCode == 0) {
                            editor.putString("name",username);
                            KouBei.USERNAME = username;
                        }else{
                            editor.putString("signature",context.getText().toString());
                            KouBei.USERSIGNATURE = signature;
                        }
                        editor.commit();
                        flag = true;
                        // Leaves the toast on screen for a second before EXIT sets the result and
                        // closes; if the user leaves first, hFlag makes the handler drop the EXIT.
                        handler.sendEmptyMessageDelayed(EXIT, 1000);
                    }
                    break;
                case FAIL:
                    new ToastDialog(MeDetailChangeActivity.this, R.style.Translucent_NoTitle, (String) msg.obj).show();
                    break;
                case ERROR:
                    new ToastDialog(MeDetailChangeActivity.this, R.style.Translucent_NoTitle, "请检查网络设置").show();
                    break;
                case EXIT:
                    // goBack must run before finish so the result carries flag true and the saved
                    // text.
                    goBack();
                    MeDetailChangeActivity.this.finish();
                    break;
            }
        }
        }
    };
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout is inflated with this theme.
        if (Build.VERSION.SDK_INT >= 19) {
            setTheme(R.style.Theme_Timetodo);
        }
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_me_detail_change);
        // initView must come first, because setView reads the views and the preferences that it
        // fills in.
        initView();
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
        setView();
    }

    @Override
    public void finish() {
        hFlag = true;
        super.finish();
    }

    private void setView(){
        Intent intent = this.getIntent();
        if(intent != null){
            // A missing extra defaults to 0, the name mode; values other than 0 and 1 leave the
            // title and label unchanged but are treated as signature everywhere else.
            resultCode = intent.getIntExtra("startCode",0);
            switch(resultCode){
                case 0:
                    title.setText(this.getString(R.string.change_name));
                    kind.setText(this.getString(R.string.name));
                    break;
                case 1:
                    title.setText(this.getString(R.string.change_personality_signature));
                    kind.setText(this.getString(R.string.personality_signature));
                    break;
            }
            context.setText(intent.getStringExtra("context"));
            String temp = intent.getStringExtra("context");
            // When the incoming text counts more than MAX, getLengthOfString has set outOfIndex to
            // the index where the count first passed MAX, so the substring keeps exactly MAX
            // characters; with MAX 30, a 40-character text stops at i 30 and 30 characters remain.
            if(getLengthOfString(temp) > MAX)
            {
                context.setText(temp.substring(0,outOfIndex));
            }
            back.setOnClickListener(this);
            clean.setOnClickListener(this);
            // Hides the clear icon when the starting text is empty; onTextChanged keeps it in step
            // after that.
            if(context.getText().length() == 0)
            {
                clean.setVisibility(View.INVISIBLE);
            }
            complete.setOnClickListener(this);
            // The watcher is added after the initial setText, so prefilling the field does not
            // trigger it.
            context.addTextChangedListener(this);
        }
    }


    private void initView(){
        // Mode 0 is Context.MODE_PRIVATE; the same "user" file supplies the token and receives the
        // saved name or signature.
        sp = this.getSharedPreferences("user",0);
        back = (ImageView) this.findViewById(R.id.me_detail_change_back);
        title = (TextView) this.findViewById(R.id.me_detail_change_title);
        complete = (TextView)this.findViewById(R.id.me_detail_change_complete);
        kind = (TextView) this.findViewById(R.id.me_detail_change_name);
        context = (EditText) this.findViewById(R.id.me_detail_change_result);
        clean = (ImageView) this.findViewById(R.id.me_detail_change_clean);
        loadingDialog = new LoadingDialog(this,R.style.Translucent_NoTitle,true);
    }

    @Override
    public void onBackPressed() {
        // Sets the result before super.onBackPressed finishes the activity.
        goBack();
        super.onBackPressed();
    }
    /**
     * Only prepares the result and leaves finishing to the caller; flag is false unless a save
     * succeeded.
     */
    private void goBack(){
        Intent intent = new Intent();
        intent.putExtra("flag",flag);
        intent.putExtra("context",context.getText().toString());
        this.setResult(resultCode,intent);
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.me_detail_change_back:
                goBack();
                this.finish();
                break;
            case R.id.me_detail_change_complete:
                // Blocks repeat taps until the handler receives any reply, which is also when the
                // loading dialog is dismissed.
                complete.setClickable(false);
                loadingDialog.show();
                List<NameValuePair> list = new ArrayList<>();
                // The token comes from preferences and is sent as an empty string when none is
                // stored.
                list.add(new BasicNameValuePair("token",sp.getString("token","")));
                if(resultCode == 0)
                {
                    list.add(new BasicNameValuePair("name",context.getText().toString()));
                    username = context.getText().toString();
                }else
                {
                    list.add(new BasicNameValuePair("signature",context.getText().toString()));
                    signature = context.getText().toString();
                }
                new ConnectionPostThread("https://www.reviews.example/api/user/update",list,true,
                        new HttpComplete() {
                            @Override
                            public void clientOk(String backJson) {
                                try {
                                    JSONObject object = new JSONObject(backJson);
                                    Message message = new Message();
                                    message.arg1 = object.getInt("status");
                                    message.what = OK;
                                    message.obj = object.getString("message");
                                    handler.sendMessage(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(ERROR);
                                }
                            }

                            @Override
                            public void clientError() {
                                // Both failure callbacks post ERROR, which shows the check-network
                                // toast and re-enables the complete button.
                                flag = false;
                                Log.i("devlog","error");
                                handler.sendEmptyMessage(ERROR);
                            }

                            @Override
                            public void clientFailed() {
                                flag = false;
                                Log.i("devlog","fail");
                                handler.sendEmptyMessage(ERROR);
                            }
                        }).start();
                break;
            case R.id.me_detail_change_clean:
                context.setText("");
                break;
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        temp = s;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the clear icon only while the field holds text.
        if(s.length() > 0)
            clean.setVisibility(View.VISIBLE);
        else
            clean.setVisibility(View.INVISIBLE);
    }
    /**
     * Index of the first character past MAX, written by getLengthOfString; it starts at MAX.
     */
    int outOfIndex = MAX;
    @Override
    public void afterTextChanged(Editable s) {
        if(getLengthOfString(temp.toString()) > MAX) {
        }
    }
    // Counts characters; records in outOfIndex where MAX is first exceeded
    private int getLengthOfString(String str)
    {
        String ss = "";
        int resultLen = 0;
        // Each character is taken as a one-character substring and adds one to the count whatever
        // its UTF-8 byte length, so the result is the character count capped at MAX plus one.
        for(int i = 0;i < str.length();i++)
        {
            ss = str.substring(i,i+1);
            try {
                if(ss.getBytes("utf-8").length == 3)
                {
                    resultLen++;
                }else
                    resultLen++;
                // Stops at the first index where the count passes MAX; with MAX 30, this happens
                // at i 30 with resultLen 31.
                if(resultLen > MAX)
                {
                    outOfIndex = i;
                    return resultLen;
                }
            } catch (UnsupportedEncodingException e) {
                // Java requires every platform to support UTF-8, so this catch is not expected to
                // run.
                e.printStackTrace();
            }
        }
        return resultLen;
    }
}
