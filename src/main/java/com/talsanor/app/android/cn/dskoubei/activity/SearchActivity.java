/*
 * Runs the company search screen: typing a keyword and pressing the keyboard's search key posts
 * one request on a ConnectionPostThread, and the parsed companies come back to handler as a list
 * of string maps. handler puts that list into companyList, refreshes the LicensedAdapter and the
 * hint text, and hides the keyboard. Errors arrive as FAIL messages carrying the text to show.
 * handler, setHint and onItemClick all read companyList, so a list position maps straight to its
 * entry. hFlag, set in finish, makes handler ignore results that arrive once the screen is
 * closing.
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
import android.util.Log;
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
import com.talsanor.app.android.cn.dskoubei.adapter.LicensedAdapter;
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
 * 搜索界面
 */
public class SearchActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
    //应用
    MyApplication application;
    //搜索操作类型 失败
    final int FAIL = 0;
    //搜索操作类型 成功
    final int OK = 1;
    // 用于标识Handler是否已经被销毁
    boolean hFlag = false;
    //列表
    ListView listView;
    //适配器
    LicensedAdapter licensedAdapter;
    //标题栏 返回
    TextView back;
    //搜索内容
    EditText context;
    //加载
    LoadingDialog loadingDialog;
    //数据集合
    List<Map<String,String>> companyList;
    //提示内容
    TextView hint;
    Handler handler = new Handler(){
        // Runs on the thread that created the activity, so every view update from the network
        // callbacks goes through here. setHint is called before the switch and, for OK, again
        // after companyList is replaced, because the first call still sees the old list.
        @Override
        public void handleMessage(Message msg) {
            if (!hFlag) {
                setHint();
                // Closes the dialog shown when the search started, whether the result is OK or
                // FAIL.
                if(loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                switch (msg.what) {
                    case FAIL:
                        new ToastDialog(SearchActivity.this, R.style.Translucent_NoTitle, (String)msg.obj).show();
                        break;
                    case OK:
                        // The new list replaces the old one outright; results are not appended.
                        companyList = (List<Map<String, String>>) msg.obj;
                        setHint();
                        // The adapter gets the same list object that onItemClick indexes, so a
                        // tapped position finds the matching company.
                        licensedAdapter.setList(companyList);
                        licensedAdapter.notifyDataSetChanged();
                        // 隐藏软键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
                        }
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTheme(R.style.Theme_Timetodo);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_company_search);
        initView();
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
    }

    /**
     * 初始化组件
     */
    private void initView() {
        back = (TextView) findViewById(R.id.search_back);
        context = (EditText) findViewById(R.id.search_context);
        listView = (ListView) findViewById(R.id.search_listView);
        hint = (TextView) findViewById(R.id.search_textView);
        // companyList is still null here, so the adapter starts empty and setHint shows the
        // opening prompt.
        licensedAdapter = new LicensedAdapter(this,companyList,null);
        loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);
        // setView runs from here, after every view and the adapter have been created.
        setView();
    }

    /**
     * 设置提示
     */
    private void setHint() {
        // There are three states. null means no search has succeeded yet and shows the prompt, an
        // empty list shows the no-results text, and a list with entries hides the hint.
        if(companyList == null) {
            hint.setVisibility(View.VISIBLE);
            hint.setText("请输入您要搜索的企业名称");
        } else {
            if(companyList.size() == 0) {
                hint.setVisibility(View.VISIBLE);
                hint.setText("抱歉，没有搜索到相关企业");
            } else {
                hint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 初始化界面
     */
    private void setView() {
        //绑定监听
        back.setOnClickListener(this);
        //绑定适配器
        listView.setAdapter(licensedAdapter);
        //设置监听
        listView.setOnItemClickListener(this);
        // Sets the opening hint while companyList is still null.
        setHint();
        //设置搜索键
        context.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        //设置键盘按钮提示
        context.setImeActionLabel("搜索", EditorInfo.IME_ACTION_SEARCH);
        //设置回车键监听
        context.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action with a non-empty keyword starts a request, and a keyword
                // made only of spaces still counts as non-empty. The listener returns true in
                // every case, so other editor actions are consumed as well.
                if(actionId == EditorInfo.IME_ACTION_SEARCH
                        && !"".equals(context.getText().toString())) {
                    loadingDialog.show();
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    // Sends the stored user token with the keyword and asks for page "0" with a
                    // page size of "20"; this screen requests no later pages.
                    pairs.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
                    pairs.add(new BasicNameValuePair("keyword", context.getText().toString()));
                    pairs.add(new BasicNameValuePair("pageNo", "0"));
                    pairs.add(new BasicNameValuePair("pageSize", "20"));
                    ConnectionPostThread thread = new ConnectionPostThread("https://www.app-portal.example/api/search/company", pairs,
                            true, new HttpComplete() {
                        @Override
                        public void clientOk(String result) {
                            try {
                                JSONObject object = new JSONObject(result);
                                // Status 0 is a refusal, and its message goes to handler as FAIL;
                                // any other status must carry data.companyList.
                                if(object.getInt("status") == 0) {
                                    Message message = new Message();
                                    message.what = FAIL;
                                    message.obj = object.getString("message");
                                    handler.sendMessage(message);
                                } else {
                                    List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                                    JSONArray companys = object.getJSONObject("data").getJSONArray("companyList");
                                    // Each company object is copied into a map of fifteen string
                                    // fields read with getString under the same key names. A
                                    // missing key throws and drops the whole list.
                                    for(int i = 0 ; i < companys.length() ; i++) {
                                        JSONObject tmp = companys.getJSONObject(i);
                                        Map<String, String> company = new HashMap<String, String>();
                                        company.put("companyId", tmp.getString("companyId"));
                                        company.put("name", tmp.getString("name"));
                                        company.put("logo", tmp.getString("logo"));
                                        company.put("logoSmall", tmp.getString("logoSmall"));
                                        company.put("registeredCapital", tmp.getString("registeredCapital"));
                                        company.put("registeredTime", tmp.getString("registeredTime"));
                                        company.put("legalPerson", tmp.getString("legalPerson"));
                                        company.put("introduction", tmp.getString("introduction"));
                                        company.put("countAgree", tmp.getString("countAgree"));
                                        company.put("countDisagree", tmp.getString("countDisagree"));
                                        company.put("countProtect", tmp.getString("countProtect"));
                                        company.put("countComment", tmp.getString("countComment"));
                                        company.put("countReply", tmp.getString("countReply"));
                                        company.put("rank", tmp.getString("rank"));
                                        company.put("sequence", tmp.getString("sequence"));
                                        list.add(company);
                                    }
                                    // The list is sent as the obj of an OK message, so handler
                                    // touches the adapter and this callback does not.
                                    handler.sendMessage(handler.obtainMessage(OK, list));
                                }
                            } catch (JSONException e) {
                                // The error is only logged, and handler receives no message.
                                Log.i("devtag", "error");
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void clientError() {
                            // Both network callbacks send the same FAIL hint, which closes the
                            // dialog and shows a toast.
                            handler.sendMessage(handler.obtainMessage(FAIL, "请检查网络设置"));
                        }

                        @Override
                        public void clientFailed() {
                            handler.sendMessage(handler.obtainMessage(FAIL, "请检查网络设置"));
                        }
                    });
                    thread.start();
                }
                return true;
            }
        });
    }

    /**
     * handler销毁
     */
    @Override
    public void finish() {
        // Set before super.finish so that responses still in flight are dropped by handler.
        hFlag = true;
        super.finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(this,CompanyActivity.class);
        // position indexes companyList, the list the adapter shows, and only the companyId is
        // passed on to CompanyActivity.
        intent.putExtra("companyId", companyList.get(position).get("companyId"));
        startActivity(intent);
    }
}
