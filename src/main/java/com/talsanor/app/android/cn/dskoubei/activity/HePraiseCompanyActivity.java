/*
 * Shows a paged list of the companies one user has praised, loaded from the server ten at a time.
 * onCreate reads the userId extra, wires the back button and the pull-to-refresh list, shows a
 * loading dialog and calls getList. getList posts the paging form on a ConnectionPostThread, and
 * its clientOk callback turns each companyList entry into a string map through jsonCompany and
 * sends the batch to handler. The handler applies results on the main thread. The fields page,
 * updata and loadMore are shared by the refresh listener, the network callback and the handler,
 * and hFlag, set in finish, makes the handler drop results that come in after the screen closes.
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
import com.talsanor.app.android.cn.dskoubei.adapter.HePraiseCompanyAdapter;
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

public class HePraiseCompanyActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
    MyApplication application;
    String userId;
    ImageView back;
    TextView textView;
    PullToRefreshListView listView;
    HePraiseCompanyAdapter hePraiseCompanyAdapter;
    LoadingDialog loadingDialog;
    /**
     * Server page number, counted from 1: a pull-down resets it to 1, a pull-up adds one, and an
     * empty reply takes one back off.
     */
    int page=1;
    /**
     * Set by a pull-down so the next successful reply goes out as code 6 and replaces the rows
     * instead of adding to them; clientOk clears it when it picks that code.
     */
    boolean updata;
    /**
     * Set in finish; once true the handler ignores every message, so replies that arrive after the
     * screen closes touch no views.
     */
    boolean hFlag=false;
    /**
     * Rows for the adapter, one string map per company as built by jsonCompany; null until the
     * first reply, and onItemClick indexes into it.
     */
    List<Map<String,String>> list;
    HttpComplete httpComplete;

    /**
     * Each message first dismisses the loading dialog and clears loadMore. Code 1 appends a page,
     * 6 replaces the rows, 2 only ends the refresh animation, and 5 shows the "no more data" toast
     * and then sends 2.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(!hFlag) {
                if (loadMore)
                    loadMore = false;
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                switch (msg.what) {
                    case 1:
                        if (list == null)
                            list = new ArrayList<>();
                        list.addAll((List<Map<String, String>>) msg.obj);
                        // The empty-state text shows only when no rows are held at all, for
                        // example when the very first page comes back empty.
                        if (list.size() == 0) {
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                        hePraiseCompanyAdapter.setList(list);
                        hePraiseCompanyAdapter.notifyDataSetChanged();
                        // Ending the refresh goes through code 2, so a path that changes the rows
                        // also stops the pull animation.
                        handler.sendEmptyMessage(2);
                        break;
                    case 2:
                        if (listView.isRefreshing())
                            listView.onRefreshComplete();
                        break;
                    case 6:
                        list = (List<Map<String, String>>) msg.obj;
                        hePraiseCompanyAdapter.setList(list);
                        hePraiseCompanyAdapter.notifyDataSetChanged();
                        if (list.size() == 0) {
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                        handler.sendEmptyMessage(2);
                        break;
                    case 3:
                        new HttpErrorDialog(HePraiseCompanyActivity.this);
                        handler.sendEmptyMessage(2);
                    case 5:
                        new ToastDialog(HePraiseCompanyActivity.this, R.style.Translucent_NoTitle, "没有更多数据，请稍后重试...").show();
                        handler.sendEmptyMessage(2);
                        break;
                }
            }
        }
    };
    /**
     * True while a pull-up request is in flight; clientOk reads it to choose the "no more data"
     * path, and the handler clears it on any message.
     */
    boolean loadMore=false;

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
        setContentView(R.layout.activity_he_company);
        userId=getIntent().getStringExtra("userId");
        back= (ImageView) findViewById(R.id.me_post_back);
        textView= (TextView) findViewById(R.id.he_company_textView);
        back.setOnClickListener(this);
        listView= (PullToRefreshListView) findViewById(R.id.he_company_listView);

        // list is still null here; the handler later passes the filled list to the adapter with
        // setList.
        hePraiseCompanyAdapter=new HePraiseCompanyAdapter(HePraiseCompanyActivity.this,list,httpComplete);
        listView.getRefreshableView().setAdapter(hePraiseCompanyAdapter);
        listView.getRefreshableView().setOnItemClickListener(this);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Going back to page 1 with updata raised makes the reply replace the rows rather
                // than append to them.
                page=1;
                updata=true;
                getList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMore=true;
                // Example: after the first page, page goes from 1 to 2, so the request asks for
                // pageNo 2 with a pageSize of 10.
                page++;
                getList();
            }
        });
        application = (MyApplication)getApplication();
        application.init();
        application.addActivity(this);
        loadingDialog=new LoadingDialog(HePraiseCompanyActivity.this,R.style.Translucent_NoTitle,true);
        loadingDialog.show();
        // The first load has neither updata nor loadMore set, so its reply arrives as code 1 and
        // is appended to the empty list.
        getList();
    }
    /**
     * Builds the POST form for one page: the profile's userId, the session token from KouBei, the
     * current page as text and a fixed size of ten.
     */
    private List<NameValuePair> getConnectParam() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("userId", userId));
        pairs.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        pairs.add(new BasicNameValuePair("pageNo", page+""));
        pairs.add(new BasicNameValuePair("pageSize", "10"));
        return pairs;
    }

    /**
     * Sends the request for the current page; results reach the views only through handler
     * messages.
     */
    private void getList() {
        new ConnectionPostThread("https://www.praise-app.example/api/history/agree_company_list", getConnectParam(), false, new HttpComplete() {
            @Override
            public void clientOk(String value) {
                JSONObject jsonObject = null;
                try {
                    Message msg=new Message();
                    if (list == null)
                        list = new ArrayList<Map<String, String>>();
                    // The message code is chosen before parsing: a pending pull-down gives 6
                    // (replace), anything else gives 1 (append).
                    if (updata) {
                        msg.what=6;
                        updata = false;
                    } else {
                        msg.what=1;
                    }
                    jsonObject = new JSONObject(value);
                    jsonObject = jsonObject.getJSONObject("data");
                    JSONArray array = jsonObject.getJSONArray("companyList");
                    // An empty page undoes the page step, so a pull-up to page 3 that returns
                    // nothing leaves page at 2. During a pull-up it sends 5 and returns; otherwise
                    // it sends 2 and goes on to post the empty batch.
                    if (array == null || array.length() == 0) {
                        page--;
                        if (loadMore) {
                            handler.sendEmptyMessage(5);
                            return;
                        }
                        handler.sendEmptyMessage(2);
                    }

                    List<Map<String,String>> l=new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        Map<String, String> map=jsonCompany(array.getJSONObject(i));
                        l.add(map);
                    }
                    msg.obj=l;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void clientFailed() {
            }
            @Override
            public void clientError() {
            }
        }).start();
    }

    /**
     * Copies sixteen fields of one company object into a string map under the same keys. If a key
     * is missing, getString throws, the exception is printed and the map keeps only the fields
     * read before it.
     */
    private Map<String,String> jsonCompany(JSONObject object){
        Map<String,String> map=new HashMap<>();
        try {
            map.put("companyId",object.getString("companyId"));
            map.put("name",object.getString("name"));
            map.put("logo",object.getString("logo"));
            map.put("logoSmall",object.getString("logoSmall"));
            map.put("registeredCapital",object.getString("registeredCapital"));
            map.put("registeredTime",object.getString("registeredTime"));
            map.put("legalPerson",object.getString("legalPerson"));
            map.put("introduction",object.getString("introduction"));
            map.put("countAgree",object.getString("countAgree"));
            map.put("countDisagree",object.getString("countDisagree"));
            map.put("countProtect",object.getString("countProtect"));
            map.put("countComment",object.getString("countComment"));
            map.put("countReply",object.getString("countReply"));
            map.put("lastOpTime",object.getString("lastOpTime"));
            map.put("rank",object.getString("rank"));
            map.put("sequence",object.getString("sequence"));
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
        // Row positions run one ahead of list indexes, so position 1 opens list entry 0.
        Map<String,String> map=list.get(position-1);
        Intent intent=new Intent(HePraiseCompanyActivity.this,CompanyActivity.class);
        intent.putExtra("companyId",map.get("companyId"));
        startActivity(intent);
    }
}
