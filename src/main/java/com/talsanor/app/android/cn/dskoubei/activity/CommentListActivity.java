/*
 * Shows a paged list of comments on one object, named by objectId and objectType from the
 * launching intent, and lets the user post a new comment. getList posts a page request on a
 * background thread. Its callbacks parse the JSON and post a message code to handler, which runs
 * on the main thread and appends, replaces or reports on the list, then ends the refresh
 * animation. Pull-down resets page to 1 and sets updata so the next result replaces the list;
 * pull-up increments page so the result is appended. send posts a comment and, when the returned
 * status is 1, reloads from page 1, while hFlag makes handler ignore messages once finish has been
 * called.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.adapter.CommentListAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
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

public class CommentListActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
    MyApplication application;
    TextView numCount;
    ImageView back;
    PullToRefreshListView listView;
    /**
     * Both defaults are overwritten in onCreate whenever the launching intent is non-null, so they
     * become null if those extras are absent.
     */
    String objectId = "";
    String objectType = "1";
    TextView iComment;
    EditText content;
    Button save;
    LoadingDialog loadingDialog;
    /**
     * One-based page number sent as pageNo. Pull-up increments it before the request, and failed
     * or empty responses step it back.
     */
    int page = 1;
    /**
     * Set by finish; handler drops every message while it is true, so replies arriving after the
     * screen closes touch no views.
     */
    boolean hFlag = false;
    /**
     * When true, the next non-empty getList reply is posted with code 6 and replaces commentList
     * instead of being appended; the callback resets it to false.
     */
    boolean updata;
    /**
     * Total comment count from the last successful reply, written by the network callback and
     * shown by the CLOSE case.
     */
    String count;
    /**
     * Message codes for handler; the replacing refresh uses code 6, which has no named constant.
     */
    final int UPDATA = 0;
    final int FAIL = 1;
    final int ERROR = 2;
    final int CLOSE = 3;
    final int NOMORE = 4;
    LinearLayout linearLayout;
    @Override
    public void finish() {
        // Set before super.finish so messages already queued for handler are ignored.
        hFlag = true;
        super.finish();
    }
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.setTheme(R.style.Theme_Timetodo);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_comment_list);
        Intent intent = getIntent();
        if (intent != null) {
            objectId = intent.getStringExtra("objectId");
            objectType = intent.getStringExtra("objectType");
        }
        // initView must run before getList and loadingDialog.show because it creates
        // loadingDialog, listView and the adapter that handler uses.
        initView();

        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
        getList();
        // The dialog is dismissed by handler on the first message that comes back, whatever its
        // code.
        loadingDialog.show();
    }
    /**
     * 获取列表数据
     */
    List<Map<String, String>> commentList;
    /**
     * Built in initView while commentList is still null, because getList creates the list only
     * afterwards; the adapter receives the real list through setList in handler.
     */
    CommentListAdapter commentListAdapter;
    /**
     * Requests page `page` of 10 comments on a new ConnectionPostThread. The callbacks run off the
     * main thread, so they only adjust page and post messages to handler. A status 0 reply posts
     * FAIL with the server message, and an empty commentList posts NOMORE. Otherwise the parsed
     * list goes out as code 6 or UPDATA, depending on updata.
     */
    private void getList() {
        if (commentList == null) {
            commentList = new ArrayList<Map<String, String>>();
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("objectType", objectType));
        params.add(new BasicNameValuePair("pageNo", page + ""));
        params.add(new BasicNameValuePair("pageSize", "10"));
        params.add(new BasicNameValuePair("objectId", objectId));
        params.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        new ConnectionPostThread("https://www.reviews.example/api/comment/comment_list", params, false, new HttpComplete() {
            @Override
            public void clientOk(String str) {
                Message msg;
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    msg = new Message();
                    //status为0时返回错误信息
                    if (jsonObject.getInt("status") == 0) {
                        // Rolls back the increment from a pull-up so the same page is asked for
                        // again. For example, a failed request for page 3 leaves page at 2, and
                        // the next pull-up asks for 3 again.
                        if (page > 1) {
                            page--;
                        }
                        msg.what = FAIL;
                        msg.obj = jsonObject.getString("message");
                        handler.sendMessage(msg);
                    } else {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        //赋值总评论数
                        count=dataObject.getString("count");
                        JSONArray jsonArray = dataObject.getJSONArray("commentList");
                        if (jsonArray == null || jsonArray.length() == 0) {
                            // Steps page back so the next pull-up asks for the same page number
                            // again.
                            page--;
                            handler.sendEmptyMessage(NOMORE);
                        } else {
                            // updata is cleared here, so only the first reply after a pull-down or
                            // a successful post replaces the list.
                            if (updata) {
                                msg.what = 6;
                                updata = false;
                            } else {
                                msg.what = UPDATA;
                            }
                            msg.obj = jsonComment(jsonArray);
                            handler.sendMessage(msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void clientError() {
                // Network errors and failures both roll back a pull-up increment and show the
                // error dialog through ERROR.
                if (page > 1) {
                    page--;
                }
                handler.sendEmptyMessage(ERROR);
            }
            @Override
            public void clientFailed() {
                if (page > 1) {
                    page--;
                }
                handler.sendEmptyMessage(ERROR);
            }
        }).start();
    }

    /**
     * 解析评论列表
     */
    public List<Map<String, String>> jsonComment(JSONArray jsonArray) {
        List<Map<String, String>> newList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Map<String, String> commentMap = new HashMap<String, String>();
                commentMap.put("commentId", jsonObject.getString("commentId"));
                commentMap.put("content", jsonObject.getString("content"));
                commentMap.put("commentTime", jsonObject.getString("commentTime"));
                commentMap.put("countAgree", jsonObject.getString("countAgree"));
                commentMap.put("countDisagree", jsonObject.getString("countDisagree"));
                commentMap.put("countReply", jsonObject.getString("countReply"));

                JSONObject userobject = jsonObject.getJSONObject("user");
                commentMap.put("userId", userobject.getString("userId"));
                commentMap.put("username", userobject.getString("username"));
                commentMap.put("avatar", userobject.getString("avatar"));

                newList.add(commentMap);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newList;
    }

    /**
     * Looks up the views and wires the listeners. The input row in linearLayout is only made
     * visible when the comment label is tapped.
     */
    private void initView() {
        numCount= (TextView) findViewById(R.id.comment_list_count);
        back = (ImageView) findViewById(R.id.comment_list_back);
        back.setOnClickListener(this);

        listView = (PullToRefreshListView) findViewById(R.id.comment_list_listview);

        iComment = (TextView) findViewById(R.id.comment_list_comment);
        iComment.setOnClickListener(this);

        content = (EditText) findViewById(R.id.post_detail_reply);
        save = (Button) findViewById(R.id.post_detail_send);
        save.setOnClickListener(this);
        linearLayout = (LinearLayout) findViewById(R.id.company_save_edit);
        commentListAdapter=new CommentListAdapter(CommentListActivity.this,commentList);
        listView.getRefreshableView().setAdapter(commentListAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resets to the first page and marks the reply as a replacement rather than an
                // append.
                page = 1;
                updata = true;
                getList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for the next page; the getList callbacks undo this if the request fails or
                // comes back empty.
                page ++;
                getList();
            }
        });
        listView.getRefreshableView().setOnItemClickListener(this);
        loadingDialog=new LoadingDialog(this,R.style.Translucent_NoTitle,true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post_detail_send:
                send();
                break;
            case R.id.comment_list_back:
                finish();
                break;
            case R.id.comment_list_comment:
                linearLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Posts the typed text as a new comment, and an empty field only shows a toast. Every parsed
     * server reply, success or not, goes through the FAIL case with the status in arg1 and the
     * server message in obj.
     */
    private void send() {
        if ("".equals(content.getText().toString())) {
            new ToastDialog(this, R.style.Translucent_NoTitle, "请输入你要发表的评论").show();
            return;
        }
        // Guarded so a dialog already showing from the list load is not shown twice.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("objectId", objectId));
        params.add(new BasicNameValuePair("objectType", objectType));
        params.add(new BasicNameValuePair("content", content.getText().toString()));
        params.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        new ConnectionPostThread("https://www.reviews.example/api/comment/topic_save", params, false, new HttpComplete() {
            @Override
            public void clientOk(String str) {
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    Message msg = new Message();
                    msg.what = FAIL;
                    msg.arg1 = jsonObject.getInt("status");
                    msg.obj = jsonObject.getString("message");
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
        }).start();
    }
    /***
     * 处理网络返回数据
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!hFlag) {
                // Every reply ends the loading state, whatever its code.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                switch (msg.what) {
                    case UPDATA:
                        if (commentList == null) {
                            commentList = new ArrayList<Map<String, String>>();
                        }
                        // Appends the new page to the list the adapter already shows. CLOSE then
                        // updates the count label and stops the refresh animation.
                        commentList.addAll((List<Map<String, String>>) msg.obj);
                        commentListAdapter.setList(commentList);
                        commentListAdapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(CLOSE);
                        break;
                    case FAIL:
                        if (listView.isRefreshing()) {
                            listView.onRefreshComplete();
                        }
                        // arg1 carries a status only for replies from send; FAIL messages from
                        // getList leave arg1 at 0, so they only show the message. Status -1 opens
                        // LoginActivity, and status 1 clears the input and reloads page one as a
                        // replacement. Any status other than -1 shows the server message.
                        if (msg.arg1 == -1) {
                            startActivity(new Intent(CommentListActivity.this, LoginActivity.class));
                        } else {
                            if (msg.arg1 == 1) {
                                content.setText("");
                                page = 1;
                                updata=true;
                                getList();
                            }
                            new ToastDialog(CommentListActivity.this, R.style.Translucent_NoTitle, (String) msg.obj).show();
                        }
                        break;
                    case CLOSE:
                        numCount.setText("用户评论（"+count+"条）");
                        if (listView.isRefreshing()) {
                            listView.onRefreshComplete();
                        }
                        break;
                    case ERROR:
                        // After the dialog, CLOSE updates the count label and stops any refresh
                        // animation.
                        new HttpErrorDialog(CommentListActivity.this).show();
                        handler.sendEmptyMessage(CLOSE);
                        break;
                    case NOMORE:
                        new ToastDialog(CommentListActivity.this, R.style.Translucent_NoTitle, "没有更多评论，请稍后重试...").show();
                        handler.sendEmptyMessage(CLOSE);
                        break;
                    case 6:
                        if (commentList == null) {
                            commentList = new ArrayList<Map<String, String>>();
                        }
                        // Empties the old list and then swaps in the new page as commentList, so
                        // the adapter is pointed at a list holding only the first page.
                        commentList.clear();
                        commentList = (List<Map<String, String>>) msg.obj;
                        commentListAdapter.setList(commentList);
                        commentListAdapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(CLOSE);
                        break;
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is reduced by one before indexing commentList, and the detail
        // screen receives only the commentId.
        Map<String,String> map= commentList.get(position-1);
        Intent intent=new Intent(this,CommentDetailActivity.class);
        intent.putExtra("commentId",map.get("commentId"));
        startActivity(intent);
    }
}
