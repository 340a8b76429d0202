/*
 * Shows the current user's invitation rewards: a header with the total coins earned and two share
 * buttons, above a list of invited friends and the coins each one brought. onCreate builds the
 * header and adapter, then getFriendList sends the user token on a ConnectionPostThread. Its
 * callback forwards the server's "status" as the message code, together with either the parsed
 * invitation list or the server's message text, and the handler applies it on the main thread.
 * countScore is written by the callback thread before the message is sent and is read later by the
 * handler. The share buttons call showOnekeyshare, which shares an invite link built from the
 * current user id.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @Description：邀请有奖 界面
 */
public class InvitationAwardActivity extends Activity implements View.OnClickListener{
    ImageView back;
    ListView listView;
    View weixin;
    View tencent;
    MyApplication application;
    TextView got;
    /**
     * Total reward coins as text from the server. It starts as "0" and is replaced in clientOk
     * just before a status-1 message is sent.
     */
    String countScore = "0";
    /**
     * Set in finish. While it is true the handler drops every message, so a late response cannot
     * update views after the activity is closing.
     */
    boolean hFlag = false;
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
    public boolean dispatchTouchEvent(MotionEvent event) {
        Bugtags.onDispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            setTheme(R.style.Theme_Timetodo);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_invitation_award);
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
        back = (ImageView)findViewById(R.id.invitation_award_back);
        listView = (ListView)findViewById(R.id.invitation_award_listView);
        // The header holds both share buttons and the total-reward text. It is added to the list
        // before setAdapter, as ListView requires for header views on older platform versions.
        head = View.inflate(this,R.layout.activity_invitation_listhead,null);
        weixin = head.findViewById(R.id.invitation_weixin);
        tencent = head.findViewById(R.id.invitation_tencent);
        got = (TextView) head.findViewById(R.id.invitation_award_got);
        // invitationList is still null at this point. The adapter reports zero rows until the
        // handler supplies the loaded list.
        invitationAdapter = new InvitationAdapter(invitationList);
        listView.addHeaderView(head);
        listView.setAdapter(invitationAdapter);
        back.setOnClickListener(this);
        weixin.setOnClickListener(this);
        tencent.setOnClickListener(this);
        // ShareSDK is initialised here so that showOnekeyshare can be used from the buttons.
        ShareSDK.initSDK(this);
        loadingDialog = new LoadingDialog(this,R.style.Translucent_NoTitle,true);
        getFriendList();
    }
    @Override
    public void finish() {
        hFlag = true;
        super.finish();
    }
    List<Map<String,String>> invitationList;
    InvitationAdapter invitationAdapter;
    View head;
    private void getFriendList(){
        if(invitationList ==null){
            invitationList = new ArrayList<>();
        }
        // The dialog is shown only if it is not already up. The first handler message dismisses
        // it.
        if(!loadingDialog.isShowing()){
            loadingDialog.show();
        }
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        ConnectionPostThread th = new ConnectionPostThread("https://www.appservice.example/api/common/my_invitation", list, false, new HttpComplete() {
            @Override
            public void clientOk(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Message msg = new Message();
                    // The server status doubles as the message code. Status 1 carries the parsed
                    // list, status 0 carries the server's message text, and any other value
                    // matches no case and only dismisses the dialog.
                    msg.what = jsonObject.getInt("status");
                    if(jsonObject.getInt("status")==1){
                        countScore = jsonObject.getJSONObject("data").getString("countScore");
                        msg.obj = jsonList(jsonObject.getJSONObject("data").getJSONArray("invitationList"));
                    }else {
                        msg.obj = jsonObject.getString("message");
                    }
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void clientError() {
                handler.sendEmptyMessage(ERROR);
            }

            @Override
            public void clientFailed() {
                handler.sendEmptyMessage(ERROR);
            }
        });
        th.start();
    }
    /**
     * Converts each invitation to a string map. An entry with a missing key is skipped, while the
     * remaining entries are still returned.
     */
    private List<Map<String,String>> jsonList(JSONArray array){
        List<Map<String,String>> list = new ArrayList<>();
        for(int i=0;i<array.length();i++){
            try {
                Map<String,String> map = new HashMap<>();
                JSONObject object = array.getJSONObject(i);
                map.put("friendMobile",object.getString("friendMobile"));
                map.put("invitationTime",object.getString("invitationTime"));
                map.put("status",object.getString("status"));
                map.put("userId",object.getString("userId"));
                map.put("addScore",object.getString("addScore"));
                list.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    LoadingDialog loadingDialog;
    /**
     * Set to 100 so that it never matches the server status values 0 and 1, which share the same
     * switch.
     */
    final int ERROR = 100;
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(!hFlag){
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                switch (msg.what){
                    // Status 0 shows the server's own message text as a toast.
                    case 0:
                        ToastDialog toastDialog = new ToastDialog(InvitationAwardActivity.this,R.style.Translucent_NoTitle,(String)msg.obj);
                        toastDialog.show();
                        break;
                    case 1:
                        // Only the coin count is coloured. For example, with countScore "25" the
                        // text starts with four characters before "25", so indexOf gives 4 and the
                        // span covers characters 4 to 6. indexOf matches the first occurrence of
                        // the digits.
                        String text = "你已获得"+countScore+"口碑币推荐奖励";
                        SpannableString spannableString = new SpannableString(text);
                        ForegroundColorSpan span = new ForegroundColorSpan(Color.rgb(167,80,80));
                        spannableString.setSpan(span,text.indexOf(countScore),text.indexOf(countScore)+countScore.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        got.setText(spannableString);
                        // The loaded list replaces the old one and is handed to the adapter before
                        // the refresh.
                        invitationList = (List<Map<String, String>>) msg.obj;
                        invitationAdapter.setList(invitationList);
                        invitationAdapter.notifyDataSetChanged();
                        break;
                    case ERROR:
                        // Both clientError and clientFailed lead here, and show a generic network
                        // error dialog.
                        HttpErrorDialog errorDialog = new HttpErrorDialog(InvitationAwardActivity.this);
                        errorDialog.show();
                        break;
                }
            }
        }
    };
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.invitation_award_back:
                finish();
                break;
            case R.id.invitation_weixin:
                // The strings name ShareSDK platforms: one shares to a WeChat chat and the other
                // to WeChat Moments, and both are non-silent.
                showOnekeyshare("Wechat",false);
                break;
            case R.id.invitation_tencent:
                showOnekeyshare("WechatMoments",false);
                break;
        }
    }
    /**
     * Invite link prefix; the current user id is appended to form the shared link.
     */
    final String shareUrl = "https://www.appservice.example/h5/invite/userId/";
    public void showOnekeyshare(String platform, boolean silent) {
        final OnekeyShare oks = new OnekeyShare();
        oks.setTitle("直销口碑100个口碑币礼包");
        oks.setTitleUrl(shareUrl + KouBei.USERID);
        oks.setText("100个口碑币送给你。快为你钟意的企业点赞吧！");
        // The share image is a fixed file on external storage. It is written once, from the
        // launcher icon as a quality-100 JPEG, and later shares reuse it. If writing fails, the
        // path is still handed to the share.
        File file = new File("/mnt/sdcard/share.jpg");
        if(!file.exists()){
            try {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
                bos.flush();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        oks.setImagePath(file.getPath());
        oks.setUrl(shareUrl + KouBei.USERID);
        oks.setComment("下载直销口碑app，马上获得100个口碑币。");
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl(shareUrl + KouBei.USERID);
        oks.setSilent(silent);
        // The platform is set only when one is given.
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.show(this);
    }
    /**
     * Lists the invited friends. Its list reference is swapped through setList whenever new data
     * arrives.
     */
    class InvitationAdapter extends BaseAdapter{
        List<Map<String,String>> list;
        public InvitationAdapter(List<Map<String, String>> list) {
            this.list = list;
        }

        public void setList(List<Map<String, String>> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which lets the adapter be created before any data
            // is loaded.
            return list==null?0:list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewTag viewTag;
            // Each row view is inflated once and keeps a ViewTag holding its two text views.
            // Recycled rows reuse the tag instead of looking up the views again.
            if(convertView==null){
                convertView = View.inflate(InvitationAwardActivity.this,R.layout.invitation_listview_item,null);
                viewTag = new ViewTag();
                viewTag.initView(convertView);
                convertView.setTag(viewTag);
            }else {
                viewTag = (ViewTag) convertView.getTag();
            }
            viewTag.setMap(list.get(position));
            viewTag.setView();
            return convertView;
        }
        class ViewTag{
            Map<String,String> map;
            TextView name;
            TextView score;

            private void setMap(Map<String, String> map) {
                this.map = map;
            }

            public ViewTag() {
            }

            private void initView(View convertView) {
                name = (TextView) convertView.findViewById(R.id.invitation_list_name);
                score = (TextView) convertView.findViewById(R.id.invitation_list_score);
            }
            /**
             * The row shows the friend's mobile number and the coins that invitation added.
             */
            private void setView(){
                name.setText(map.get("friendMobile"));
                score.setText("获"+map.get("addScore")+"口碑币奖励");
            }
        }
    }
}
