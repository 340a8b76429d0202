/*
 * Shows a user's history in three radio-button tabs (type codes 0, 1 and 2). Each tab keeps its
 * own page counter and row list, and a shared list reference points at the tab on screen. Each
 * fetch POSTs the user id, the tab's type code, the token and a page number to one endpoint on a
 * ConnectionPostThread. Its callback parses the reply into row maps and posts a Message, tagged
 * with the tab's button id, to the handler. The handler appends or replaces that tab's rows,
 * redraws the adapter and ends the pull-to-refresh state. Tapping a row opens a company or post
 * screen chosen by the row's history type.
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
import com.talsanor.app.android.cn.dskoubei.adapter.MePraiseMixAdapter;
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

public class MePraiseActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    ImageView back;
    TextView content;
    PullToRefreshListView listView;
    MePraiseMixAdapter mePraiseMixAdapter;
    int title;
    RadioGroup radioGroup;
    /**
     * Page counters start at 1. A pull-down resets the checked tab's counter to 1 and a pull-up
     * raises it. An empty reply lowers it again, so the next pull-up asks for the same page.
     */
    int praisePage = 1,stepPage = 1, coverPage = 1;
    /**
     * list points at the list of the tab on screen and starts as praiseList; onCheckedChanged
     * repoints it, and the adapter and onItemClick read rows through it.
     */
    List<Map<String, Object>> praiseList = new ArrayList<>(),stepList = new ArrayList<>(),coverList = new ArrayList<>(),list = praiseList;
    /**
     * Set by a pull-up so that an empty reply shows a no-more-data toast instead of stopping
     * silently; the handler clears it for every message it handles.
     */
    boolean loadMore = false;
    /**
     * Becomes true in finish; from then on handleMessage ignores all messages, so late replies do
     * not open dialogs or touch views of a finishing activity.
     */
    boolean hFlag = false;
    /**
     * Message code sent by both failure callbacks; switch labels must differ, so it cannot take
     * any of 0, 1, 2, 3 or 6.
     */
    final int ERROR = 100;
    TextView hint;
    LoadingDialog loadingDialog;
    MyApplication application;

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause reach Bugtags after the framework call, while touch events reach it
        // before the activity dispatches them.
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
        // The style is applied only on API 19 and above, and it must come before setContentView to
        // affect the inflated layout.
        if (Build.VERSION.SDK_INT >= 19) {
            setTheme(R.style.Theme_Timetodo);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_me_praise);
        Intent intent = getIntent();
        if(intent != null){
            // A missing title extra reads as 0, which picks the string-resource titles; any other
            // value picks the fixed literal titles in setView and setContent.
            title = intent.getIntExtra("title",0);
            userId = intent.getStringExtra("userId");
        }
        // initView must run before setView, because setView attaches listeners to the views it
        // finds and the loadingDialog it builds is shown just below.
        initView();
        application = (MyApplication)getApplication();
        application.init();
        application.addActivity(this);
        setView();
        loadingDialog.show();
        // Only the first tab is fetched at start; the other tabs fetch their first page when they
        // are checked while their list is empty.
        getPraiseList();
    }

    /**
     * Rows are built from data.historyList. Each kept row is the type-specific map plus
     * historyType, lastOpTime and countOp. A JSONException stops parsing and returns the rows
     * built so far, so a bad reply gives a partial or empty list rather than null. Example:
     * entries of types 1, 2 and 4 give two rows.
     */
    private List<Map<String,Object>> getList(String response){
        List<Map<String, Object>> newList = new ArrayList<>();
        Map<String,Object> map = null;
        JSONObject jsonObject;
        JSONArray jsonArray;
        try {
            Log.i("zhang",response);
            jsonObject = new JSONObject(response).getJSONObject("data");
            jsonArray = jsonObject.getJSONArray("historyList");
            for (int i = 0;i < jsonArray.length();i++){
                jsonObject = jsonArray.getJSONObject(i);
                // Type 1 rows are parsed as companies and type 4 rows as posts; rows of any other
                // type have no row to show here and are skipped.
                if (jsonObject.getInt("historyType") == 1) {
                    map = jsonCompany(jsonObject);
                }else if (jsonObject.getInt("historyType") == 4) {
                    map = jsonPost(jsonObject);
                }else {
                    continue;
                }
                // Stored as an int; onItemClick casts it back to choose which screen to open.
                map.put("historyType",jsonObject.getInt("historyType"));
                map.put("lastOpTime",jsonObject.getString("lastOpTime"));
                map.put("countOp",jsonObject.getString("countOp"));
                newList.add(map);
            }
        } catch (JSONException e) {
            Log.i("zhang","ERROR");
            e.printStackTrace();
        }
        return newList;
    }

    /**
     * Copies a post entry, its nested user fields and its pictures into one map, each picture as a
     * path/thumbnail map. If a field is missing, the exception is caught and the map keeps only
     * the keys set before it; getList still adds that map as a row.
     */
    private Map<String,Object> jsonPost(JSONObject jsonObject){
        JSONObject object;
        Map<String,Object> map = new HashMap<>();
        try {
            map.put("commentId",jsonObject.getString("commentId"));
            map.put("title",jsonObject.getString("title"));
            map.put("content",jsonObject.getString("content"));
            map.put("commentTime",jsonObject.getString("commentTime"));
            map.put("countAgree",jsonObject.getString("countAgree"));
            map.put("countDisagree",jsonObject.getString("countDisagree"));
            map.put("countReply",jsonObject.getString("countReply"));
            map.put("isHot",jsonObject.getBoolean("isHot"));
            map.put("isElite",jsonObject.getBoolean("isElite"));
            map.put("isTop", jsonObject.getBoolean("isTop"));
            map.put("objectId",jsonObject.getString("objectId"));
            map.put("objectType",jsonObject.getString("objectType"));
            object = jsonObject.getJSONObject("user");
            map.put("userId",object.getString("userId"));
            map.put("username",object.getString("username"));
            map.put("avatar",object.getString("avatar"));
            List<Map<String,String>> pictureList = new ArrayList<>();
            Map<String,String> newMap;
            JSONArray newArray = jsonObject.getJSONArray("pictureList");
            for (int j = 0;j < newArray.length();j++){
                newMap = new HashMap<>();
                newMap.put("path",newArray.getJSONObject(j).getString("path"));
                newMap.put("thumbnail",newArray.getJSONObject(j).getString("thumbnail"));
                pictureList.add(newMap);
            }
            map.put("pictureList",pictureList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Copies a company entry's fields as strings. On a missing field the exception is caught and
     * the partly filled map is returned, as in jsonPost.
     */
    private Map<String,Object> jsonCompany(JSONObject jsonObject){
        Map<String, Object> map = new HashMap<>();
        try {
            map.put("companyId",jsonObject.getString("companyId"));
            map.put("name",jsonObject.getString("name"));
            map.put("logo",jsonObject.getString("logo"));
            map.put("logoSmall",jsonObject.getString("logoSmall"));
            map.put("logoSmall",jsonObject.getString("logoSmall"));
            map.put("registeredCapital",jsonObject.getString("registeredCapital"));
            map.put("registeredTime",jsonObject.getString("registeredTime"));
            map.put("legalPerson",jsonObject.getString("legalPerson"));
            map.put("introduction",jsonObject.getString("introduction"));
            map.put("countAgree",jsonObject.getString("countAgree"));
            map.put("countDisagree",jsonObject.getString("countDisagree"));
            map.put("countProtect",jsonObject.getString("countProtect"));
            map.put("countComment",jsonObject.getString("countComment"));
            map.put("countReply",jsonObject.getString("countReply"));
            map.put("rank",jsonObject.getString("rank"));
            map.put("sequence",jsonObject.getString("sequence"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    @Override
    public void finish() {
        // Set before super.finish so that messages still queued for the handler are dropped.
        hFlag = true;
        super.finish();
    }

    /**
     * 获取点赞的列表数据
     */
    private void getPraiseList(){
        if (praiseList == null){
            praiseList = new ArrayList<>();
        }
        // Requests page praisePage with type code "0". The callback picks what 6 (replace) when a
        // pull-down set updata, otherwise 1 (append), and clears updata either way.
        new ConnectionPostThread(URL, getConnectParam(praisePage,"0"), false, new HttpComplete() {
            @Override
            public void clientOk(String response) {
                Message message = new Message();
                // Tags the reply with its tab's button id, so the handler updates this tab's list
                // even if another tab is checked by then.
                message.arg1 = R.id.me_praise_rb1;
                List<Map<String, Object>> list = getList(response);
                if (updata) {
                    message.what = 6;
                    updata = false;
                } else {
                    message.what = 1;
                }
                if (list == null || list.size() == 0){
                    // An empty page undoes the page step. Example: a pull-up moves praisePage from
                    // 2 to 3, page 3 is empty, so it goes back to 2 and code 2 is sent. Without a
                    // pull-up, code 0 only ends refreshing, so an empty refresh keeps the old
                    // rows.
                    praisePage--;
                    if (loadMore){
                        handler.sendEmptyMessage(2);
                    }else {
                        handler.sendEmptyMessage(0);
                    }
                }else {
                    message.obj = list;
                    handler.sendMessage(message);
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

    private void getStepList(){
        if (stepList == null){
            stepList = new ArrayList<>();
        }
        // Same flow as getPraiseList, for type code "1", stepPage and the rb2 tag.
        new ConnectionPostThread(URL, getConnectParam(stepPage,"1"), false, new HttpComplete() {
            @Override
            public void clientOk(String response) {
                Message message = new Message();
                message.arg1 = R.id.me_praise_rb2;
                List<Map<String, Object>> list = getList(response);
                if (updata) {
                    message.what = 6;
                    updata = false;
                } else {
                    message.what = 1;
                }
                if (list == null || list.size() == 0){
                    stepPage--;
                    if (loadMore){
                        handler.sendEmptyMessage(2);
                    }else {
                        handler.sendEmptyMessage(0);
                    }
                }else {
                    message.obj = list;
                    handler.sendMessage(message);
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

    /**
     * Builds the POST form: the intent's userId, the type code, KouBei.USERTOKEN, the page as
     * decimal text (3 becomes "3") and a fixed pageSize of 20.
     */
    private List<NameValuePair> getConnectParam(int page,String type) {
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("userId", userId));
        list.add(new BasicNameValuePair("type",type));
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        list.add(new BasicNameValuePair("pageNo", "" + page));
        list.add(new BasicNameValuePair("pageSize", "20"));
        return list;
    }

    /**
     * 获取罩过的列表数据
     */
    private void getCoverList() {
        if (coverList == null) {
            coverList = new ArrayList<>();
        }
        // Same flow as getPraiseList, for type code "2", coverPage and the rb3 tag.
        new ConnectionPostThread(URL, getConnectParam(coverPage,"2"), false, new HttpComplete() {
            @Override
            public void clientOk(String response) {
                Log.i("zhang",response);
                Message message = new Message();
                message.arg1 = R.id.me_praise_rb3;
                List<Map<String, Object>> list = getList(response);
                if (updata) {
                    message.what = 6;
                    updata = false;
                } else {
                    message.what = 1;
                }
                if (list == null || list.size() == 0) {
                    coverPage--;
                    if (loadMore) {
                        handler.sendEmptyMessage(2);
                        // Here loadMore is also cleared in the callback itself, before the handler
                        // runs.
                        loadMore = false;
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    message.obj = list;
                    handler.sendMessage(message);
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

    private void initView() {
        back = (ImageView) findViewById(R.id.me_praise_back);
        content = (TextView) findViewById(R.id.me_praise_title);
        listView = (PullToRefreshListView) findViewById(R.id.me_praise_listview);
        mePraiseMixAdapter = new MePraiseMixAdapter(this);
        // The adapter sits on the inner ListView from getRefreshableView; that is the view whose
        // item clicks and positions onItemClick receives.
        listView.getRefreshableView().setAdapter(mePraiseMixAdapter);
        radioGroup = (RadioGroup) findViewById(R.id.me_praise_rg);
        hint = (TextView) findViewById(R.id.me_praise_textview);
        loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);
    }

    private void setView() {
        back.setOnClickListener(this);
        // title 0 shows the resource title for the first tab; other values show the literal one.
        if (title == 0) {
            content.setText(getString(R.string.me_praise));
        } else {
            content.setText("Ta赞过的");
        }
        radioGroup.setOnCheckedChangeListener(this);
        listView.getRefreshableView().setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // updata makes the reply replace the tab's rows (what 6) instead of appending; the
                // checked tab restarts at page 1.
                updata = true;
                switch (radioGroup.getCheckedRadioButtonId()){
                    case R.id.me_praise_rb1:
                        praisePage = 1;
                        getPraiseList();
                        break;
                    case R.id.me_praise_rb2:
                        stepPage = 1;
                        getStepList();
                        break;
                    case R.id.me_praise_rb3:
                        coverPage = 1;
                        getCoverList();
                        break;
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is raised before the fetch so the request asks for the next page;
                // loadMore makes an empty answer show the toast.
                loadMore = true;
                switch (radioGroup.getCheckedRadioButtonId()){
                    case R.id.me_praise_rb1:
                        praisePage++;
                        getPraiseList();
                        break;
                    case R.id.me_praise_rb2:
                        stepPage++;
                        getStepList();
                        break;
                    case R.id.me_praise_rb3:
                        coverPage++;
                        getCoverList();
                        break;
                }
            }
        });
    }

    /**
     * Sets the header for tab index 0, 1 or 2, using resource strings when title is 0; any other
     * index leaves the header unchanged.
     */
    public void setContent(int i){
        switch (i){
            case 0:
                if (title == 0) {
                    content.setText(getString(R.string.me_praise));
                } else {
                    content.setText("Ta赞过的");
                }
                break;
            case 1:
                if (title == 0) {
                    content.setText(getString(R.string.me_step));
                } else {
                    content.setText("Ta踩过的");
                }
                break;
            case 2:
                if (title == 0) {
                    content.setText(getString(R.string.me_cover));
                } else {
                    content.setText("Ta罩过的");
                }
                break;
        }
    }


    /**
     * Set by a pull-down; read and cleared in the fetch callback to pick message code 6 over 1.
     */
    boolean updata;
    /**
     * One endpoint serves all three tabs; only the type parameter differs.
     */
    final String URL = "https://www.appsite.example/api/history/mix_history";
    String userId;

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){
            case R.id.me_praise_rb1:
                setContent(0);
                mePraiseMixAdapter.setOp("点赞");
                list = praiseList;
                mePraiseMixAdapter.setList(list);
                mePraiseMixAdapter.notifyDataSetChanged();
                if (list == null||list.size() == 0){
                    loadingDialog.show();
                    getPraiseList();
                    hint.setVisibility(View.VISIBLE);
                    hint.setText(getString(R.string.no_praise));
                }else {
                    hint.setVisibility(View.GONE);
                }
                break;
            case R.id.me_praise_rb2:
                setContent(1);
                mePraiseMixAdapter.setOp("踩");
                list = stepList;
                mePraiseMixAdapter.setList(list);
                mePraiseMixAdapter.notifyDataSetChanged();
                if (list == null||list.size() == 0){
                    hint.setVisibility(View.VISIBLE);
                    hint.setText(getString(R.string.no_step));
                    loadingDialog.show();
                    getStepList();
                }else {
                    hint.setVisibility(View.GONE);
                }
                break;
            case R.id.me_praise_rb3:
                setContent(2);
                mePraiseMixAdapter.setOp("罩");
                list = coverList;
                mePraiseMixAdapter.setList(list);
                mePraiseMixAdapter.notifyDataSetChanged();
                if (list == null||list.size() == 0){
                    hint.setVisibility(View.VISIBLE);
                    hint.setText(getString(R.string.no_cover));
                    loadingDialog.show();
                    getCoverList();
                }else {
                    hint.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * 用handler处理页面的更新
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message handled first clears loadMore and dismisses the loading dialog,
            // including the code 3 the handler posts to itself.
            if (!hFlag) {
                if (loadMore)
                    loadMore = false;
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                // The list of the tab that sent the request (msg.arg1), which need not be the one
                // shown now.
                List<Map<String, Object>> tabList = msg.arg1 == R.id.me_praise_rb1 ? praiseList
                        : msg.arg1 == R.id.me_praise_rb2 ? stepList : coverList;
                switch (msg.what) {
                    // Empty reply without a pull-up: no rows change and only the refresh indicator
                    // is ended.
                    case 0:
                        handler.sendEmptyMessage(3);
                        break;
                    // This appends one page to the list of the tab that asked for it.
                    case 1:
                        // The adapter gets list, the shown tab's list, not tabList. Example: a
                        // reply tagged rb2 while rb1 is shown grows stepList, but the screen shows
                        // stepList only after rb2 is checked.
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        tabList.addAll((List<Map<String, Object>>) msg.obj);
                        mePraiseMixAdapter.setList(list);
                        mePraiseMixAdapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(3);
                        if (list.size() == 0){
                            hint.setVisibility(View.VISIBLE);
                        }else {
                            hint.setVisibility(View.GONE);
                        }
                        break;
                    case 2:
                        // This case ends the refresh itself rather than posting code 3.
                        new ToastDialog(MePraiseActivity.this, R.style.Translucent_NoTitle, "暂时没有更多数据,请稍后重试").show();
                        if (listView.isRefreshing())
                            listView.onRefreshComplete();
                        break;
                    // An error keeps every tab's rows and only stops the refresh indicator.
                    case ERROR:
                        new HttpErrorDialog(MePraiseActivity.this).show();
                        handler.sendEmptyMessage(3);
                        break;
                    case 6:
                        // The rows of the tab that sent the request are replaced, not those of the
                        // tab checked when the reply is handled.
                        tabList.clear();
                        tabList.addAll((List<Map<String, Object>>) msg.obj);
                        mePraiseMixAdapter.setList(list);
                        mePraiseMixAdapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(3);
                        if (list == null || list.size() == 0){
                            hint.setVisibility(View.VISIBLE);
                        }else {
                            hint.setVisibility(View.GONE);
                        }
                        break;
                    // This is the shared end step: cases 0, 1, 6 and ERROR post it so the refresh
                    // indicator is cleared after the list is updated.
                    case 3:
                        if (listView.isRefreshing())
                            listView.onRefreshComplete();
                        break;
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // position is shifted down by one before indexing list, so position 1 opens the first row.
        Map<String,Object> map = list.get(position-1);
        // getList keeps only types 1 and 4, so one of these cases matches; any other value would
        // open nothing.
        switch ((int)map.get("historyType")){
            case 1:
                intent.setClass(this,CompanyActivity.class);
                intent.putExtra("companyId",(String)map.get("companyId"));
                startActivity(intent);
                break;
            case 4:
                intent.setClass(this,PostDetailActivity.class);
                intent.putExtra("commentId",(String)map.get("commentId"));
                startActivity(intent);
                break;
        }
    }
}
