/*
 * Shows a user's topics and replies in two tabs of a pull-to-refresh list, fetched 20 at a time
 * from the topic-list and reply-list endpoints for the userId passed in the intent. The send and
 * reply tabs each keep their own list and page counter, and list points at whichever tab is shown,
 * so the single adapter just swaps between them. Requests run on ConnectionPostThread, and their
 * callbacks parse the JSON into maps and post Messages whose arg1 names the tab. The main-thread
 * handler then appends or replaces that tab's rows, ends the refresh and toggles the empty hint.
 * Tapping a row opens PostDetailActivity with the row's commentId.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.adapter.CommentPostListAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshBase;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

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
 * Serves as the listener for the back button, tab changes and row taps.
 */
public class MePostActivity extends Activity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener,
    AdapterView.OnItemClickListener{
    ImageView back;
    TextView content;
    RadioGroup radioGroup;
    PullToRefreshListView listView;
    CommentPostListAdapter postListAdapter;
    /**
     * list starts as an alias of sendList, matching the first tab loaded in onCreate;
     * onCheckedChanged repoints it, and the handler fills the tab lists in place so the alias sees
     * the new rows.
     */
    List<Map<String,Object>> sendList = new ArrayList<>(),replyList = new ArrayList<>(),list = sendList;
    String userId;
    TextView hint;
    LoadingDialog loadingDialog;
    /**
     * Page numbers start at 1; pull-up raises the page before the request, and the callback takes
     * it back when the page comes back empty.
     */
    int sendPage = 1,replyPage = 1;
    MyApplication application;
    /**
     * hFlag is set in finish and makes the handler ignore late replies; updata marks a pull-down
     * so that the next reply replaces the tab's rows instead of appending, and that reply clears
     * it.
     */
    boolean hFlag = false,updata;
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
    /**
     * Handler code for transport failures; the other codes used are 1 to append, 2 to end the
     * refresh and 6 to replace.
     */
    final static  int ERROR = 100;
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
        this.setContentView(R.layout.activity_me_post);
        Intent intent = getIntent();
        // A title extra of 0, or a missing one, gives the "my posts" heading and any other value
        // the other-user heading; userId is read only when an intent exists.
        String con = "我的帖子";
        if(intent != null) {
            if(intent.getIntExtra("title",0)==0){
                con = "我的帖子";
            }else con = "他的发帖";
            userId = intent.getStringExtra("userId");
        }
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
        back = (ImageView)this.findViewById(R.id.me_post_back);
        radioGroup = (RadioGroup) this.findViewById(R.id.me_post_rg);
        // The adapter is built on list, which at this point is sendList.
        postListAdapter = new CommentPostListAdapter(this,list);
        back.setOnClickListener(MePostActivity.this);
        content = (TextView) this.findViewById(R.id.me_post_title);
        content.setText(con);
        hint = (TextView) this.findViewById(R.id.me_post_textView);
        listView = (PullToRefreshListView) this.findViewById(R.id.me_post_listview);
        listView.getRefreshableView().setAdapter(postListAdapter);
        listView.getRefreshableView().setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down resets the shown tab to page 1 and sets updata so the reply replaces
                // its rows.
                updata = true;
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.me_post_send:
                        sendPage = 1;
                        getSendList();
                        break;
                    case R.id.me_post_reply:
                        replyPage = 1;
                        getReplyList();
                        break;
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up advances only the shown tab's page; an empty reply undoes the step.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.me_post_send:
                        sendPage++;
                        getSendList();
                        break;
                    case R.id.me_post_reply:
                        replyPage++;
                        getReplyList();
                        break;
                }
            }
        });
        radioGroup.setOnCheckedChangeListener(this);
        loadingDialog = new LoadingDialog(MePostActivity.this,R.style.Translucent_NoTitle,true);
        // The dialog stays up until the handler takes the first reply of any kind.
        loadingDialog.show();
        // Only the send tab is loaded at start; the reply tab loads when it is first selected with
        // no rows.
        getSendList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.me_post_back:
                this.finish();
                break;
        }
    }
    /**
     * Builds the POST body shared by both list requests: the viewed userId, the token from KouBei,
     * the page number as text and a fixed page size of 20.
     */
    private List<NameValuePair> getConnectParam(int page){
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("userId",userId));
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        list.add(new BasicNameValuePair("pageNo",page+""));
        list.add(new BasicNameValuePair("pageSize","20"));
        return list;
    }

    @Override
    public void finish() {
        // Set before finishing so that messages still queued or arriving later are ignored.
        hFlag = true;
        super.finish();
    }
    private void getReplyList(){
        if(replyList == null)
        {
            replyList = new ArrayList<>();
        }
        new ConnectionPostThread("https://www.reviews.example/api/history/reply_list",getConnectParam(replyPage),false,
                new HttpComplete() {
                    @Override
                    public void clientOk(String backJson) {
                        Message message = new Message();
                        // arg1 tags the reply with its tab, so the handler fills the right list
                        // even if the user has switched tabs meanwhile.
                        message.arg1 = R.id.me_post_reply;
                        List<Map<String,Object>> temp = jsonPostList(backJson);
                        // updata is read and cleared here in the callback, so a pull-down turns
                        // only the next reply into a replace (what 6), and all others append (what
                        // 1).
                        if(updata){
                            message.what = 6;
                            updata = false;
                        }else {
                            message.what = 1;
                        }
                        // An empty or unparsable reply counts as no more data: the page steps back
                        // so the next pull-up asks for the same page again, and code 2 only stops
                        // the refresh spinner; for example, replyPage goes 2 to 3 on pull-up, then
                        // back to 2 on an empty reply.
                        if(temp != null&&temp.size()!=0)
                        {
                            message.obj = temp;
                            handler.sendMessage(message);
                        }else {
                            replyPage--;
                            handler.sendEmptyMessage(2);
                        }
                    }

                    @Override
                    public void clientError() {
                        // Both failure callbacks post ERROR, which shows the HTTP error dialog and
                        // ends the refresh.
                        handler.sendEmptyMessage(ERROR);
                    }

                    @Override
                    public void clientFailed() {
                        handler.sendEmptyMessage(ERROR);
                    }
                }).start();
    }

    private void getSendList(){
        if(sendList == null){
            sendList = new ArrayList<>();
        }
        // Same flow as getReplyList, but for the topic-list endpoint, sendPage and the send tab
        // id.
        new ConnectionPostThread("https://www.reviews.example/api/history/topic_list",
                getConnectParam(sendPage), false,
                new HttpComplete() {
                    @Override
                    public void clientOk(String backJson) {
                        Message message = new Message();
                        message.arg1 = R.id.me_post_send;
                        List<Map<String, Object>> temp = jsonPostList(backJson);
                        if(updata){
                            message.what = 6;
                            updata = false;
                        }else {
                            message.what = 1;
                        }
                        if(temp != null&&temp.size()!=0)
                        {
                            message.obj = temp;
                            handler.sendMessage(message);
                        }else {
                            sendPage--;
                            handler.sendEmptyMessage(2);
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
                }).start();
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Repoints list at the chosen tab's rows and redraws; a tab with nothing loaded shows its
        // empty hint and fetches its current page under the loading dialog.
        switch (checkedId){
            case R.id.me_post_send:
                list = sendList;
                postListAdapter.setList(list);
                postListAdapter.notifyDataSetChanged();
                if(sendList == null||sendList.size()==0)
                {
                    hint.setVisibility(View.VISIBLE);
                    hint.setText(getString(R.string.no_send));
                    loadingDialog.show();
                    getSendList();
                }
                else hint.setVisibility(View.GONE);
                break;
            case R.id.me_post_reply:
                list = replyList;
                postListAdapter.setList(list);
                postListAdapter.notifyDataSetChanged();
                if(replyList == null||replyList.size()==0){
                    hint.setVisibility(View.VISIBLE);
                    hint.setText(this.getString(R.string.no_reply));
                    loadingDialog.show();
                    getReplyList();
                }
                else hint.setVisibility(View.GONE);
                break;
        }
    }
    /**
     * Both endpoints are read from data.topicList. Each topic becomes a map of string fields,
     * three boolean flags, the author's userId, username and avatar, and a pictureList of
     * path/thumbnail maps. A JSONException stops parsing and returns the entries built so far, so
     * a malformed reply yields an empty or partial list rather than null.
     */
    private List<Map<String,Object>> jsonPostList(String json) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            JSONObject j = new JSONObject(json);
            JSONArray jsonArray = j.getJSONObject("data").getJSONArray("topicList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                map.put("commentId", jsonObject.getString("commentId"));
                map.put("title", jsonObject.getString("title"));
                map.put("content", jsonObject.getString("content"));
                map.put("commentTime", jsonObject.getString("commentTime"));
                map.put("countAgree", jsonObject.getString("countAgree"));
                map.put("countDisagree", jsonObject.getString("countDisagree"));
                map.put("countReply", jsonObject.getString("countReply"));
                map.put("isHot", jsonObject.getBoolean("isHot"));
                map.put("isElite", jsonObject.getBoolean("isElite"));
                map.put("isTop", jsonObject.getBoolean("isTop"));
                map.put("objectId", jsonObject.getString("objectId"));
                map.put("objectType", jsonObject.getString("objectType"));
                JSONObject user = jsonObject.getJSONObject("user");
                map.put("userId", user.getString("userId"));
                map.put("username", user.getString("username"));
                map.put("avatar", user.getString("avatar"));
                List<Map<String, String>> temp = new ArrayList<>();
                JSONArray tempArray = jsonObject.getJSONArray("pictureList");
                for (int j2 = 0; j2 < tempArray.length(); j2++) {
                    Map<String, String> m = new HashMap<>();
                    m.put("path", tempArray.getJSONObject(j2).getString("path"));
                    m.put("thumbnail", tempArray.getJSONObject(j2).getString("thumbnail"));
                    temp.add(m);
                }
                map.put("pictureList", temp);
                list.add(map);
            }
        } catch (JSONException e) {
            Log.i("devlog","ERROR");
            e.printStackTrace();
        }
        return list;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts one from position before indexing, so adapter position 1 maps to the first
        // entry of the shown list.
        Map<String,Object> map = list.get(position-1);
        Intent intent = new Intent(MePostActivity.this,PostDetailActivity.class);
        intent.putExtra("commentId",(String)(map.get("commentId")));
        startActivity(intent);
    }

    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // After finish nothing here runs, including the dismissal of the loading dialog.
            if(!hFlag) {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                // the list of the tab that sent the request, which need not be the one shown now
                List<Map<String, Object>> tabList = msg.arg1 == R.id.me_post_send ? sendList : replyList;
                switch (msg.what) {
                    case 1:
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        // Rows go into tabList while the adapter is reset to list, so a reply for
                        // a hidden tab fills its own store without changing the screen.
                        tabList.addAll((List<Map<String, Object>>) msg.obj);
                        postListAdapter.setList(list);
                        postListAdapter.notifyDataSetChanged();
                        // Posts code 2 to itself to end any pull-to-refresh animation once the
                        // data is shown.
                        handler.sendEmptyMessage(2);
                        // The hint follows the shown list, not the tab that replied.
                        if (list.size() == 0) {
                            hint.setVisibility(View.VISIBLE);
                        } else {
                            hint.setVisibility(View.GONE);
                        }
                        break;
                    case 2:
                        if (listView.isRefreshing()) {
                            listView.onRefreshComplete();
                        }
                        break;
                    case 6:
                        // A refresh reply replaces the tab's rows in place, so list and the
                        // adapter keep pointing at the same object.
                        tabList.clear();
                        tabList.addAll((List<Map<String, Object>>) msg.obj);
                        postListAdapter.setList(list);
                        postListAdapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(2);
                        if (list.size() == 0) {
                            hint.setVisibility(View.VISIBLE);
                        } else {
                            hint.setVisibility(View.GONE);
                        }
                        break;
                    case ERROR:
                        // Transport errors show a dialog and stop the spinner but leave the page
                        // counters unchanged.
                        new HttpErrorDialog(MePostActivity.this).show();
                        handler.sendEmptyMessage(2);
                        break;
                }
            }
        }
    };
}
