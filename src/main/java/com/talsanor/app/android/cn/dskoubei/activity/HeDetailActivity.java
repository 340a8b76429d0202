/*
 * Shows another user's profile page. At the top is a header with the user's name, signature and
 * avatar, plus a blurred copy of the avatar behind them. Below it is a list that HeDetailAdapter
 * builds from a company list and two topic lists fetched from the server. onCreate wires the views
 * and starts four ConnectionPostThread requests. Each callback parses its JSON off the main thread
 * and posts a Message to handler, which updates the header or adapter on the main thread, or shows
 * HttpErrorDialog. Pull-to-refresh repeats the same four requests, item clicks map list positions
 * back to the three lists, and scrolling fades in the title bar background.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.adapter.HeDetailAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshBase;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;
import com.talsanor.app.android.cn.dskoubei.tool.FastBlur;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.view.CircleImageView;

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
 * Acts as its own click, item-click and scroll listener; setView registers it on the back button
 * and the list.
 */
public class HeDetailActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener{

    CircleImageView avatar;
    TextView username,job;
    ImageView back,share,store;
    LinearLayout top,background;
    PullToRefreshListView listView;
    HeDetailAdapter heDetailAdapter;
    /**
     * userId comes from the launching Intent and goes into every request. The three counts start
     * as "0", and each list response replaces its count before sending its message, so the handler
     * passes the new value to the adapter.
     */
    String userId,companyNo = "0" , hisNo = "0" ,postNo = "0";
    /**
     * Each list stays null until its response is handled; onItemClick treats null as an empty list
     * when bounding positions.
     */
    List<Map<String ,Object>> companyList,hisList,postList;
    /**
     * Created by the first detail reply and overwritten on each refresh; only setHeDetail reads
     * it, on the main thread.
     */
    Map<String,String> mapHe;

    LoadingDialog loadingDialog;

    View head;
    DisplayImageOptions options;
    ImageLoader imageLoader;

    MyApplication application;

    /**
     * Once set, the handler drops every reply, so late responses cannot touch views or open
     * dialogs on a finishing activity.
     */
    boolean hFlag = false;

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
        // Hands each touch to Bugtags first; the result still comes from the default dispatch.
        Bugtags.onDispatchTouchEvent(HeDetailActivity.this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        // Set before the default finish so that any message already queued for the handler is
        // ignored.
        hFlag =true;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied only on KitKat and later, and it must come before setContentView to
        // take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTheme(R.style.Theme_Timetodo);
        }

        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_executive);

        Intent intent = getIntent();
        // Without an Intent, userId stays null.
        if (intent != null){
            userId = intent.getStringExtra("userId");
        }

        // initView must run before setView, which attaches the header, adapter and listeners to
        // the views found here.
        initView();

        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);

        setView();

        // The four requests run at the same time, and their replies can arrive in any order.
        getHeDetail();

        getCompanyList();

        getPostList();

        getHisList();

        // Replies are handled on the main thread, which is still running onCreate. So no reply can
        // dismiss the dialog before it is shown here.
        loadingDialog.show();
    }

    private void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.executive_listview);
        back = (ImageView) findViewById(R.id.executive_back);
        share = (ImageView) findViewById(R.id.executive_share);
        store = (ImageView) findViewById(R.id.executive_store);

        // The store button is hidden on this screen.
        store.setVisibility(View.GONE);
        // The header is inflated on its own and added to the list in setView, so its views are
        // looked up on head; top belongs to the activity layout.
        head = View.inflate(this,R.layout.activity_he_detail_head,null);
        background = (LinearLayout) head.findViewById(R.id.he_detail_head_background);
        top = (LinearLayout) findViewById(R.id.executive_linearlayout);
        avatar = (CircleImageView) head.findViewById(R.id.he_detail_head_avatar);
        username = (TextView) head.findViewById(R.id.he_detail_head_name);
        job = (TextView) head.findViewById(R.id.he_detail_head_position);

        // The three list fields are still null here; the adapter receives the real lists later
        // through its setters in the handler.
        heDetailAdapter = new HeDetailAdapter(this,companyList,hisList,postList);

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.avatar_default)		//设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.avatar_default)	//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.avatar_default)		//设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)						//设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)							//设置下载的图片是否缓存在SD卡中
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        loadingDialog = new LoadingDialog(this,R.style.Translucent_NoTitle,true);
    }

    private void setView() {
        avatar.setImageResource(R.mipmap.ic_launcher);
        // The header is added before setAdapter, and onItemClick subtracts one position for it.
        listView.getRefreshableView().addHeaderView(head);
        listView.setAdapter(heDetailAdapter);

        back.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // A pull re-sends all four requests. The first reply of any kind ends the refresh
        // animation in the handler.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getHeDetail();
                getCompanyList();
                getHisList();
                getPostList();
            }
        });

        heDetailAdapter.setUserId(userId);
    }

    @Override
    public void onClick(View v) {
        // Only the back button has this listener, so every other id falls through.
        switch (v.getId()){
            case R.id.executive_back:
                finish();
                break;
        }
    }

    /**
     * Sends token and userId. On success, the name, signature and avatar URL go into mapHe, then
     * message 1 makes the handler call setHeDetail. A JSONException is only printed and sends no
     * message.
     */
    private void getHeDetail(){
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        nameValuePairList.add(new BasicNameValuePair("userId", userId));

        new ConnectionPostThread("https://www.reviews-app.example/api/user/detail", nameValuePairList, false, new HttpComplete() {
            @Override
            public void clientOk(String dateJson) {
                try {
                    JSONObject json = new JSONObject(dateJson);
                    JSONObject data = json.getJSONObject("data");
                    JSONObject user = data.getJSONObject("user");
                    if(mapHe == null){
                        mapHe = new HashMap<>();
                    }
                    mapHe.put("username", user.getString("username"));
                    mapHe.put("signature", user.getString("signature"));
                    mapHe.put("avatar", user.getString("avatar"));

                    handler.sendEmptyMessage(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void clientError() {
                // Errors and failures both raise ERROR, which shows HttpErrorDialog and also
                // closes the loading dialog.
                handler.sendEmptyMessage(ERROR);
            }

            @Override
            public void clientFailed() {
                handler.sendEmptyMessage(ERROR);
            }
        }).start();

    }

    /**
     * Runs only from handler message 1, after mapHe has been filled.
     */
    private void setHeDetail(){

        username.setText(mapHe.get("username"));
        job.setText(mapHe.get("signature"));
        // The avatar URL goes through the image loader twice: once displayed in the circle view,
        // once loaded as a bitmap for the blurred background. With memory caching on, the second
        // request can be served from the cache.
        imageLoader.displayImage(mapHe.get("avatar"), avatar, options, null);
        imageLoader.loadImage(mapHe.get("avatar"), options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Called only when loading succeeds, so on failure the header background keeps its
                // layout value.
                background.setBackground(new BitmapDrawable(getResources(),FastBlur.blur(loadedImage)));
            }
        });
    }

    private void getCompanyList(){
        // Each entry of companyList is parsed with jsonCompany into a new list, which goes to the
        // handler in msg.obj. The companyList field is therefore replaced only on the main thread.
        new ConnectionPostThread("https://www.reviews-app.example/api/history/agree_company_list", getConnectParam(1), false, new HttpComplete() {
            @Override
            public void clientOk(String json) {
                try {
                    JSONObject data = new JSONObject(json).getJSONObject("data");
                    companyNo = data.getString("count");
                    JSONArray historyList = data.getJSONArray("companyList");
                    List<Map<String ,Object>> newCompany = new ArrayList<>();

                    for (int i = 0 ;i < historyList.length();i++){
                        Map<String,Object> map = jsonCompany(historyList.getJSONObject(i));
                        newCompany.add(map);
                    }

                    Message message = new Message();
                    message.what = UPCOMPANY;
                    message.obj = newCompany;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Errors and failures for this request send no message, so they neither show
            // HttpErrorDialog nor dismiss the loading dialog.
            @Override
            public void clientError() {

            }

            @Override
            public void clientFailed() {

            }
        }).start();

    }


    private void getHisList(){
        // Same pattern as getCompanyList: it reads the topicList array with jsonPost, stores the
        // count in hisNo and delivers the list as UPHIS.
        new ConnectionPostThread("https://www.reviews-app.example/api/history/topic_list", getConnectParam(1), false, new HttpComplete() {
            @Override
            public void clientOk(String json) {
                try {
                    JSONObject data = new JSONObject(json).getJSONObject("data");
                    hisNo = data.getString("count");
                    JSONArray historyList = data.getJSONArray("topicList");
                    List<Map<String ,Object>> newHis = new ArrayList<>();

                    for (int i = 0 ;i < historyList.length();i++){
                        Map<String,Object> map = jsonPost(historyList.getJSONObject(i));
                        newHis.add(map);
                    }

                    Message message = new Message();
                    message.what = UPHIS;
                    message.obj = newHis;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void clientError() {

            }

            @Override
            public void clientFailed() {

            }
        }).start();
    }

    private void getPostList(){
        // Same pattern as getHisList, delivered as UPPOST. Unlike the company and topic requests,
        // its errors and failures raise ERROR.
        new ConnectionPostThread("https://www.reviews-app.example/api/history/agree_topic_list", getConnectParam(1), false, new HttpComplete() {
            @Override
            public void clientOk(String json) {
                try {
                    JSONObject data = new JSONObject(json).getJSONObject("data");
                    postNo = data.getString("count");
                    JSONArray historyList = data.getJSONArray("topicList");
                    List<Map<String ,Object>> newPost = new ArrayList<>();

                    for (int i = 0 ;i < historyList.length();i++){
                        Map<String,Object> map = jsonPost(historyList.getJSONObject(i));
                        newPost.add(map);
                    }

                    Message message = new Message();
                    message.what = UPPOST;
                    message.obj = newPost;
                    handler.sendMessage(message);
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

    /**
     * Builds the parameters for every list request: the given page with a fixed size of three. All
     * callers pass 1, so a refresh reloads the first page instead of appending.
     */
    private List<NameValuePair> getConnectParam(int page){
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("userId", userId));
        nameValuePairList.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        nameValuePairList.add(new BasicNameValuePair("pageNo", page + ""));
        nameValuePairList.add(new BasicNameValuePair("pageSize", "3"));
        return nameValuePairList;
    }

    /**
     * Flattens one topic object. Scalar fields become strings, isHot, isElite and isTop become
     * Booleans, and the nested user's id, name and avatar are copied. pictureList becomes a list
     * of path/thumbnail maps. On a JSONException the map comes back with only the keys set before
     * the failure; for example, pictureList is absent if that array is missing.
     */
    private Map<String,Object> jsonPost(JSONObject item){
        Map<String,Object> map = new HashMap<>();
        try {

            map.put("commentId", item.getString("commentId"));
            map.put("title", item.getString("title"));
            map.put("content", item.getString("content"));
            map.put("commentTime", item.getString("commentTime"));
            map.put("countAgree", item.getString("countAgree"));
            map.put("countDisagree", item.getString("countDisagree"));
            map.put("countReply", item.getString("countReply"));
            map.put("isHot", item.getBoolean("isHot"));
            map.put("isElite", item.getBoolean("isElite"));
            map.put("isTop", item.getBoolean("isTop"));
            map.put("objectId", item.getString("objectId"));
            map.put("objectType", item.getString("objectType"));

            JSONObject user = item.getJSONObject("user");
            map.put("userId",user.getString("userId"));
            map.put("username", user.getString("username"));
            map.put("avatar", user.getString("avatar"));

            List<Map<String,String>> pictureList = new ArrayList<>();
            JSONArray newArray = item.getJSONArray("pictureList");

            for (int j = 0 ;j < newArray.length();j++){
                Map<String,String> newMap = new HashMap<>();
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
     * Copies the company fields as strings under their JSON keys. As in jsonPost, a JSONException
     * leaves the map holding only the keys read before it.
     */
    private Map<String,Object> jsonCompany(JSONObject item){
        Map<String,Object> map = new HashMap<>();
        try {
            map.put("companyId",item.getString("companyId"));
            map.put("name",item.getString("name"));
            map.put("logo",item.getString("logo"));
            map.put("logoSmall",item.getString("logoSmall"));
            map.put("registeredCapital",item.getString("registeredCapital"));
            map.put("registeredTime",item.getString("registeredTime"));
            map.put("legalPerson",item.getString("legalPerson"));
            map.put("introduction",item.getString("introduction"));
            map.put("countAgree",item.getString("countAgree"));
            map.put("countDisagree",item.getString("countDisagree"));
            map.put("countProtect",item.getString("countProtect"));
            map.put("countComment",item.getString("countComment"));
            map.put("countReply",item.getString("countReply"));
            map.put("rank",item.getString("rank"));
            map.put("sequence", item.getString("sequence"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Message codes for the handler; the detail reply uses 1 directly. ERROR is sent by the detail
     * and agreed-topic requests.
     */
    final int UPCOMPANY = 2;
    final int UPHIS = 3;
    final int UPPOST = 4;
    final int ERROR = 100;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. Every network callback reaches the views through it.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(hFlag)
                return;
            // Any reply, including ERROR, closes the loading dialog and ends a pull-to-refresh,
            // even while the other requests are still pending.
            if(loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
            if(listView.isRefreshing()){
                listView.onRefreshComplete();
            }

            switch (msg.what){
                case 1:
                    setHeDetail();
                    break;
                case UPCOMPANY:
                    // companyNo was written just before this message was sent, so the adapter
                    // receives the count that matches this list.
                    heDetailAdapter.setCompanyNo(companyNo);

                    // The field is replaced with the new list, so onItemClick indexes the same
                    // data handed to the adapter.
                    companyList = (List<Map<String ,Object>>)msg.obj;
                    heDetailAdapter.setCompanyList(companyList);
                    heDetailAdapter.notifyDataSetChanged();
                    break;
                case UPHIS:
                    heDetailAdapter.setHisNo(hisNo);
                    hisList = (List<Map<String ,Object>>)msg.obj;
                    heDetailAdapter.setHisList(hisList);
                    heDetailAdapter.notifyDataSetChanged();
                    break;
                case UPPOST:
                    heDetailAdapter.setPostNo(postNo);

                    postList = (List<Map<String ,Object>>)msg.obj;
                    heDetailAdapter.setPostList(postList);
                    heDetailAdapter.notifyDataSetChanged();
                    break;
                case ERROR:
                    // Each ERROR opens a new dialog, so if the detail and agreed-topic requests
                    // both fail, two dialogs appear.
                    new HttpErrorDialog(HeDetailActivity.this).show();
                    break;
            }
        }
    };

    /**
     * Turns a clicked position into a row of one of the three lists, using the adapter's start
     * offsets, and opens the matching screen. A click outside every range does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // skip the list header view
        position--;
        // Company rows sit at positions 2 to size+1 after the header adjustment. For example,
        // position 2 opens companyList.get(0), and positions 0 and 1 never open a company.
        if(position > 1 && position < (companyList == null ? 0 : companyList.size()) + 2){
            Intent intent = new Intent(HeDetailActivity.this,CompanyActivity.class);
            intent.putExtra("companyId", (String) companyList.get(position - 2).get("companyId"));
            startActivity(intent);
        }
        // Topic rows start two places after getStartHis. With a start of 5, position 7 maps to
        // hisList.get(0), and the range ends before 7 + size.
        if(position > heDetailAdapter.getStartHis() + 1 && position < heDetailAdapter.getStartHis() + 2 + (hisList == null ? 0 : hisList.size() )){
            Intent intent = new Intent(HeDetailActivity.this,PostDetailActivity.class);
            intent.putExtra("commentId", (String) hisList.get(position - 2 - heDetailAdapter.getStartHis()).get("commentId"));
            startActivity(intent);
        }
        // Same offsets as the topic block, but based on getStartPost. It also passes the author's
        // userId from the row along with the commentId.
        if(position > heDetailAdapter.getStartPost() + 1 && position < heDetailAdapter.getStartPost() + 2 + (postList == null ? 0 : postList.size())){
            Intent intent = new Intent(HeDetailActivity.this,PostDetailActivity.class);

            Map<String ,Object> map = postList.get(position - 2 -heDetailAdapter.getStartPost());
            intent.putExtra("userId", (String) map.get("userId"));

            intent.putExtra("commentId", (String) map.get("commentId"));
            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // fade in the title bar background as the header scrolls out of view
        int high = head.getTop();
        // Above -200 the bar is fully transparent. Exactly -200 or -400 match no branch and leave
        // the color unchanged.
        if (high > -200) {
            top.setBackgroundColor(Color.argb(0, 23, 123, 239));
        } else if(high < -200 && high > -400){
            // Maps -200..-400 onto 0..1; for example, high = -300 gives (-300 + 200) / -200.0 =
            // 0.5.
            float prencent = (float) ((high + 200) / -200.0);
            ArgbEvaluator evaluator = new ArgbEvaluator();
            // ArgbEvaluator treats 0 and 85 as colors and blends them, so the result lies between
            // 0 and 85. It is then used as the bar's alpha.
            int color = (Integer)evaluator.evaluate(prencent,0,85);
            top.setBackgroundColor(Color.argb(color, 23, 123, 239));
        } else if(high < -400){
            // Past -400 the bar stays at the maximum alpha of 85.
            top.setBackgroundColor(Color.argb(85, 23, 123, 239));
        }
    }
}
