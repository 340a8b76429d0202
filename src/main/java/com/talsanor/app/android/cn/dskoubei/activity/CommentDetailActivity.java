/*
 * Shows one comment with its paged replies, and lets the user post a reply or send a type 0 or
 * type 1 operation on the comment. onCreate builds the views, shows the loading dialog and calls
 * getDetail. Each request runs on a ConnectionPostThread whose callbacks parse the JSON and pass
 * results to handler as Messages, so all view updates happen in handleMessage. The fields page,
 * updata, comment and replyList are shared between those callbacks and the handler. After finish()
 * sets hFlag, the handler drops every message that arrives late.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.adapter.CommentDetailAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.PointDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshBase;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshBase.OnRefreshListener2;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.tool.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDetailActivity extends Activity implements OnClickListener{

	/**
	 * Set by pull-down and by a successful reply so the next successful fetch replaces the list
	 * (message 6) instead of appending to it; the fetch callback clears it.
	 */
	boolean updata;
	/**
	 * One-based page sent as pageNo. Pull-up increments it before the request, and failures,
	 * status 0 or an empty later page decrement it again, so the next pull-up asks for the same
	 * page.
	 */
	int page = 1;
	MyApplication application;
	LoadingDialog loadingDialog;
	PointDialog pointDialog;
	ImageView back,avatar;
	EditText reply;
	Button send;
	PullToRefreshListView listView;
	View head;
	String commentId;
	TextView time,text,content,praise,step,name;
	DisplayImageOptions options;
	ImageLoader imageLoader;
	List<Map<String, String>> replyList;
	CommentDetailAdapter commentDetailAdapter;
	/**
	 * Message codes for handler. Literal 5 means no more data, 6 replaces the list and 7 carries
	 * an operation result.
	 */
	final int UPDATA = 0;
	final int UPDATALIST = 1;
	final int FAIL = 2;
	final int ERROR = 3;
	final int SUCCESS = 4;
	LinearLayout heDetail;
	/**
	 * Header data, filled once from the first successful detail response. It stays null until
	 * then, and every click action checks it first.
	 */
	Map<String, String> comment; 
	boolean hFlag = false;
	
	@Override
	public void finish() {
		// Set before finishing so messages from requests still in flight no longer touch the views
		// or open dialogs.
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
		if(Build.VERSION.SDK_INT >= 19){    
		   setTheme(R.style.Theme_Timetodo);    
		}    
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_comment_detail);
		Intent intent = getIntent();
		// If the extra is missing, commentId stays null and is still sent as the commentId and
		// parentId parameters.
		if(intent != null)
			commentId = intent.getStringExtra("commentId");
		// initView must run first because it creates loadingDialog, which is shown two lines
		// below.
		initView();
		application = (MyApplication) getApplication();
		application.init();
		application.addActivity(this);
		loadingDialog.show();
		getDetail();
		setView();
		
	}
	
	private void setView(){
		back.setOnClickListener(this);
		send.setOnClickListener(this);
		// The header is added before setAdapter, because older ListView versions reject
		// addHeaderView once an adapter is set.
		listView.getRefreshableView().addHeaderView(head);
		listView.getRefreshableView().setAdapter(commentDetailAdapter);
		commentDetailAdapter.setImageLoader(imageLoader);
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts at page 1 and marks the result to replace the current list
				// rather than append to it.
				page = 1;
				updata = true;
				getDetail();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The page is advanced optimistically; getDetail and getReplyList step it back if
				// the load fails or comes back empty.
				page++;
				getDetail();
			}
			
		});
		praise.setOnClickListener(this);
		step.setOnClickListener(this);
	}

	private void initView() {
		loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);
		back = (ImageView) findViewById(R.id.comment_detail_back);
		reply = (EditText) findViewById(R.id.post_detail_reply);
		send = (Button) findViewById(R.id.post_detail_send);
		initHeadView();
		listView = (PullToRefreshListView) findViewById(R.id.comment_detail_listview);
		// replyList is still null here. The adapter gets its list later through setList in the
		// handler.
		commentDetailAdapter = new CommentDetailAdapter(this, replyList);
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.avatar_default)          //设置图片下载期间显示的图片  
		.showImageForEmptyUri(R.drawable.avatar_default)  //设置图片Uri为空或是错误的时候显示的图片  
		.showImageOnFail(R.drawable.avatar_default)       //设置图片加载或解码过程中发生错误显示的图片     
		.cacheInMemory(true)                        //设置下载的图片是否缓存在内存中  
		.cacheOnDisc(true)                          //设置下载的图片是否缓存在SD卡中  
		.build(); 
		imageLoader = ImageLoader.getInstance();
		// Initialises the shared ImageLoader singleton with the default configuration; the adapter
		// receives the same instance in setView.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		pointDialog = new PointDialog(this, R.style.add_dialog);
	}
	
	private void initHeadView(){
		head = View.inflate(this, R.layout.comment_listview_item, null);
		time = (TextView) head.findViewById(R.id.comment_listview_time);
		text = (TextView) head.findViewById(R.id.comment_listview_context);
		content = (TextView) head.findViewById(R.id.comment_listview_comment);
		praise = (TextView) head.findViewById(R.id.comment_listview_praise);
		step = (TextView) head.findViewById(R.id.comment_listview_step);
		name = (TextView) head.findViewById(R.id.comment_listview_username);
		avatar = (ImageView) head.findViewById(R.id.comment_listview_avatar);
		heDetail = (LinearLayout) head.findViewById(R.id.comment_listview_user);
	}
	
	private void setHeadView(){
		// Called only from the UPDATA case, after getComment has filled comment.
		time.setText(comment.get("commentTime"));
		text.setText(comment.get("content"));
		// The content view shows the reply count, not the comment text.
		content.setText(comment.get("countReply"));
		praise.setText(comment.get("countAgree"));
		step.setText(comment.get("countDisagree"));
		name.setText(comment.get("ownerName"));
		imageLoader.displayImage(comment.get("ownerAvatar"), avatar, options, null);
		// The user row becomes clickable only once header data exists.
		heDetail.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_detail_back:
			finish();
			break;
		case R.id.post_detail_send:
			if(comment != null){
				// The length limit is checked before emptiness, so text over 500 characters gets
				// the length toast.
				if(reply.getText().toString().length() > 500){
					new ToastDialog(this, R.style.Translucent_NoTitle, "内容请别超过500个字哟").show();
				}else if(Util.isEmpty(reply.getText().toString())){
					new ToastDialog(this, R.style.Translucent_NoTitle, "回复内容不能为空").show();
				}else{
					loadingDialog.show();
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("content", reply.getText().toString()));
					// The reply is attached to this page's comment through parentId.
					list.add(new BasicNameValuePair("parentId", commentId));
					list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
					new ConnectionPostThread("https://api.reviewsite.example/api/comment/reply_save", list, false, new HttpComplete() {
						
						@Override
						public void clientOk(String result) {
							try {
								JSONObject object = new JSONObject(result);
								Message message = new Message();
								// Every parsed reply response goes out as FAIL so the handler
								// shows the server message, with status in arg1. Status 1 also
								// sends SUCCESS afterwards, which reloads page 1 and shows the
								// points dialog.
								message.what = FAIL;
								message.obj = object.getString("message");
								message.arg1 = object.getInt("status");
								handler.sendMessage(message);
								if(object.getInt("status") == 1)
									handler.sendEmptyMessage(SUCCESS);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void clientFailed() {
							handler.sendEmptyMessage(ERROR);
						}
						
						@Override
						public void clientError() {
							handler.sendEmptyMessage(ERROR);
						}
					}).start();
				}
				
			}
			break;
		case R.id.comment_listview_user:
			if(comment!=null){
				Intent intent = new Intent(this, HeDetailActivity.class);
				intent.putExtra("userId", comment.get("ownerId"));
				startActivity(intent);
			}
			break;
		case R.id.comment_listview_praise:
			if(comment!=null)
				startOpration(0);
			break;
		case R.id.comment_listview_step:
			if(comment!=null)
				startOpration(1);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 点赞或拍砖
	 * @param type 0 点赞，1 拍砖
	 */
	private void startOpration(final int type){
		if(comment!=null){
			if(!loadingDialog.isShowing())
				loadingDialog.show();
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("commentId", commentId));
			list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
			// Sends type as the string "0" or "1".
			list.add(new BasicNameValuePair("type", type+""));
			new ConnectionPostThread("https://api.reviewsite.example/api/comment/op", list, false, new HttpComplete() {
				
				@Override
				public void clientOk(String result) {
					try {
						JSONObject object = new JSONObject(result);
						Message msg = new Message();
						// Code 7 carries the status in arg1 and the type in arg2, so the handler
						// knows which counter to bump.
						msg.what = 7;
						msg.obj = object.getString("message");
						msg.arg1 = object.getInt("status");
						msg.arg2 = type;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void clientFailed() {
					handler.sendEmptyMessage(ERROR);
				}
				
				@Override
				public void clientError() {
					handler.sendEmptyMessage(ERROR);
				}
			}).start();
		}
	}
	
	private void getDetail(){
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("commentId", commentId));
		list.add(new BasicNameValuePair("pageNo", page+""));
		// Pages are always ten replies long.
		list.add(new BasicNameValuePair("pageSize", "10"));
		list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		new ConnectionPostThread("https://api.reviewsite.example/api/comment/comment_detail", list, false, new HttpComplete() {
			
			@Override
			public void clientOk(String result) {
				try {
					JSONObject obj = new JSONObject(result);
					Message message = new Message();
					int status = obj.getInt("status");
					// On status 0 the page advance is undone and FAIL is sent with arg1 left at 0,
					// so the handler only shows the message.
					if(status == 0){
						if(page > 1)
							page--;
						message.what = FAIL;
						message.obj = obj.getString("message");
						handler.sendMessage(message);
					}else{
						obj = obj.getJSONObject("data");
						// The header is parsed only while comment is missing or empty, so later
						// pages skip it.
						if(comment == null || comment.size() == 0){
							getComment(obj);
							handler.sendEmptyMessage(UPDATA);
						}
						// getReplyList may itself undo the page advance and send message 5 when
						// the page is empty.
						message.obj = getReplyList(obj);
						// The flag is consumed here, so only the first fetch after a pull-down or
						// reply replaces the list.
						if(updata){
							updata = false;
							message.what = 6;
							handler.sendMessage(message);
						}else{
							message.what = UPDATALIST;
							handler.sendMessage(message);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void clientFailed() {
				// A network failure undoes the page advance just like status 0 does.
				if(page > 1)
					page--;
				handler.sendEmptyMessage(ERROR);
			}
			
			@Override
			public void clientError() {
				if(page > 1)
					page--;
				handler.sendEmptyMessage(ERROR);
			}
		}).start();
	}
	
	/**
	 * 
	 * 获取回复列表
	 * @param obj
	 * @return
	 */
	private List<Map<String, String>> getReplyList(JSONObject obj){
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		try {
			JSONArray array = obj.getJSONArray("replyList");
			// An empty page past the first rolls the page back and sends the no-more-data toast.
			// For example, an empty page 3 resets page to 2. The empty list is still returned and
			// appended, which ends the refresh animation.
			if(array == null || array.length() == 0){
				if(page != 1){
					page--;
					handler.sendEmptyMessage(5);
				}
			}else{
				for(int i = 0;i < array.length();i++){
					// obj is reused for each array element; the caller's reference is not
					// affected.
					obj = array.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("commentId", obj.getString("commentId"));
					map.put("commentTime", obj.getString("commentTime"));
					map.put("content", obj.getString("content"));
					JSONObject jsonObject = obj.getJSONObject("user");
					map.put("ownerAvatar", jsonObject.getString("avatar"));
					map.put("ownerId", jsonObject.getString("userId"));
					map.put("ownerName", jsonObject.getString("username"));
					list.add(map);
				}
			}
		} catch (JSONException e) {
			// When a field is missing, the maps parsed so far are still returned.
			e.printStackTrace();
		}
		return list;
	}
	
	private void getComment(JSONObject obj){
		try {
			// The map is assigned before parsing. A missing field leaves only the keys put so far,
			// and once the map is non-empty, later fetches skip parsing it.
			comment = new HashMap<String, String>();
			JSONObject json = obj.getJSONObject("comment");
			comment.put("content", json.getString("content"));
			comment.put("commentTime", json.getString("commentTime"));
			// Stored but not read in this class; the header and the user click use ownerId.
			comment.put("userId", json.getString("userId"));
			comment.put("countAgree", json.getString("countAgree"));
			comment.put("countDisagree", json.getString("countDisagree"));
			comment.put("countReply", json.getString("countReply"));
			JSONObject jsonObject = json.getJSONObject("user");
			comment.put("ownerAvatar", jsonObject.getString("avatar"));
			comment.put("ownerId", jsonObject.getString("userId"));
			comment.put("ownerName", jsonObject.getString("username"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// After finish() every message is ignored, including ERROR and SUCCESS.
			if(!hFlag){
			// Every message that gets through closes the loading dialog first, whichever request
			// sent it.
			if(loadingDialog.isShowing())
				loadingDialog.dismiss();
			switch (msg.what) {
			case UPDATA:
				if(comment!=null && comment.size() != 0){
					setHeadView();
				}
				break;
			case UPDATALIST:
				// Only the assignment depends on the null check. The following lines always run,
				// appending the page and ending any pull refresh.
				if(replyList == null)
					replyList = new ArrayList<Map<String,String>>();
					replyList.addAll((List<Map<String, String>>)msg.obj);
					commentDetailAdapter.setList(replyList);
					commentDetailAdapter.notifyDataSetChanged();
					if(listView.isRefreshing())
						listView.onRefreshComplete();
				break;
			case FAIL:
				if(listView.isRefreshing())
					listView.onRefreshComplete();
				// Status -1 from the reply request opens the login screen. Status 1 clears the
				// input box, and any other status only shows the message toast.
				if(msg.arg1 == -1){
					startActivity(new Intent(CommentDetailActivity.this, LoginActivity.class));
				}else{
					if(msg.arg1 == 1)
						reply.setText("");
					new ToastDialog(CommentDetailActivity.this, R.style.Translucent_NoTitle, (String)msg.obj).show();
				}
				break;
			case ERROR:
				if(listView.isRefreshing())
					listView.onRefreshComplete();
				new HttpErrorDialog(CommentDetailActivity.this).show();
				break;
			case SUCCESS:
				// A posted reply reloads page 1, replacing the list through updata, then clears
				// the input and shows the reward dialog.
				page = 1;
				updata = true;
				getDetail();
				pointDialog.setMessage("又赚了5口碑币！");
				reply.setText("");
				pointDialog.show();
				break;
			case 5:
				new ToastDialog(CommentDetailActivity.this, R.style.Translucent_NoTitle, "没有更多数据，请稍候重试...").show();
				break;
			case 6:
				if(replyList == null)
					replyList = new ArrayList<Map<String,String>>();
					// The old list is emptied, then the field points to the newly parsed list,
					// which the adapter is given.
					replyList.clear();
					replyList = (List<Map<String, String>>)msg.obj;
					commentDetailAdapter.setList(replyList);
					commentDetailAdapter.notifyDataSetChanged();
					if(listView.isRefreshing())
						listView.onRefreshComplete();
				break;
			case 7:
				new ToastDialog(CommentDetailActivity.this, R.style.Translucent_NoTitle, (String)msg.obj).show();
				if(msg.arg1 == 1){
					if(msg.arg2 == 0){
						// The counter is bumped locally from its displayed text only when status
						// is 1. The text must parse as an integer, or parseInt throws
						// NumberFormatException.
						int num = Integer.parseInt(praise.getText().toString());
						num++;
						praise.setText(num+"");
					}else{
						int num = Integer.parseInt(step.getText().toString());
						num++;
						step.setText(num+"");
					}
				}
			// Case 7 falls through to default, which only breaks.
			default:
				break;
			}
			}
		}
		
	};
	
}
