/*
 * Shows one person's profile: a header with their avatar, a blurred copy of the avatar as
 * backdrop, their name, title and a photo grid, above a pull-to-refresh list of comments, plus
 * buttons to favorite, share and post a comment. onCreate reads managerId from the intent, builds
 * and wires the views, then getDetail and getCommentList each start a POST on a
 * ConnectionPostThread. Their callbacks parse the JSON off the main thread, fill the shared
 * executive, imageList, commentList and isFavorite fields, and post a Message whose what code
 * picks how handler updates the views on the main thread. Once finish sets hFlag, handler ignores
 * every later reply.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bugtags.library.Bugtags;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.adapter.CompanyAdapter;
import com.talsanor.app.android.cn.dskoubei.adapter.CompanyImageAdapter;
import com.talsanor.app.android.cn.dskoubei.adapter.ExecutiveAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ImageDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshBase;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;
import com.talsanor.app.android.cn.dskoubei.tool.FastBlur;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.view.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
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
 * The activity is its own listener for button clicks, comment row taps and list scrolling, and all
 * three are registered in setView and initView.
 */
public class PersonActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
    ImageView back;
    CircleImageView avatar;
    LinearLayout background;
    TextView username;
    TextView job;
    TextView count;
    GridView gridView;
    /**
     * Taken from the "managerId" intent extra. It is the id sent with every request and also names
     * the avatar's cache entry and cache file.
     */
    String managerId;
    ExecutiveAdapter executiveAdapter;
    CompanyImageAdapter imageAdapter;
    /**
     * Stays null until the first detail reply, which creates it once; later replies overwrite its
     * keys in place. setDetail and the share button read it.
     */
    Map<String,String> executive;
    /**
     * Null until the first comment reply, and ExecutiveAdapter is built with that null; each
     * UPDATA message replaces it with a fresh list.
     */
    List<Map<String,String>> commentList;
    List<Map<String,String>> imageList;
    LoadingDialog loadingDialog;
    private PullToRefreshListView listView;
    /**
     * Avatar bitmaps in memory, keyed by managerId. Soft references let the VM reclaim them under
     * memory pressure, and setDetail then finds null and falls back to the cache file.
     */
    private Map<String, SoftReference<Bitmap>> cacheList;
    View head;
    ImageView share;
    ImageView store;
    Button save;
    LinearLayout linearLayout;
    /**
     * Written by the detail reply and by the favorite reply, both on network threads, and read by
     * setDetail and setStore to pick the star icon.
     */
    boolean isFavorite;
    EditText content;
    LinearLayout top;
    MyApplication application;
    /**
     * The person's id is appended to this prefix to make the link given to the share dialog.
     */
    final String shareUrl = "https://www.appsite.example/h5/share_manager/managerId/";
    /**
     * Passed to OnekeyShare as its callback. Only a successful share is reported to the server,
     * with the user token, and that request has no callback, so its reply is dropped.
     */
    PlatformActionListener platformActionListener = new PlatformActionListener(){
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            Log.i("dev","share ok");
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
            new ConnectionPostThread("https://www.appsite.example/api/common/web_share", list,false,null).start();
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            Log.i("dev","share error");
        }

        @Override
        public void onCancel(Platform platform, int i) {
            Log.i("dev","share cancel");
        }
    };
    /**
     * The Bugtags calls in onResume, onPause and dispatchTouchEvent hand lifecycle and touch
     * events to the Bugtags library; the touch is still passed on to super.
     */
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

    /**
     * Must run after setContentView, so the findViewById calls find the layout, and after
     * managerId is read, because the adapter receives it here. commentList and imageList are still
     * null when the adapters are built; handler supplies the real lists later through
     * setCommentList and setList.
     */
    private void initView(){
        listView = (PullToRefreshListView)findViewById(R.id.executive_listview);
        back = (ImageView)findViewById(R.id.executive_back);
        share = (ImageView)findViewById(R.id.executive_share);
        store = (ImageView)findViewById(R.id.executive_store);
        linearLayout = (LinearLayout)findViewById(R.id.company_save_edit);
        top = (LinearLayout)findViewById(R.id.executive_linearlayout);
        content = (EditText)findViewById(R.id.post_detail_reply);
        save = (Button)findViewById(R.id.post_detail_send);

        // The profile header is a separate layout that becomes the list's header row, so its child
        // views are looked up on head, not on the activity.
        head = View.inflate(this,R.layout.activity_executive_comment_head,null);
        background = (LinearLayout)head.findViewById(R.id.executive_comment_head_background);
        avatar = (CircleImageView)head.findViewById(R.id.executive_comment_executive_avatar);
        username = (TextView)head.findViewById(R.id.executive_comment_executive_name);
        job = (TextView)head.findViewById(R.id.executive_comment_executive_position);
        gridView = (GridView)head.findViewById(R.id.executive_comment_gridview);
        count = (TextView)head.findViewById(R.id.company_register_count);

        cacheList = new HashMap<String, SoftReference<Bitmap>>();

        executiveAdapter = new ExecutiveAdapter(this,commentList,managerId);
        // The adapter calls this when a comment action is tapped. It reveals the hidden input bar,
        // focuses the text field and forces the soft keyboard open.
        executiveAdapter.setSaveComment(new CompanyAdapter.SaveComment() {
            @Override
            public void saveComment() {
                linearLayout.setVisibility(View.VISIBLE);
                content.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(content, InputMethodManager.SHOW_FORCED);
            }
        });
        loadingDialog = new LoadingDialog(this,R.style.Translucent_NoTitle,true);
        imageAdapter = new CompanyImageAdapter(this,imageList);
        listView.setOnScrollListener(this);
        // A pull refreshes both the detail and the comments; the refresh spinner is stopped when
        // the comment list (code 3), a status reply (code 1) or a network error (code 2) arrives.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getDetail();
                getCommentList();
            }
        });
        // ShareSDK is initialised here, before showOnekeyshare can build a share dialog. The
        // activity is also registered with the application object.
        ShareSDK.initSDK(this);
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
    }
    /**
     * A null platform leaves the choice of service to the user, and silent=false shows the editor
     * first. Title, text and links come from the executive map and managerId.
     */
    public void showOnekeyshare(String platform,boolean silent) {
        OnekeyShare oks = new OnekeyShare();
        oks.setCallback(platformActionListener);
        // Reads the executive map, which is only filled after the detail reply; onClick only
        // shares once it is there.
        oks.setTitle(executive.get("realName"));
        oks.setTitleUrl(shareUrl+managerId);
        oks.setText(executive.get("countComment")+"位网友参与讨论，看看他们怎么说。");
        // The launcher icon is written as a full-quality JPEG to a fixed file on each call, after
        // any earlier copy is deleted, and that file is what the share sends as its image. The
        // path is passed on even if writing it threw.
        File file = new File("/mnt/sdcard/share.jpg");
        if (file.exists()){
            file.delete();
        }
        try {
            Bitmap pic = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            pic.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        oks.setImagePath(file.getPath());
        oks.setUrl(shareUrl+managerId);
        oks.setComment(getString(R.string.share));
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl(shareUrl+managerId);
        // 是否直接分享
        oks.setSilent(silent);
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.show(this);
    }
    /**
     * Empty input only shows a toast and sends nothing. Otherwise the text is posted as a comment
     * on this person (objectType "2"), and the reply reaches handler as FAIL with arg1 set to the
     * server status: -1 opens login, 1 clears the input and reloads, and anything else shows the
     * server message.
     */
    private void send(){
        if ("".equals(content.getText().toString())){
            new ToastDialog(this,R.style.Translucent_NoTitle,"请输入你要发表的评论").show();
        }else{
            loadingDialog.show();
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("objectId",managerId));
            list.add(new BasicNameValuePair("objectType","2"));
            list.add(new BasicNameValuePair("content",content.getText().toString()));
            list.add(new BasicNameValuePair("token",KouBei.USERTOKEN));
            new ConnectionPostThread("https://www.appsite.example/api/comment/topic_save",list,false,new HttpComplete() {
                @Override
                public void clientOk(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        Message message = new Message();
                        message.what = FAIL;
                        message.arg1 = object.getInt("status");
                        message.obj = object.getString("message");
                        // If the reply is not valid JSON, no message is sent.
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
    }
    /**
     * The header is added before setAdapter is called, since older ListView versions accept header
     * views only before an adapter is set.
     */
    private void setView(){
        back.setOnClickListener(this);
        store.setOnClickListener(this);
        share.setOnClickListener(this);
        share.setImageResource(R.drawable.company_share);
        save.setOnClickListener(this);
        listView.getRefreshableView().addHeaderView(head);
        listView.setAdapter(executiveAdapter);
        listView.setOnItemClickListener(this);
        gridView.setAdapter(imageAdapter);
        // A tap on a thumbnail gathers the full-size "path" of every image, in grid order, so that
        // the dialog can page through all of them starting at the tapped index.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                List<String> list = new ArrayList<String>();
                for (int j=0;j<imageList.size();j++){
                    list.add(imageList.get(j).get("path"));
                }
                ImageDialog dialog = new ImageDialog(PersonActivity.this,R.style.Dialog_Fullscreen,list);
                dialog.show();
                // setPosition is called only after show.
                dialog.setPosition(position);
            }
        });
    }
    /**
     * Runs on the main thread when the detail reply (OK) arrives, so the texts can be set
     * directly. The avatar is then loaded on a new thread in this order: the memory cache, then
     * the file <managerId>.png in the image-loader cache directory, then a download from the
     * "avatar" URL, which fills both caches. For example, managerId "42" uses the file
     * imageloader/Cache/42.png.
     */
    private void setDetail(){
        if (isFavorite){
            store.setImageResource(R.mipmap.stored);
        }else {
            store.setImageResource(R.mipmap.company_store);
        }
        count.setText(executive.get("countPicture") + "张");
        count.setOnClickListener(this);
        username.setText(executive.get("realName"));
        job.setText(executive.get("title"));
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = UPDATAEXECUTIVE;
                File cacheDir = StorageUtils.getOwnCacheDirectory(PersonActivity.this, "imageloader/Cache");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                Bitmap bm = null;
                // An entry whose soft reference has been cleared gives null here, which sends the
                // lookup on to the file.
                if (cacheList.containsKey(managerId)) {
                    bm = cacheList.get(managerId).get();
                }
                if (bm == null) {
                    File file = new File(cacheDir, "/" + managerId + ".png");
                    if (file.exists()) {
                        bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } else {
                        try {
                            URL url = new URL(executive.get("avatar"));
                            bm = BitmapFactory.decodeStream(url.openStream());
                            if (bm != null){
                                cacheList.put(managerId, new SoftReference<Bitmap>(bm));
                                file.createNewFile();
                                OutputStream out = new FileOutputStream(file);
                                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The bitmap can be null if every source failed; it is posted as UPDATAEXECUTIVE
                // either way.
                msg.obj = bm;
                handler.sendMessage(msg);
            }
        }.start();
    }
    /**
     * The theme on API 19 and up and the no-title feature are set before setContentView, because
     * window features are fixed once content is set. The loading dialog opened here is dismissed
     * by the first message handler receives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 19) {
            setTheme(R.style.Theme_Timetodo);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_executive);

        Intent intent = getIntent();
        if (intent != null){
            managerId = intent.getStringExtra("managerId");
        }
        initView();
        setView();
        loadingDialog.show();
        getDetail();
        getCommentList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.post_detail_send:
                send();
                break;
            case R.id.executive_back:
                finish();
                break;
            // Toggles the favorite on the server. Status -1 is routed as what -1, which opens
            // login. Any other status goes as FAIL with arg1 left at 0, so handler redraws the
            // star from the returned isFavorite and toasts the message.
            case R.id.executive_store:
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("token",KouBei.USERTOKEN));
                list.add(new BasicNameValuePair("objectId",managerId));
                list.add(new BasicNameValuePair("objectType","2"));
                new ConnectionPostThread("https://www.appsite.example/api/common/favorite",list,false,new HttpComplete() {
                    @Override
                    public void clientOk(String result) {
                        Message message = new Message();
                        try {
                            JSONObject object = new JSONObject(result);
                            if (object.getInt("status")==-1){
                                message.what = -1;
                            }else {
                                message.what = FAIL;
                            }
                            message.obj = object.getString("message");
                            isFavorite = object.getJSONObject("data").getBoolean("isFavorite");
                            handler.sendMessage(message);
                        } catch (JSONException e) {
                            // If parsing throws, the message still goes out with its default what
                            // of 0, which handler treats as OK and renders the detail again.
                            handler.sendMessage(message);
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
                break;
            case R.id.executive_share:
                // Nothing happens until the detail reply has created executive.
                if (executive != null){
                    showOnekeyshare(null,false);
                }
                break;
            // The photo count label opens the full album for this person, with the same
            // objectId/objectType pair the other requests use.
            case R.id.company_register_count:
                Intent intent = new Intent(this,AlbumActivity.class);
                intent.putExtra("objectId",managerId);
                intent.putExtra("objectType","2");
                startActivity(intent);
                break;
        }
    }
    /**
     * Requests the person's detail and copies data.manager into the shared executive map. A
     * missing pictureList is caught on its own, so the profile still shows; any other parse error
     * sends no message. OK is sent last, so setDetail sees a filled map.
     */
    private void getDetail(){
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("managerId",managerId));
        list.add(new BasicNameValuePair("token",KouBei.USERTOKEN));
        new ConnectionPostThread("https://www.appsite.example/api/manager/detail",list,false,new HttpComplete() {
            @Override
            public void clientOk(String result) {
                if (executive == null){
                    executive = new HashMap<String, String>();
                }
                try {
                    JSONObject object = new JSONObject(result).getJSONObject("data");
                    JSONObject comp = object.getJSONObject("manager");
                    executive.put("countComment",object.getString("countComment"));
                    executive.put("realName", comp.getString("realName"));
                    executive.put("avatar", comp.getString("avatar"));
                    executive.put("title", comp.getString("title"));
                    executive.put("introduction", comp.getString("introduction"));
                    executive.put("countPicture",comp.getString("countPicture"));
                    isFavorite = comp.getBoolean("isFavorite");
                    try{
                        getImageList(comp.getJSONArray("pictureList"));
                    }catch (JSONException exception){

                    }

                    handler.sendEmptyMessage(OK);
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
     * Runs on the network thread inside the detail callback. The list is built only when it is
     * null or empty, so a refresh never replaces images that have already loaded. An entry that
     * fails to parse is skipped, and the UPDATACOMPANY message goes out before OK.
     */
    private void getImageList(JSONArray array){
        if (imageList == null || imageList.size() == 0){
            imageList = new ArrayList<Map<String,String>>();
            for (int j=0;j<array.length();j++){
                Map<String,String> map = new HashMap<String, String>();
                try {
                    JSONObject img = array.getJSONObject(j);
                    map.put("path",img.getString("path"));
                    map.put("thumbnail", img.getString("thumbnail"));
                    imageList.add(map);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            handler.sendEmptyMessage(UPDATACOMPANY);
        }
    }
    /**
     * Asks only for the first page of 10 comments in order "1". Status 0 becomes FAIL with the
     * server message and arg1 left at 0, so it is shown as a toast. Any other status builds a new
     * list of flat maps, with the author's fields merged in, and sends it as UPDATA.
     */
    private void getCommentList(){
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("objectId",managerId));
        list.add(new BasicNameValuePair("objectType","2"));
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        list.add(new BasicNameValuePair("order","1"));
        list.add(new BasicNameValuePair("pageNo","1"));
        list.add(new BasicNameValuePair("pageSize","10"));
        new ConnectionPostThread("https://www.appsite.example/api/comment/comment_list",list,false,new HttpComplete() {
            @Override
            public void clientOk(String result) {
                try {
                    // This makes commentList non-null from the first reply on, even before handler
                    // swaps in the parsed list.
                    if (commentList == null){
                        commentList = new ArrayList<Map<String,String>>();
                    }
                    JSONObject object = new JSONObject(result);
                    Message message = new Message();
                    if (object.getInt("status") == 0){
                        message.what = FAIL;
                        message.obj = object.getString("message");
                        handler.sendMessage(message);
                    }else{
                        JSONArray array = object.getJSONObject("data").getJSONArray("commentList");
                        List<Map<String,String>> list = new ArrayList<Map<String, String>>();
                        for (int j=0;j<array.length();j++){
                            JSONObject comment = array.getJSONObject(j);
                            Map<String,String> map = new HashMap<String, String>();
                            map.put("commentId",comment.getString("commentId"));
                            map.put("content",comment.getString("content"));
                            map.put("commentTime",comment.getString("commentTime"));
                            map.put("countAgree",comment.getString("countAgree"));
                            map.put("countDisagree",comment.getString("countDisagree"));
                            map.put("countReply",comment.getString("countReply"));
                            JSONObject user = comment.getJSONObject("user");
                            map.put("userId",user.getString("userId"));
                            map.put("username",user.getString("username"));
                            map.put("avatar",user.getString("avatar"));
                            list.add(map);
                        }
                        message.what = UPDATA;
                        message.obj = list;
                        handler.sendMessage(message);
                    }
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
     * Redraws only the star icon from isFavorite; FAIL replies use it after a favorite toggle.
     */
    private void setStore(){
        if (isFavorite){
            store.setImageResource(R.mipmap.stored);
        }else {
            store.setImageResource(R.mipmap.company_store);
        }
    }
    /**
     * Codes for the what field of handler's messages. The favorite reply also uses -1 to ask for
     * login.
     */
    final int OK = 0;
    final int FAIL = 1;
    final int ERROR = 2;
    final int UPDATA = 3;
    final int UPDATACOMPANY = 4;
    final int UPDATAEXECUTIVE = 5;
    /**
     * Set by finish, after which handler drops every message, so replies that arrive late never
     * touch a closing activity.
     */
    boolean hFlag = false;
    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs on
     * the UI thread even though every sender is a background thread. Each handled message
     * dismisses the loading dialog first.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (!hFlag){
                if (loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                switch (msg.what){
                    case -1:
                        startActivity(new Intent(PersonActivity.this,LoginActivity.class));
                        break;
                    case OK:
                        setDetail();
                        break;
                    case FAIL:
                        if (listView.isRefreshing()){
                            listView.onRefreshComplete();
                        }
                        setStore();
                        // arg1 is the server status for comment posts; 1 means success, so the
                        // input is cleared and the detail and comments are loaded again under the
                        // loading dialog.
                        if (msg.arg1 == -1){
                            startActivity(new Intent(PersonActivity.this,LoginActivity.class));
                        }else if (msg.arg1 == 1){
                            loadingDialog.show();
                            content.setText("");
                            getDetail();
                            getCommentList();
                        }else{
                            new ToastDialog(PersonActivity.this,R.style.Translucent_NoTitle,(String)msg.obj).show();
                        }
                        break;
                    case ERROR:
                        if (listView.isRefreshing()){
                            listView.onRefreshComplete();
                        }
                        new HttpErrorDialog(PersonActivity.this).show();
                        break;
                    case UPDATA:
                        if (listView.isRefreshing()){
                            listView.onRefreshComplete();
                        }
                        if (msg.obj instanceof List){
                            commentList = (List)msg.obj;
                        }
                        executiveAdapter.setCommentList(commentList);
                        executiveAdapter.notifyDataSetChanged();
                        break;
                    case UPDATACOMPANY:
                        imageAdapter.setList(imageList);
                        imageAdapter.notifyDataSetChanged();
                        // With 4 or more images, the count label that links to the album is shown.
                        // With none, the grid is hidden, and with 1 to 3 the grid shows them
                        // without the label.
                        if (imageList.size()>=4){
                            count.setVisibility(View.VISIBLE);
                        }else if (imageList.size()==0){
                            gridView.setVisibility(View.GONE);
                        }

                        break;
                    case UPDATAEXECUTIVE:
                        // The same bitmap fills the round avatar and, blurred, the header
                        // background. If the resources-based BitmapDrawable constructor throws,
                        // the older constructor without resources is tried.
                        Bitmap bitmap = (Bitmap)msg.obj;
                        avatar.setImageBitmap(bitmap);
                        try{
                            background.setBackground(new BitmapDrawable(getResources(), FastBlur.blur(bitmap)));
                        }catch(Exception e){
                            background.setBackground(new BitmapDrawable((FastBlur.blur(bitmap))));
                        }

                        break;
                }
            }
        }
    };
    @Override
    public void finish() {
        hFlag = true;
        super.finish();
    }

    /**
     * Taps before the first comment are ignored. For example, list position 3 becomes 2 here and
     * opens commentList index 0, and the last comment is reached at position size+2.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // list positions include the header rows before the first comment
        position = position-1;
        if (position > 1 && position < commentList.size()+2){
            Intent intent = new Intent(this,CommentDetailActivity.class);
            intent.putExtra("commentId",commentList.get(position-2).get("commentId"));
            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    /**
     * head.getTop() turns negative as the header scrolls up. Above -200 the bar is transparent.
     * Between -200 and -400 the fraction (high+200)/-200 runs from 0 to 1, so -300 gives 0.5, and
     * ArgbEvaluator turns it into an alpha between 0 and 85. Below -400 the alpha is 85. Exactly
     * -200 or -400 matches no branch, so the colour is left as it was.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // fade in the top bar as the header scrolls out of view
        int high = head.getTop();
        if (high > -200){
            top.setBackgroundColor(Color.argb(0, 23, 123, 239));
        }else if (high < -200 && high > -400){
            float fration = (float) ((high+200)/-200.0);
            ArgbEvaluator evaluator = new ArgbEvaluator();
            int opacity =(int) evaluator.evaluate(fration,0,85);
            top.setBackgroundColor(Color.argb(opacity,23,123,239));
        }else if (high<-400){
            top.setBackgroundColor(Color.argb(85,23,123,239));
        }
    }
}
