/*
 * Shows a paged list of the posts one user has praised, loaded from the server ten at a time
 * through a pull-to-refresh list. onCreate reads the userId extra, wires the list and back button,
 * shows a loading dialog and calls getPost. getPost posts the paging form on a
 * ConnectionPostThread, and its callbacks parse each topicList entry with jsonPost or report
 * failure; both paths hand their results to handler. The handler applies those results to the
 * views on the main thread. The fields page, updata and loadMore are shared by the refresh
 * listener, the callbacks and the handler. hFlag, set in finish, stops late replies from reaching
 * the views.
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

public class HePraisePostActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * The profile whose praised posts are listed; it is read from the intent extra, sent with
     * every request and given to the adapter.
     */
    String userId;
    PullToRefreshListView listView;
    ImageView back;
    LoadingDialog loadingDialog;
    MyApplication application;
    TextView textView;

    /**
     * Rows for the adapter, one map per post as built by jsonPost; null until the first reply, and
     * onItemClick indexes into it.
     */
    List<Map<String,Object>> postList;
    HePraisePostAdapter hePraisePostAdapter;
    /**
     * True from a pull-up until the handler's next message; clientOk and clientFailed read it to
     * choose the "no more data" path and to undo the page step.
     */
    boolean loadMore;
    /**
     * Pages count from 1. A pull-down sets it to 1 and a pull-up raises it by one.
     */
    int page = 1;
    /**
     * Set by a pull-down so clientOk sends code 6 and the reply replaces postList; clientOk clears
     * it as soon as it picks that code.
     */
    boolean updata;
    /**
     * Set in finish; once true the handler ignores every message, so a reply that arrives after
     * the screen closes touches no views.
     */
    boolean hFlag=false;

    /**
     * Message codes for the handler; OK appends a page and ERROR reports a failed request. FAIL is
     * not used, and the handler also takes the literal codes 4, 5 and 6.
     */
    final int OK=0;
    final int FAIL=1;
    final int ERROR=2;

    /**
     * Applies results on the main thread: OK appends a page, 6 replaces the list after a
     * pull-down, 5 shows the "no more data" toast and then sends 4, 4 only ends the refresh
     * animation, and ERROR shows the network error and ends it too.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(!hFlag){
                if (loadMore)
                    loadMore=false;
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                switch (msg.what) {
                    case OK:
                        if (postList==null)
                            postList=new ArrayList<>();
                        // Appending keeps earlier pages, so after two full pulls the list holds
                        // twenty posts.
                        postList.addAll((List<Map<String, Object>>) msg.obj);
                        if (postList.size()==0){
                            textView.setVisibility(View.VISIBLE);
                        }else
                            textView.setVisibility(View.GONE);
                        hePraisePostAdapter.setList(postList);
                        hePraisePostAdapter.notifyDataSetChanged();
                        if (listView.isRefreshing())
                            listView.onRefreshComplete();
                        break;
                    case 5:
                        new ToastDialog(HePraisePostActivity.this, R.style.Translucent_NoTitle, "没有更多数据，请稍后重试...").show();
                        handler.sendEmptyMessage(4);
                        break;
                    case ERROR:
                        new ToastDialog(HePraisePostActivity.this, R.style.Translucent_NoTitle, "请检查网络设置").show();
                        handler.sendEmptyMessage(4);
                        break;
                    case 4:
                        if (listView.isRefreshing())
                            listView.onRefreshComplete();
                        break;
                    case 6:
                        postList= (List<Map<String, Object>>) msg.obj;
                        hePraisePostAdapter.setList(postList);
                        if (postList.size()==0){
                            textView.setVisibility(View.VISIBLE);
                        }else
                            textView.setVisibility(View.GONE);
                        // The replace path sets the adapter on the list view again, which the
                        // append path does not.
                        listView.getRefreshableView().setAdapter(hePraisePostAdapter);
                        hePraisePostAdapter.notifyDataSetChanged();
                        if (listView.isRefreshing())
                            listView.onRefreshComplete();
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
    public void finish() {
        hFlag=true;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 19){
            setTheme(R.style.Theme_Timetodo);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_he_post);
        userId=getIntent().getStringExtra("userId");
        back= (ImageView) findViewById(R.id.me_post_back);
        textView= (TextView) findViewById(R.id.he_post_textView);
        back.setOnClickListener(this);
        listView= (PullToRefreshListView) findViewById(R.id.he_post_listView);

        // postList is still null here; the handler later passes the filled list to the adapter
        // with setList.
        hePraisePostAdapter=new HePraisePostAdapter(HePraisePostActivity.this,postList,userId);
        listView.getRefreshableView().setAdapter(hePraisePostAdapter);
        listView.getRefreshableView().setOnItemClickListener(this);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Going back to page 1 with updata raised makes the reply replace the rows rather
                // than append to them.
                updata=true;
                page=1;
                getPost();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMore=true;
                // Example: after the first page, page goes from 1 to 2, so the request asks for
                // pageNo 2 with a pageSize of 10.
                page++;
                getPost();
            }
        });
        application = (MyApplication)getApplication();
        application.init();
        application.addActivity(this);
        loadingDialog=new LoadingDialog(HePraisePostActivity.this,R.style.Translucent_NoTitle,true);
        loadingDialog.show();
        // The first load has neither updata nor loadMore set, so its reply arrives as OK and is
        // appended to the empty list.
        getPost();
    }
    private void getPost(){
        // The form carries the session token from KouBei, the profile's userId, the current page
        // as text and a fixed size of ten.
        List<NameValuePair> list=new ArrayList<>();
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        list.add(new BasicNameValuePair("userId",userId));
        list.add(new BasicNameValuePair("pageNo",page+""));
        list.add(new BasicNameValuePair("pageSize","10"));
        new ConnectionPostThread("https://www.praise-app.example/api/history/agree_topic_list", list, false, new HttpComplete() {
            @Override
            public void clientOk(String value) {
                if (postList==null)
                    postList=new ArrayList<Map<String, Object>>();
                Message msg=new Message();
                // The message code is chosen before parsing: a pending pull-down gives 6
                // (replace), anything else gives OK (append).
                if (updata) {
                    updata = false;
                    msg.what=6;
                }else {
                    msg.what=OK;
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(value);
                    jsonObject=jsonObject.getJSONObject("data");
                    JSONArray array=jsonObject.getJSONArray("topicList");
                    // An empty page undoes the page step, so a pull-up to page 2 that returns
                    // nothing leaves page at 1. During a pull-up it sends 5 and returns; otherwise
                    // it sends 4 and goes on to post the empty batch.
                    if (array==null||array.length()==0) {
                        page--;
                        if (loadMore) {
                            handler.sendEmptyMessage(5);
                            return;
                        }
                        handler.sendEmptyMessage(4);
                    }
                    List<Map<String,Object>> l=new ArrayList<>();
                    JSONObject jo;
                    Map<String,Object> map;
                    for (int i=0;i<array.length();i++){
                        jo=array.getJSONObject(i);
                        map=jsonPost(jo);
                        l.add(map);
                    }
                    msg.obj=l;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed takes the failure path, so a pull-up gives its
                    // page back and the network toast is shown.
                    clientFailed();
                }
            }
            @Override
            public void clientFailed() {
                // A failed load-more gives back the page it asked for.
                if (loadMore)
                    page--;
                handler.sendEmptyMessage(ERROR);
            }

            @Override
            public void clientError() {
                // Errors go the same way as failures: the page step is undone for a pull-up and
                // ERROR is sent.
                clientFailed();
            }
        }).start();
    }
    /**
     * Builds one row map: text fields as strings, isHot, isElite and isTop as booleans, and the
     * nested user and picture data. If a key is missing the exception is printed and the map keeps
     * only the fields read before it.
     */
    private Map<String,Object> jsonPost(JSONObject object){
        Map<String,Object> map=new HashMap<>();
        JSONObject jsonObject;
        try {
            map.put("commentId",object.getString("commentId"));
            map.put("title",object.getString("title"));
            map.put("content",object.getString("content"));
            map.put("commentTime",object.getString("commentTime"));
            map.put("countAgree",object.getString("countAgree"));
            map.put("countDisagree",object.getString("countDisagree"));
            map.put("countReply",object.getString("countReply"));
            map.put("isHot",object.getBoolean("isHot"));
            map.put("isElite",object.getBoolean("isElite"));
            map.put("isTop",object.getBoolean("isTop"));
            map.put("objectId",object.getString("objectId"));
            map.put("lastOpTime",object.getString("lastOpTime"));
            map.put("objectType",object.getString("objectType"));
            // The nested user object is flattened into the same map, so userId, username and
            // avatar sit beside the post's own fields.
            jsonObject=object.getJSONObject("user");
            map.put("userId",jsonObject.getString("userId"));
            map.put("username",jsonObject.getString("username"));
            map.put("avatar",jsonObject.getString("avatar"));
            // Each picture becomes its own map holding path and thumbnail, and the whole list is
            // stored under pictureList.
            List<Map<String,String>> l=new ArrayList<>();
            JSONArray array=object.getJSONArray("pictureList");
            for (int j=0;j<array.length();j++){
                Map<String ,String> m=new HashMap<>();
                m.put("path", array.getJSONObject(j).getString("path"));
                m.put("thumbnail", array.getJSONObject(j).getString("thumbnail"));
                l.add(m);
            }
            map.put("pictureList",l);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
    @Override
    public void onClick(View v) {
        // Only the back image registers this listener, so a click closes the screen through
        // finish, which also sets hFlag.
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions run one ahead of list indexes, so position 1 opens postList entry 0, and
        // its commentId is passed on to PostDetailActivity.
        Map<String ,Object> map=postList.get(position-1);
        Intent intent=new Intent(HePraisePostActivity.this,PostDetailActivity.class);
        intent.putExtra("commentId", (String) map.get("commentId"));
        startActivity(intent);
    }
}
