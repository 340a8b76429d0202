/*
 * Shows three paged lists of saved items (companies, managers and topics), one per radio tab,
 * fetched for the userId passed in the launching Intent. Each getXList method posts a paged
 * request on a ConnectionPostThread, parses the JSON reply into maps and posts a Message to
 * handler. The handler dismisses the loading dialog, then replaces (what 6) or appends to (what 5)
 * the requesting tab's list and refreshes currentAdapter. Pull-down resets a tab's page counter to
 * 1 and pull-up advances it; the shared flags updata and loadMore record which gesture started the
 * request. Cancelling a row removes it from the shown list at once and then posts the change to
 * the server, whose reply text is shown as a toast.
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
import com.talsanor.app.android.cn.dskoubei.adapter.MeStoreCompanyAdapter;
import com.talsanor.app.android.cn.dskoubei.adapter.MeStoreExecutiveAdapter;
import com.talsanor.app.android.cn.dskoubei.adapter.MeStorePostAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshBase;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;
import com.talsanor.app.android.cn.dskoubei.object.AttentionAdapter;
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
 * Handles its own back button, tab changes and row clicks. initView must run before any request or
 * dialog call, because it builds loadingDialog and the three adapters.
 */
public class MeAttentionActivity extends Activity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener{

    ImageView back;
    RadioGroup radioGroup;
    PullToRefreshListView listView;
    MyApplication application;

    /**
     * Stays null when the Intent has no "userId" extra, and is sent unchanged in every list
     * request.
     */
    String userId;

    MeStoreCompanyAdapter meStoreCompanyAdapter;
    MeStoreExecutiveAdapter meStoreExecutiveAdapter;
    MeStorePostAdapter meStorePostAdapter;
    /**
     * Always one of the three adapters above and the one attached to the list view; all three
     * share the cancelStore callback.
     */
    AttentionAdapter currentAdapter;

    LoadingDialog loadingDialog;

    /**
     * Each tab's pageNo is sent with a fixed pageSize of 10. Pull-up adds one and pull-down resets
     * to 1. Empty replies and failed load-more requests step the counter back by one.
     */
    int companyPage = 1;
    int executivePage = 1;
    int postPage = 1;
    /**
     * Set by pull-up and cleared by the handler on the next message of any kind. While true, an
     * empty page turns into what 2 ("no more data") and network errors roll the page counter back.
     */
    boolean loadMore = false;

    List<Map<String,Object>> companyList = new ArrayList<Map<String, Object>>();
    List<Map<String,Object>> executiveList = new ArrayList<Map<String, Object>>();
    List<Map<String,Object>> postList = new ArrayList<Map<String, Object>>();
    /**
     * Shares its object with the selected tab's list, so a change made through either name is seen
     * through both; onCheckedChanged moves it together with currentAdapter.
     */
    List<Map<String,Object>> currentList = companyList;

    /**
     * Set by pull-down and cleared in the next successful reply, where it chooses what 6 (replace)
     * over what 5 (append).
     */
    boolean updata; //下拉刷新标识

    /**
     * Set in finish(); once true, the handler ignores every message, so late network replies do
     * not touch views or dialogs.
     */
    boolean hFlag = false;//是否销毁标识
    TextView hint;

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume and pause to the Bugtags SDK, alongside the touch forwarding below.
        Bugtags.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is reported to Bugtags before normal dispatch, and the normal result is
        // returned unchanged.
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it; below API 19
        // the manifest theme stays.
        if (Build.VERSION.SDK_INT >= 19) {
            setTheme(R.style.Theme_Timetodo);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_me_attention);
        application = (MyApplication)getApplication();
        application.init();
        application.addActivity(this);

        Intent intent = getIntent();
        if(intent != null){
            userId = intent.getStringExtra("userId");
        }

        back = (ImageView)findViewById(R.id.me_attention_back);
        radioGroup = (RadioGroup)findViewById(R.id.me_attention_rg);
        back.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);

        // The first fetch is for companies because currentList starts out as companyList. The
        // dialog is shown only after initView has created it.
        initView();

        getCompanyList();
        loadingDialog.show();

    }

    //初始化控件
    private void initView(){
        listView = (PullToRefreshListView)findViewById(R.id.me_attention_listview);
        hint = (TextView)findViewById(R.id.me_attention_textView);
        listView.getRefreshableView().setOnItemClickListener(this);
        //设置适配器
        meStoreCompanyAdapter = new MeStoreCompanyAdapter(this, currentList);
        meStoreCompanyAdapter.setCancelStore(cancelStore);
        meStoreExecutiveAdapter = new MeStoreExecutiveAdapter(this, currentList);
        meStoreExecutiveAdapter.setCancelStore(cancelStore);
        meStorePostAdapter = new MeStorePostAdapter(this, currentList);
        meStorePostAdapter.setCancelStore(cancelStore);
        currentAdapter = meStoreCompanyAdapter;
        //加载等待框
        loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);

        listView.getRefreshableView().setAdapter(currentAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                updata = true;
                // Pull-down routes on the checked radio button, resets only that tab's page to 1
                // and reloads it; the reply then replaces the list.
                switch (radioGroup.getCheckedRadioButtonId()){
                    case R.id.me_attention_rb1:
                        companyPage =1;
                        getCompanyList();
                        break;
                    case R.id.me_attention_rb2:
                        executivePage = 1;
                        getExecutiveList();
                        break;
                    case R.id.me_attention_rb3:
                        postPage = 1;
                        getPostList();
                        break;
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMore = true;

                // Pull-up advances only the checked tab's page, for example companyPage 2 to 3. If
                // page 3 comes back empty, the counter returns to 2.
                switch (radioGroup.getCheckedRadioButtonId()){
                    case R.id.me_attention_rb1:
                        companyPage++;
                        getCompanyList();
                        break;
                    case R.id.me_attention_rb2:
                        executivePage++;
                        getExecutiveList();
                        break;
                    case R.id.me_attention_rb3:
                        postPage++;
                        getPostList();
                        break;
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.me_attention_back:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each branch swaps adapter and currentList together, so later replies, cancels and clicks
        // index the visible tab. An empty tab shows its hint and fetches using its current page
        // counter, which is 1 unless earlier loads have moved it.
        switch (checkedId){
            case R.id.me_attention_rb1:
                currentAdapter = meStoreCompanyAdapter;
                listView.getRefreshableView().setAdapter(currentAdapter);
                currentList = companyList;
                currentAdapter.setList(currentList);
                currentAdapter.notifyDataSetChanged();
                // A tab that already holds rows is shown without a new request; its data stays
                // until a pull-down.
                if(companyList == null || companyList.size() == 0){
                    hint.setVisibility(View.VISIBLE);
                    hint.setText(getString(R.string.no_company));
                    //加载等待框
                    loadingDialog.show();
                    getCompanyList();
                }else {
                    hint.setVisibility(View.GONE);
                }
                break;
            case R.id.me_attention_rb2:
                currentAdapter = meStoreExecutiveAdapter;
                currentList = executiveList;
                listView.getRefreshableView().setAdapter(currentAdapter);
                currentAdapter.setList(currentList);
                currentAdapter.notifyDataSetChanged();
                if(executiveList == null || executiveList.size() == 0){
                    hint.setVisibility(View.VISIBLE);
                    hint.setText(getString(R.string.no_executive));
                    //加载等待框
                    loadingDialog.show();
                    getExecutiveList();
                }else {
                    hint.setVisibility(View.GONE);
                }
                break;
            case R.id.me_attention_rb3:
                currentAdapter = meStorePostAdapter;
                currentList = postList;
                listView.getRefreshableView().setAdapter(currentAdapter);
                currentAdapter.setList(currentList);
                currentAdapter.notifyDataSetChanged();
                if(postList == null || postList.size() == 0){
                    hint.setVisibility(View.VISIBLE);
                    hint.setText(getString(R.string.no_post));
                    //加载等待框
                    loadingDialog.show();
                    getPostList();
                }else {
                    hint.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void finish() {
        // hFlag is raised before the activity finishes so that pending handler messages are
        // dropped.
        hFlag = true;
        super.finish();
    }

    /**
     * 取消收藏的回调接口
     */
    AttentionAdapter.CancelStore cancelStore = new AttentionAdapter.CancelStore() {
        // The row is removed locally first, so position must index currentList as the adapter
        // reported it. The server call follows, and its outcome is only shown as a toast.
        @Override
        public void cancelStore(String objectId, String objectType, int position) {
            currentList.remove(position);
            currentAdapter.setList(currentList);
            currentAdapter.notifyDataSetChanged();
            store(objectId, objectType);
        }
    };

    private void store(String objectId, String objectType){
        // The dialog is shown only if not already up; any handler message later dismisses it.
        if(!loadingDialog.isShowing()){
            loadingDialog.show();
        }
        //生成Post请求的list
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        list.add(new BasicNameValuePair("objectId", objectId));
        list.add(new BasicNameValuePair("objectType", objectType));
        //开启post连接线程
        ConnectionPostThread connectionPostThread = new ConnectionPostThread(
                "https://www.appserver.example/api/common/favorite",list, false, new HttpComplete() {
            @Override
            public void clientOk(String result) {
                // what 0 carries the server's "message" text. If the reply is not JSON or has no
                // such field, obj stays null and the message is still sent.
                Message message = new Message();
                message.what = 0;
                try {
                    message.obj = new JSONObject(result).getString("message");
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    handler.sendMessage(message);
                    e.printStackTrace();
                }

            }

            @Override
            public void clientError() {
                // Error and failure both map to what -1, which shows a network toast and then
                // stops any refresh.
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void clientFailed() {
                handler.sendEmptyMessage(-1);
            }
        });
        connectionPostThread.start();
    }


    /**
     * Requests one page of saved companies for the company tab, using companyPage as it stands;
     * callers set or advance the counter first.
     */
    public void getCompanyList(){
        if(companyList == null) companyList = new ArrayList<Map<String, Object>>();
        //生成Post请求的list
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        list.add(new BasicNameValuePair("userId", userId));
        list.add(new BasicNameValuePair("pageNo", "" + companyPage));
        list.add(new BasicNameValuePair("pageSize", "10"));
        //开启post连接线程
        ConnectionPostThread connectionPostThread = new ConnectionPostThread("https://www.appserver.example/api/history/favorite_company_list",list, false, new HttpComplete() {
            @Override
            public void clientOk(String result) {
                Message message = new Message();
                // arg1 tags the reply with its tab, so the handler updates companyList even if the
                // user has switched tabs meanwhile.
                message.arg1 = R.id.me_attention_rb1;
                List<Map<String,Object>> companyList = jsonCompanyList(result);
                // If updata is set, the page replaces the list (6); otherwise it is appended (5).
                if(updata){
                    message.what = 6;
                    updata = false;
                }else {
                    message.what = 5;
                }
                // An empty page lowers the counter. During load-more it becomes what 2 and nothing
                // is appended. Otherwise the empty list is still delivered, so a pull-down clears
                // the tab, and a first page of 1 drops to 0, so the next pull-up asks for page 1
                // again.
                if(companyList == null || companyList.size() == 0){
                    companyPage--;
                    if(loadMore){
                        handler.sendEmptyMessage(2);
                        return;
                    }
                }
                message.obj = companyList;
                handler.sendMessage(message);
            }

            @Override
            public void clientError() {
                // Only load-more requests roll back on error, because a refresh or first load has
                // already reset the page to its starting value.
                if(loadMore) companyPage--;
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void clientFailed() {
                if(loadMore) companyPage--;
                handler.sendEmptyMessage(-1);
            }
        });
        connectionPostThread.start();
    }
    /**
     * Builds one map per entry of data.companyList, keeping every field as a string. getString
     * throws on a missing key, so parsing stops at the first incomplete entry and keeps the
     * entries parsed before it. A reply without data yields an empty list, which callers treat as
     * an empty page.
     */
    private List<Map<String,Object>> jsonCompanyList(String result){

        List<Map<String,Object>> newList = new ArrayList<Map<String, Object>>();
        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        JSONObject jsonObject1 = null;
        try {
            jsonObject = new JSONObject(result).getJSONObject("data");
            jsonArray = jsonObject.getJSONArray("companyList");
            for(int i=0; i<jsonArray.length(); i++){
                Map<String ,Object> map = new HashMap<String, Object>();
                jsonObject1 = jsonArray.getJSONObject(i);
                map.put("companyId", jsonObject1.getString("companyId"));
                map.put("name", jsonObject1.getString("name"));
                map.put("logo", jsonObject1.getString("logo"));
                map.put("logoSmall", jsonObject1.getString("logoSmall"));
                map.put("registeredCapital", jsonObject1.getString("registeredCapital"));
                map.put("registeredTime", jsonObject1.getString("registeredTime"));
                map.put("legalPerson", jsonObject1.getString("legalPerson"));
                map.put("introduction", jsonObject1.getString("introduction"));
                map.put("countAgree", jsonObject1.getString("countAgree"));
                map.put("countDisagree", jsonObject1.getString("countDisagree"));
                map.put("countProtect", jsonObject1.getString("countProtect"));
                map.put("countComment", jsonObject1.getString("countComment"));
                map.put("countReply", jsonObject1.getString("countReply"));
                map.put("rank", jsonObject1.getString("rank"));
                map.put("sequence", jsonObject1.getString("sequence"));
                newList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newList;
    }
    /**
     * Same flow as getCompanyList, for the manager tab: it uses executivePage and tags replies
     * with the second radio id.
     */
    public void getExecutiveList(){
        if(executiveList == null) executiveList = new ArrayList<Map<String, Object>>();
        //生成Post请求的list
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        list.add(new BasicNameValuePair("userId", userId));
        list.add(new BasicNameValuePair("pageNo", "" + executivePage));
        list.add(new BasicNameValuePair("pageSize", "10"));
        //开启post连接线程
        ConnectionPostThread connectionPostThread = new ConnectionPostThread("https://www.appserver.example/api/history/favorite_manager_list",list, false, new HttpComplete() {
            @Override
            public void clientOk(String result) {
                Message message = new Message();
                message.arg1 = R.id.me_attention_rb2;
                List<Map<String,Object>> executiveList = jsonExecutive(result);
                if(updata){
                    updata = false;
                    message.what = 6;
                }else {
                    message.what = 5;
                }
                if(executiveList == null || executiveList.size() == 0){
                    executivePage--;
                    if(loadMore){
                        handler.sendEmptyMessage(2);
                        return;
                    }
                }
                message.obj = executiveList;
                handler.sendMessage(message);
            }

            @Override
            public void clientError() {
                if(loadMore) executivePage--;
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void clientFailed() {
                if(loadMore) executivePage--;
                handler.sendEmptyMessage(-1);
            }
        });
        connectionPostThread.start();
    }
    /**
     * Reads data.managerList into maps of id, name, avatar, title and introduction. As with
     * companies, a parse error ends the list early rather than failing the call.
     */
    private List<Map<String,Object>> jsonExecutive(String result){
        List<Map<String,Object>> newList = new ArrayList<Map<String, Object>>();
        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        JSONObject jsonObject1 = null;
        try {
            jsonObject = new JSONObject(result).getJSONObject("data");
            jsonArray = jsonObject.getJSONArray("managerList");
            for(int i=0; i<jsonArray.length(); i++){
                Map<String ,Object> map = new HashMap<String, Object>();
                jsonObject1 = jsonArray.getJSONObject(i);
                map.put("managerId", jsonObject1.getString("managerId"));
                map.put("realName", jsonObject1.getString("realName"));
                map.put("avatar", jsonObject1.getString("avatar"));
                map.put("title", jsonObject1.getString("title"));
                map.put("introduction", jsonObject1.getString("introduction"));
                newList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("devlog", "ERROR");
        }
        return newList;
    }
    /**
     * Same flow as getCompanyList, for the topic tab: it uses postPage and tags replies with the
     * third radio id.
     */
    public void getPostList(){
        if(postList == null) postList = new ArrayList<Map<String, Object>>();
        //生成Post请求的list
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        list.add(new BasicNameValuePair("userId", userId));
        list.add(new BasicNameValuePair("pageNo", "" + postPage));
        list.add(new BasicNameValuePair("pageSize", "10"));
        //开启post连接线程
        ConnectionPostThread connectionPostThread = new ConnectionPostThread("https://www.appserver.example/api/history/favorite_topic_list",list, false, new HttpComplete() {
            @Override
            public void clientOk(String result) {
                Message message = new Message();
                message.arg1 = R.id.me_attention_rb3;
                List<Map<String,Object>> postList = jsonPostList(result);
                if(updata){
                    updata = false;
                    message.what = 6;
                }else {
                    message.what = 5;
                }
                if(postList == null || postList.size() == 0){
                    postPage--;
                    if(loadMore){
                        handler.sendEmptyMessage(2);
                        return;
                    }
                }
                message.obj = postList;
                handler.sendMessage(message);
            }

            @Override
            public void clientError() {
                if(loadMore) postPage--;
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void clientFailed() {
                if(loadMore) postPage--;
                handler.sendEmptyMessage(-1);
            }
        });
        connectionPostThread.start();
    }
    /**
     * Reads data.topicList. The three flags become Booleans and the other topic fields stay
     * strings, which is why the maps hold Object values.
     */
    private List<Map<String,Object>> jsonPostList(String result){
        List<Map<String,Object>> newList = new ArrayList<Map<String, Object>>();
        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        JSONObject jsonObject1 = null;
        JSONObject jsonObject2 = null;
        try {
            jsonObject = new JSONObject(result).getJSONObject("data");
            jsonArray = jsonObject.getJSONArray("topicList");
            for(int i=0; i<jsonArray.length(); i++){
                jsonObject1 = jsonArray.getJSONObject(i);
                Map<String,Object> map = new HashMap<String, Object>();
                map.put("commentId", jsonObject1.getString("commentId"));
                map.put("title", jsonObject1.getString("title"));
                map.put("content", jsonObject1.getString("content"));
                map.put("commentTime", jsonObject1.getString("commentTime"));
                map.put("countAgree", jsonObject1.getString("countAgree"));
                map.put("countDisagree", jsonObject1.getString("countDisagree"));
                map.put("countReply", jsonObject1.getString("countReply"));
                map.put("isHot", jsonObject1.getBoolean("isHot"));
                map.put("isElite", jsonObject1.getBoolean("isElite"));
                map.put("isTop", jsonObject1.getBoolean("isTop"));
                map.put("objectId", jsonObject1.getString("objectId"));
                map.put("objectType", jsonObject1.getString("objectType"));
                //添加用户信息
                jsonObject2 = jsonObject1.getJSONObject("user");
                map.put("userId", jsonObject2.getString("userId"));
                map.put("username", jsonObject2.getString("username"));
                map.put("avatar", jsonObject2.getString("avatar"));
                //图片
                List<Map<String,String>> pictureList = new ArrayList<Map<String, String>>();
                JSONArray jsonArray2 = jsonObject1.getJSONArray("pictureList");
                for(int k=0; k<jsonArray2.length(); k++){
                    Map<String,String> map1 = new HashMap<String, String>();
                    map1.put("path", jsonArray2.getJSONObject(k).getString("path"));
                    map1.put("thumbnail", jsonArray2.getJSONObject(k).getString("thumbnail"));
                    pictureList.add(map1);
                }
                map.put("pictureList", pictureList);
                newList.add(map);
            }

        } catch (JSONException e) {
            Log.i("devlog", "ERROR");
            e.printStackTrace();
        }

        return newList;
    }

    /**
     * Runs each reply on the thread that created the activity, so the views and dialog are touched
     * there rather than on the network thread.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg){
            if(!hFlag){
                if(loadingDialog.isShowing()) loadingDialog.dismiss();
                // Any message ends a load-more. A reply that comes after a new pull-up has started
                // also clears the flag for that newer request.
                if(loadMore) loadMore = false;
                //发出请求的那个标签的列表，不一定是现在显示的
                List<Map<String,Object>> tabList = msg.arg1 == R.id.me_attention_rb1 ? companyList
                        : msg.arg1 == R.id.me_attention_rb2 ? executiveList : postList;
                switch (msg.what){
                    case -1://网络错误
                        new ToastDialog(MeAttentionActivity.this, R.style.Translucent_NoTitle, "请检查网络设置").show();
                        // After the toast, a what 1 message is queued to stop the pull-to-refresh
                        // spinner.
                        handler.sendEmptyMessage(1);
                        break;
                    case 0://提示服务器返回的消息
                        new ToastDialog(MeAttentionActivity.this, R.style.Translucent_NoTitle, (String) msg.obj).show();
                        break;
                    case 2://没有更多数据
                        new ToastDialog(MeAttentionActivity.this, R.style.Translucent_NoTitle,
                                "暂时没有更多数据,请稍后重试").show();
                        handler.sendEmptyMessage(1);
                        break;
                    case 6://更新UI
                        if(currentList == null) currentList = new ArrayList<Map<String, Object>>();
                        // The list is cleared and refilled in place rather than replaced. This
                        // keeps the same object that currentList and the adapter hold, so the
                        // visible tab updates without reassigning either.
                        tabList.clear();
                        tabList.addAll((List<Map<String, Object>>) msg.obj);
                        currentAdapter.setList(currentList);
                        currentAdapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(1);
                        // The hint keeps whatever text the last tab switch gave it; only its
                        // visibility follows currentList.
                        if(currentList.size() == 0){
                            hint.setVisibility(View.VISIBLE);
                        }else {
                            hint.setVisibility(View.GONE);
                        }
                        break;
                    case 5://更新UI
                        if(currentList == null) currentList = new ArrayList<Map<String, Object>>();
                        // Appends the new page after the rows already loaded; for example, 10 rows
                        // plus a page of 4 gives 14.
                        tabList.addAll((List<Map<String, Object>>) msg.obj);
                        currentAdapter.setList(currentList);
                        currentAdapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(1);
                        if(currentList.size() == 0){
                            hint.setVisibility(View.VISIBLE);
                        }else {
                            hint.setVisibility(View.GONE);
                        }
                        break;
                    case 1://停止刷新
                        // Only stops the indicator if a refresh is actually in progress.
                        if(listView.isRefreshing()) listView.onRefreshComplete();
                        break;
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is lowered by one before indexing currentList, so position 1 opens
        // the first entry. The checked tab then picks which detail screen and id key are used.
        Map<String, Object> map = currentList.get(position - 1);
        Intent intent = new Intent();
        switch (radioGroup.getCheckedRadioButtonId()){
            case R.id.me_attention_rb1: //公司
                intent.setClass(this, CompanyActivity.class);//跳转到公司详情
                intent.putExtra("companyId", (String)map.get("companyId"));
                break;
            case R.id.me_attention_rb2: //高管
                intent.setClass(this, PersonActivity.class);//跳转到个人详情
                intent.putExtra("managerId", (String)map.get("managerId"));
                break;
            case R.id.me_attention_rb3: //帖子
                intent.setClass(this, PostDetailActivity.class);//跳转到帖子详情
                intent.putExtra("commentId", (String)map.get("commentId"));
                break;
        }
        startActivity(intent);
    }
}
