/*
 * Lets the user search posts by keyword on a remote endpoint, list the matches and open a detail
 * screen for a tapped row. Pressing the keyboard's search action shows a loading dialog and starts
 * a ConnectionPostThread with the token, the keyword and a first page of 20. Its callbacks parse
 * the reply and post a Message to handler. On the main thread, handler either puts the new list
 * into the adapter or shows a toast dialog with the error text. postList stays null until the
 * first successful reply, and setHint tells that case apart from an empty result.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.adapter.CommentPostListAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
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
 * The activity is its own click listener, so the back button goes to onClick and list rows go to
 * onItemClick.
 */
public class SearchPostActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
    TextView back;
    EditText context;

    ListView listView;
    CommentPostListAdapter postListAdapter;
    TextView hint;
    /**
     * Null means nothing has been searched yet, while an empty list means no matches. onItemClick
     * indexes into it by row position, so it must stay the same list the adapter shows.
     */
    List<Map<String, Object>> postList;

    LoadingDialog loadingDialog;


    MyApplication application;


    /**
     * Shown when a search returned zero items.
     */
    final String NOITEM = "抱歉，没有搜索到相关帖子详情";
    /**
     * Shown while postList is still null.
     */
    final String NULL = "请输入您要搜索的帖子名称";

    /**
     * Values for Message.what that are read by handler's switch.
     */
    final int FAIL = 0;
    final int OK = 1;

    @Override
    protected void onResume() {
        super.onResume();

        // Lifecycle events are forwarded to the Bugtags SDK so that its reporting follows this
        // screen.
        Bugtags.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();

        Bugtags.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch is reported to Bugtags first, and normal dispatch then runs with its result
        // unchanged.
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme and window feature are set before setContentView so that they take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            this.setTheme(R.style.Theme_Timetodo);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//以竖屏模式显示
        setContentView(R.layout.activity_company_search);

        // This runs after setContentView, because the findViewById calls in initView need the
        // inflated layout.
        initView();
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
    }

    /**
     * Example: null shows the search prompt, a size of 0 shows the no-results text, and a size of
     * 3 hides the hint.
     */
    public void setHint(){
        if (postList == null){

            hint.setVisibility(View.VISIBLE);
            hint.setText(NULL);
        }else{
            if (postList.size() == 0){
                hint.setVisibility(View.VISIBLE);
                hint.setText(NOITEM);

            }else{
                hint.setVisibility(View.GONE);

            }
        }
    }
    private void initView(){
        back = (TextView) findViewById(R.id.search_back);
        context = (EditText) findViewById(R.id.search_context);
        context.setHint("找热帖");

        listView = (ListView) findViewById(R.id.search_listView);
        hint = (TextView) findViewById(R.id.search_textView);


        // postList is still null here, so the adapter starts without data until handler passes a
        // list through setList.
        postListAdapter = new CommentPostListAdapter(this, postList);
        // A single dialog is created here and reused for every search.
        loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);
        setView();
    }

    private void setView(){

        setHint();
        back.setOnClickListener(this);

        listView.setAdapter(postListAdapter);
        listView.setOnItemClickListener(this);


        // This makes the keyboard's action key deliver IME_ACTION_SEARCH to the listener below.
        context.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        context.setImeActionLabel("搜索", EditorInfo.IME_ACTION_SEARCH);
        context.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    // Empty text starts no request, but the action is still consumed below. Text
                    // made only of spaces does still search.
                    if(!"".equals(context.getText().toString())){
                        // The guard avoids a second show while the dialog is already up. A new
                        // request is still started either way.
                        if (loadingDialog != null && !loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }

                        List<NameValuePair> list = new ArrayList<>();
                        list.add(new BasicNameValuePair("token",KouBei.USERTOKEN));
                        list.add(new BasicNameValuePair("keyword",context.getText().toString()));
                        // The request always asks for page 0 of size 20, and no later page is ever
                        // requested.
                        list.add(new BasicNameValuePair("pageNo","0"));
                        list.add(new BasicNameValuePair("pageSize","20"));

                        ConnectionPostThread connection = new ConnectionPostThread("https://www.app-host.example/api/search/topic", list, true, new HttpComplete() {
                            @Override
                            public void clientOk(String result) {
                                // 解析到新的列表，交给handler在主线程替换adapter的列表
                                Message message = new Message();
                                message.what = OK;
                                // The JSON is parsed inside the callback before the message is
                                // queued, so parsing does not run in handler.
                                message.obj = jsonPostList(result);
                                handler.sendMessage(message);
                            }

                            @Override
                            public void clientFailed() {
                                // Both the failed and the error callbacks send FAIL with the same
                                // text.
                                Message message = new Message();
                                message.what = FAIL;
                                message.obj = "请检查网络设置";
                                handler.sendMessage(message);
                            }

                            @Override
                            public void clientError() {
                                Message message = new Message();
                                message.what = FAIL;
                                message.obj = "请检查网络设置";
                                handler.sendMessage(message);
                            }
                        });
                        connection.start();
                    }
                    // Returning true consumes the search action, and any other action returns
                    // false for default handling.
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Each topic becomes one flat map: text fields as strings, isHot/isElite/isTop as booleans,
     * the user fields copied to top-level keys, and pictureList as a list of path/thumbnail maps.
     * The try wraps the whole loop, so a JSONException returns the topics parsed so far. For
     * example, if the third topic lacks "title", the first two are returned.
     */
    private List<Map<String,Object>> jsonPostList(String result){
        List<Map<String,Object>> newList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(result);

            // When status is 0, a FAIL message carrying the server's message is queued, but
            // parsing continues. If data or topicList is then missing, the result is an empty
            // list, so clientOk also queues OK after the FAIL.
            if (jsonObject.getInt("status") == 0) {
                Message message = new Message();
                message.what = FAIL;
                message.obj = jsonObject.getString("message");
                handler.sendMessage(message);
            }

            JSONArray arr = jsonObject.getJSONObject("data").getJSONArray("topicList");
            for (int i = 0; i < arr.length(); i++){
                JSONObject obj = arr.getJSONObject(i);
                Map<String,Object> map = new HashMap<>();

                map.put("commentId", obj.getString("commentId"));
                map.put("title", obj.getString("title"));
                map.put("content", obj.getString("content"));
                map.put("commentTime", obj.getString("commentTime"));
                map.put("countAgree", obj.getString("countAgree"));
                map.put("countDisagree", obj.getString("countDisagree"));
                map.put("countReply", obj.getString("countReply"));
                map.put("isHot", obj.getBoolean("isHot"));
                map.put("isElite", obj.getBoolean("isElite"));
                map.put("isTop", obj.getBoolean("isTop"));
                map.put("objectId", obj.getString("objectId"));
                map.put("objectType", obj.getString("objectType"));

                //userInfo
                JSONObject userObj = obj.getJSONObject("user");

                map.put("userId", userObj.getString("userId"));
                map.put("username", userObj.getString("username"));
                map.put("avatar", userObj.getString("avatar"));

                // Each picture keeps only its path and thumbnail strings.
                List<Map<String,String>> imgList = new ArrayList<>();
                JSONArray pictureArr = obj.getJSONArray("pictureList");
                for (int j = 0; j < pictureArr.length(); j++){
                    Map<String,String> imgMap = new HashMap<>();
                    imgMap.put("path", pictureArr.getJSONObject(j).getString("path"));
                    imgMap.put("thumbnail", pictureArr.getJSONObject(j).getString("thumbnail"));

                    imgList.add(imgMap);
                }
                map.put("pictureList", imgList);

                newList.add(map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newList;
    }
    /**
     * The field is created while the activity is built on the main thread, so handleMessage runs
     * there and can touch views.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish() set hFlag are dropped, so no dialog is shown on
            // a finishing activity.
            if(!hFlag){
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                // This call reflects the list as it was before the message. In the OK case setHint
                // runs again once postList has been replaced.
                setHint();
                switch (msg.what) {
                    case FAIL:
                        ToastDialog toastDialog = new ToastDialog(SearchPostActivity.this, R.style.Translucent_NoTitle, (String) msg.obj);
                        toastDialog.show();

                        break;
                    case OK:
                        // Each search replaces the whole list rather than adding to it.
                        postList = (List<Map<String, Object>>) msg.obj;
                        setHint();
                        postListAdapter.setList(postList);
                        postListAdapter.notifyDataSetChanged();

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The soft keyboard is hidden using the window token of the currently
                        // focused view, after results arrive.
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(getCurrentFocus()
                                            .getWindowToken(),
                                    0);
                        }
                        break;
                }
            }

        }
    };
    /**
     * Set only by finish and read by handler.
     */
    boolean hFlag = false;
    public void finish(){
        // The flag is set before super.finish so that later handler messages are ignored.
        hFlag = true;
        super.finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.search_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent(this, PostDetailActivity.class);
        // The row position indexes postList directly, and that row's commentId is passed as an
        // extra to PostDetailActivity.
        intent.putExtra("commentId", (String) postList.get(position).get("commentId"));
        startActivity(intent);
    }
}
