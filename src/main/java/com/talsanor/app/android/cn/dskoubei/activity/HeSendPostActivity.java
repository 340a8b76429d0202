/*
 * Shows another user's posts, for the user id passed as the "userId" intent extra, in a
 * pull-to-refresh list that loads ten posts per request. getPost sends the page request on a
 * ConnectionPostThread. Its callback turns the "topicList" array into maps through jsonPost and
 * posts a Message to the handler, which updates the adapter and the empty-state text on the main
 * thread. The fields page, updata and loadMore are shared by the refresh listener, the network
 * callback and the handler. Pull-down resets to page 1 and replaces the list, while pull-up moves
 * to the next page and appends to it. finish sets hFlag so that results arriving afterwards are
 * dropped.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.adapter.HePraisePostAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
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
 *
 * @Description：他的帖子 界面
 */
public class HeSendPostActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
    ImageView back;
    PullToRefreshListView listView;
    TextView title;
    HePraisePostAdapter hePraisePostAdapter;
    List<Map<String,Object>> postList;
    LoadingDialog loadingDialog;
    MyApplication application;
    String userId;
    TextView textView;
    /**
     * One-based page number sent as "pageNo". Pull-up increments it, and it is moved back by one
     * when a page comes back empty or a pull-up request fails.
     */
    int page = 1;
    /**
     * Set in finish. While it is true the handler ignores every message, so network results that
     * arrive late never touch the views of a finishing activity.
     */
    boolean hFlag = false;
    /**
     * True while a pull-up request is pending. It makes an empty result show the "no more data"
     * toast (code 5) and makes a failure roll page back. The handler clears it on the next message
     * it handles.
     */
    boolean loadMore = false;
    /**
     * True while a pull-down refresh is pending. clientOk consumes it and answers with code 6,
     * which replaces postList instead of appending to it.
     */
    boolean updata;
    /**
     * Handler message codes. The handler also uses bare codes: 4 stops the refresh indicator, 5
     * means no more data, and 6 replaces the whole list.
     */
    final int OK = 0;
    final int FAIL = 1;
    final int ERROR = 2;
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
    public void finish() {
        // The flag is set before the activity finishes, so a message already queued is ignored
        // from this point on.
        hFlag = true;
        super.finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            setTheme(R.style.Theme_Timetodo);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_he_post);
        userId = getIntent().getStringExtra("userId");
        back = (ImageView) findViewById(R.id.me_post_back);
        textView = (TextView) findViewById(R.id.he_post_textView);
        back.setOnClickListener(this);
        listView = (PullToRefreshListView) findViewById(R.id.he_post_listView);
        // postList is still null at this point. The adapter receives the real list later, through
        // setList in the handler.
        hePraisePostAdapter = new HePraisePostAdapter(this,postList,userId);
        listView.getRefreshableView().setAdapter(hePraisePostAdapter);
        listView.getRefreshableView().setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts from page 1 and marks the coming result to replace the list
                // rather than extend it.
                updata = true;
                page = 1;
                getPost();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up requests the next page. For example, after the first load page goes from
                // 1 to 2; if page 2 turns out empty, clientOk sets it back to 1.
                loadMore = true;
                page++;
                getPost();
            }
        });
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
        title = (TextView) findViewById(R.id.me_post_title);
        title.setText("Ta的发帖");
        // The dialog stays up until the handler receives its first message, which dismisses it
        // whatever the message code.
        loadingDialog = new LoadingDialog(this,R.style.Translucent_NoTitle,true);
        loadingDialog.show();
        getPost();
    }

    /**
     * Created on the activity's thread, so handleMessage runs on the main thread even though the
     * network callbacks post to it from the request thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(!hFlag){
                if(loadMore){
                    loadMore = false;
                }
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                switch (msg.what){
                    case OK:
                        // OK appends the new page to the posts already shown. msg.obj holds the
                        // list built in clientOk.
                        if(postList==null){
                            postList = new ArrayList<>();
                        }
                        postList.addAll((List<Map<String, Object>>) msg.obj);
                        hePraisePostAdapter.setList(postList);
                        hePraisePostAdapter.notifyDataSetChanged();
                        // The empty-state text is shown only when no post at all has been
                        // collected, not just when the latest page was empty.
                        if(postList.size()==0){
                            textView.setVisibility(View.VISIBLE);
                            textView.setText("Ta还没有发过帖子");
                        }else {
                            textView.setVisibility(View.GONE);
                        }
                        if(listView.isRefreshing()){
                            listView.onRefreshComplete();
                        }
                        break;
                    case ERROR:
                        // After the network toast, code 4 is queued so that a running pull
                        // animation is also ended.
                        new ToastDialog(HeSendPostActivity.this,R.style.Translucent_NoTitle,"请检查网络设置").show();
                        handler.sendEmptyMessage(4);
                        break;
                    case 4:
                        if(listView.isRefreshing()){
                            listView.onRefreshComplete();
                        }
                        break;
                    case 5:
                        // Sent only for an empty pull-up page; it also chains to code 4 to end the
                        // pull animation.
                        ToastDialog toastDialog = new ToastDialog(HeSendPostActivity.this,R.style.Translucent_NoTitle,
                                "没有更多数据，请稍后重试...");
                        toastDialog.show();
                        handler.sendEmptyMessage(4);
                        break;
                    case 6:
                        // Code 6 (pull-down) discards the old list and shows only the freshly
                        // loaded first page.
                        postList = (List<Map<String, Object>>) msg.obj;
                        hePraisePostAdapter.setList(postList);
                        listView.getRefreshableView().setAdapter(hePraisePostAdapter);
                        hePraisePostAdapter.notifyDataSetChanged();
                        if(postList.size()==0){
                            textView.setVisibility(View.VISIBLE);
                            textView.setText("Ta还没有发过帖子");
                        }else {
                            textView.setVisibility(View.GONE);
                        }
                        if(listView.isRefreshing()){
                            listView.onRefreshComplete();
                        }
                        break;
                }
            }
        }
    };
    private void getPost(){
        // The request carries the session token, the viewed user's id, the current page and a
        // fixed page size of 10.
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        list.add(new BasicNameValuePair("userId",userId));
        list.add(new BasicNameValuePair("pageNo",page+""));
        list.add(new BasicNameValuePair("pageSize","10"));
        ConnectionPostThread connectionPostThread = new ConnectionPostThread("https://www.appservice.example/api/history/topic_list", list, false, new HttpComplete() {
            @Override
            public void clientOk(String result) {
                if(postList==null){
                    postList = new ArrayList<>();
                }
                Message message = new Message();
                // The message code is chosen before parsing: a pending pull-down gets 6 (replace),
                // and any other load gets OK (append).
                if(updata){
                    updata = false;
                    message.what = 6;
                }else {
                    message.what = OK;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray historyList = jsonObject.getJSONObject("data").getJSONArray("topicList");
                    // An empty page rolls page back. For example, if page 3 is requested and comes
                    // back empty, page becomes 2, so the next pull-up asks for 3 again; on the
                    // first load page drops from 1 to 0. On pull-up only code 5 is sent. Otherwise
                    // code 4 is sent and execution continues, so the empty list is still
                    // delivered; with code 6 this clears the shown posts.
                    if(historyList==null||historyList.length()==0){
                        page--;
                        if(loadMore){
                            handler.sendEmptyMessage(5);
                            return;
                        }
                        handler.sendEmptyMessage(4);
                    }
                    List<Map<String,Object>> newList = new ArrayList<>();
                    for(int i=0;i<historyList.length();i++){
                        JSONObject object = historyList.getJSONObject(i);
                        Map<String, Object> map = jsonPost(object);
                        newList.add(map);
                    }
                    // The parsed page goes to the handler; views are never touched on this thread.
                    message.obj = newList;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    clientFailed();
                }
            }

            @Override
            public void clientError() {
                clientFailed();
            }

            @Override
            public void clientFailed() {
                // Only a pull-up rolls page back. A pull-down already sits at page 1.
                if(loadMore){
                    page--;
                }
                handler.sendEmptyMessage(ERROR);
            }
        });
        connectionPostThread.start();
    }
    /**
     * Flattens one topic into a map for the adapter. Counts are kept as strings and the hot, elite
     * and top flags as booleans. The nested "user" fields are copied to top-level keys, and
     * pictures become a list of maps with "path" and "thumbnail". If a key is missing, copying
     * stops there and the partly filled map is still returned and added to the list.
     */
    private Map<String,Object> jsonPost(JSONObject json){
        Map<String,Object> map = new HashMap<>();
        try {
            map.put("commentId",json.getString("commentId"));
            map.put("title",json.getString("title"));
            map.put("content",json.getString("content"));
            map.put("commentTime",json.getString("commentTime"));
            map.put("countAgree",json.getString("countAgree"));
            map.put("countDisagree",json.getString("countDisagree"));
            map.put("countReply",json.getString("countReply"));
            map.put("isHot",json.getBoolean("isHot"));
            map.put("isElite",json.getBoolean("isElite"));
            map.put("isTop",json.getBoolean("isTop"));
            map.put("objectId",json.getString("objectId"));
            map.put("objectType",json.getString("objectType"));
            JSONObject user = json.getJSONObject("user");
            map.put("userId",user.getString("userId"));
            map.put("username",user.getString("username"));
            map.put("avatar",user.getString("avatar"));
            List<Map<String,String>> pictureList = new ArrayList<>();
            JSONArray newArray = json.getJSONArray("pictureList");
            for(int i=0;i<newArray.length();i++){
                Map<String,String> newMap = new HashMap<>();
                newMap.put("path",newArray.getJSONObject(i).getString("path"));
                newMap.put("thumbnail",newArray.getJSONObject(i).getString("thumbnail"));
                pictureList.add(newMap);
            }
            map.put("pictureList",pictureList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is shifted down by one before indexing postList, so position 1 opens
        // the first post.
        Map<String, Object> map = postList.get(position-1);
        Intent intent = new Intent(HeSendPostActivity.this,PostDetailActivity.class);
        // The detail screen receives only the post's commentId.
        intent.putExtra("commentId",(String)map.get("commentId"));
        startActivity(intent);
    }
}
