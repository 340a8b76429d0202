/*
 * Shows a pinned-section list of the user's score entries. The list is built from two POST
 * requests to the same score-list endpoint, which differ only in their type parameter. onCreate
 * shows a loading dialog and starts both requests on background threads. Each callback fills its
 * own list field and posts a message to the handler, which runs on the main thread. The handler
 * merges the two lists once both exist, today's rows first, and hands them to the list view; a
 * failure posts code 100 and opens an error dialog.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.object.MyData;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointDetailActivity extends Activity implements View.OnClickListener{

    PinnedSectionListView pinnedSectionListView;
    ImageView back;
    MyApplication application;

    /**
     * Filled by the two request callbacks; each stays null until its response is parsed, which is
     * how the handler tells that both have arrived.
     */
    List<Map<String, String>> todayList;
    List<Map<String, String>> monthList;

    LoadingDialog loadingDialog;

    /**
     * Set in finish(); from then on the handler ignores every message.
     */
    boolean hFlag = false;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dropping messages once hFlag is set keeps a late network reply from showing a dialog
            // over an activity that is finishing.
            if (!hFlag) {
                // The first message of any kind dismisses the loading dialog, even if the other
                // request is still running.
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                switch (msg.what) {
                    case 1:
                        // Both requests send code 1 on success, so the first arrival finds the
                        // other list null and waits, and the second one builds the view. If the
                        // month reply comes first, for example, nothing is drawn until the today
                        // reply fills todayList.
                        if (todayList == null || monthList == null) break;
                        // Converted today rows come first and month rows are appended after them,
                        // so the view gets one list in that order.
                        ArrayList<MyData> list = MyData.getData(todayList);
                        list.addAll(MyData.getData(monthList));
                        pinnedSectionListView.upData(list);
                        break;
                    // Code 100 is sent by clientError or clientFailed of either request.
                    case 100:
                        new HttpErrorDialog(PointDetailActivity.this).show();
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
    public void finish() {
        // Set before super.finish() so any message still queued from a request thread is ignored
        // from here on.
        hFlag = true;
        super.finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Bugtags.onDispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout already uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTheme(R.style.Theme_Timetodo);//全透明状态栏主题
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_point_detail);
        initView();
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
        setView();
        // Shown before both requests start; the handler dismisses it on the first reply.
        loadingDialog.show();
        // The two requests run in parallel on their own threads, so their replies can arrive in
        // either order.
        getTodayList();
        getMonthList();
    }

    /**
     * Requests page 1 with up to 30 entries of type 1 using the stored user token. The callback
     * runs on the request thread, so it only posts to the handler and never touches views.
     */
    public void getTodayList() {
        List<NameValuePair> request = new ArrayList<>();
        request.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        request.add(new BasicNameValuePair("pageNo", "1"));
        request.add(new BasicNameValuePair("pageSize", "30"));
        request.add(new BasicNameValuePair("type", "1"));
        ConnectionPostThread conn = new ConnectionPostThread(
                "https://www.appserver.example/api/user/score_list",
                request, false,
                new HttpComplete() {
                    @Override
                    public void clientOk(String data) {
                        try {
                            JSONArray array;
                            // Created lazily so the list exists, even if empty, once a parsable
                            // reply arrives; this non-null value is what the handler checks.
                            if (todayList == null) todayList = new ArrayList<Map<String, String>>();
                            JSONObject object = new JSONObject(data);
                            array = object.getJSONObject("data").getJSONArray("scoreList");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject answer = array.getJSONObject(i);
                                Map<String, String> map = new HashMap<String, String>();
                                // Every row from this request gets the same date label, today,
                                // since the request itself selects the period.
                                map.put("date", "今天");
                                map.put("spendTime", answer.getString("spendTime"));
                                map.put("reason", answer.getString("reason"));
                                todayList.add(map);
                            }
                            handler.sendEmptyMessage(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void clientError() {
                        handler.sendEmptyMessage(100);
                    }

                    @Override
                    public void clientFailed() {
                        handler.sendEmptyMessage(100);
                    }
                });
        conn.start();
    }

    /**
     * Same request as getTodayList but with type 2; its rows are labelled this month.
     */
    public void getMonthList() {
        List<NameValuePair> request = new ArrayList<>();
        request.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        request.add(new BasicNameValuePair("pageNo", "1"));
        request.add(new BasicNameValuePair("pageSize", "30"));
        request.add(new BasicNameValuePair("type", "2"));
        ConnectionPostThread conn = new ConnectionPostThread(
                "https://www.appserver.example/api/user/score_list",
                request, false,
                new HttpComplete() {
                    @Override
                    public void clientOk(String data) {
                        try {
                            if (monthList == null) monthList = new ArrayList<Map<String, String>>();
                            JSONObject object = new JSONObject(data);
                            object = object.getJSONObject("data");
                            // A missing or malformed scoreList is tolerated here: monthList stays
                            // empty but non-null and code 1 is still sent, so the today rows can
                            // still be shown.
                            try {
                                JSONArray array = object.getJSONArray("scoreList");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject answer = array.getJSONObject(i);
                                    Map<String, String> map = new HashMap<>();
                                    map.put("date", "本月");
                                    map.put("spendTime", answer.getString("spendTime"));
                                    map.put("reason", answer.getString("reason"));
                                    monthList.add(map);
                                }
                            }catch (JSONException e){}
                            handler.sendEmptyMessage(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void clientError() {
                        handler.sendEmptyMessage(100);
                    }

                    @Override
                    public void clientFailed() {
                        handler.sendEmptyMessage(100);
                    }
                });
        conn.start();
    }

    private void setView() {
        back.setOnClickListener(this);
    }

    private void initView() {
        back = (ImageView)findViewById(R.id.point_detail_back);
        pinnedSectionListView = (PinnedSectionListView)findViewById(R.id.main_pslv);
        // Created here so it exists before onCreate calls show().
        loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The back arrow calls finish(), which also sets hFlag.
            case R.id.point_detail_back:finish();break;
            default:break;
        }
    }
}
