/*
 * Shows one forum topic with its replies in a pull-to-refresh list, and lets the user reply,
 * favorite, agree or disagree, and share it. Each request runs on a ConnectionPostThread whose
 * HttpComplete callback only parses the JSON and posts a Message code to handler; handler then
 * changes the views. The topic is kept in the field map and drawn into a list header view. The
 * replies are kept in list and passed to CommentAdapter through setList. The refresh listener sets
 * the paging state (page, lastCommentId, updata) before getDetail, and handler code 4 resets it;
 * once finish sets hFlag, queued messages are ignored.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bugtags.library.Bugtags;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.ImageDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshBase;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.view.CircleImageView;
import com.talsanor.app.android.cn.dskoubei.view.RoundAngleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * Acts as the click listener for its own toolbar buttons and header widgets, and as the item click
 * listener for the reply list.
 */
public class PostDetailActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {

	PullToRefreshListView listView;
	ImageView back;
	TextView enter;
	ImageView store;
	ImageView share;
	EditText reply;
	Button send;
	
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	View view;
	TextView praise;
	TextView step;
	LinearLayout user;
	/**
	 * A 1-based page number sent as pageNo. Pull-up raises it, and it is stepped back when a later
	 * page comes back empty or the request fails.
	 */
	int page=1;
	
	MyApplication application;
	
	
	/**
	 * The topic id from the intent. It is sent as topicId, as parentId for replies, as objectId
	 * for favorites and as commentId for agree/disagree, and it is the suffix of the share URL.
	 */
	String commentId;
	final String shareUrl="https://www.forum-app.example/h5/share_topic/topicId/";
	
	final String HOT="热 门";
	final String ZHIDING="置 顶";
	final String JING="精 华";
	
	/**
	 * 是否进入贴吧可用
	 */
	boolean canEnter;
	
	
	List<Map<String, Object>> list;
	/**
	 * When true, goBack opens MainActivity before finishing.
	 */
	boolean goMain;
	
	CommentAdapter commentAdapter;
	
	/**
	 * Set from the topic detail and from the favorite response; setStore reads it to choose the
	 * favorite icon.
	 */
	boolean isFavorite;

	/**
	 * Compared with the topic author's id, so tapping your own header does not open a profile
	 * page.
	 */
	String userId="";
	
	InputMethodManager imm;
	
	/**
	 * Lets the layout listener skip one keyboard-closed pass. onItemClick sets it to true right
	 * before opening the keyboard, so the pass that still sees the keyboard closed does not wipe
	 * the floor-reply hint it just set.
	 */
	boolean flag=true;
	LinearLayout linearLayout;
	
	boolean isReply;//是否是回复评论的回复
	String replyId;//标记评论ID的回复
	
	Map<String, Object> replyMap;//保存回复某一条评论的数据
	
	String companyId;
	
	/**
	 * After a successful share, posts the user token to the web_share endpoint with no completion
	 * callback; errors and cancels do nothing.
	 */
	PlatformActionListener platformActionListener=new PlatformActionListener() {
		
		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			
			
		}
		
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
			List<NameValuePair> list=new ArrayList<NameValuePair>();
			
			list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
			new ConnectionPostThread("https://www.forum-app.example/api/common/web_share", list, false, null).start();
		}
		
		@Override
		public void onCancel(Platform platform, int action) {
			
		}
	};
	
	
	/**
	 * A new dialog is built on every thumbnail tap.
	 */
	ImageDialog imageDialog;
	
	/**
	 * Full-size paths of at most three topic pictures, rebuilt by setHeadView. Every thumbnail
	 * listener shares this list and picks its own entry by index.
	 */
	List<String> picturePaths=new ArrayList<String>();
	
	protected void onResume() {
		super.onResume();
		Bugtags.onResume(this);
	};
	
	protected void onPause() {
		super.onPause();
		Bugtags.onPause(this);
	};
	
	/**
	 * Passes each touch to Bugtags, then dispatches it as usual.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Bugtags.onDispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set only on API 19 and up, and before setContentView so that the layout
		// inflates with it.
		if(Build.VERSION.SDK_INT >= 19){
			this.setTheme(R.style.Theme_Timetodo);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 锁定屏幕
		setContentView(R.layout.activity_post_detail);
		
		Intent intent=getIntent();
		if (intent!=null) {
			goMain=intent.getBooleanExtra("goMain", false);
			userId=intent.getStringExtra("userId");
			canEnter=intent.getBooleanExtra("canEnter", false);
			commentId=intent.getStringExtra("commentId");
			companyId=intent.getStringExtra("companyId");
		}
		// Must run before the loadingDialog.show below, because initView creates that dialog and
		// finds every view that setView wires up.
		initView();
		
		application=(MyApplication) getApplication();
		application.init();
		
		application.addActivity(this);
		
		// setView reads canEnter and companyId, so the intent extras have to be read first.
		setView();
		
		loadingDialog.show();
		// The first load uses page 1, lastCommentId "0" and updata false, so the response arrives
		// as handler code 0, which builds the header.
		getDetail();
		ShareSDK.initSDK(this);
		
	}
	
	/**
	 * Reads the topic from map, which is why onClick only calls it once map exists. A null
	 * platform opens the platform picker; silent with a platform shares straight to that platform.
	 */
	public void showOnekeyshare(String platform, boolean silent) {
		OnekeyShare oks = new OnekeyShare();
		
		oks.setTitle((String)map.get("title"));
		oks.setTitleUrl(shareUrl+commentId);
		// The share text is the first 20 characters of the content: a 35-character post is cut to
		// 20, and a 12-character post is used whole.
		oks.setText(((String)map.get("content")).length()>20?((String)map.get("content")).substring(0, 20):(String)map.get("content"));
		// The launcher icon is written as a PNG to a fixed file, after any old copy is deleted. If
		// writing fails, the path is still handed to the share dialog.
		File file=new File("/mnt/sdcard/share.png");
		if (file.exists()) {
			file.delete();
		}
		try {
			Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(file));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		oks.setImagePath(file.getPath());
		 oks.setUrl(shareUrl+commentId);
		oks.setComment(getString(R.string.share));
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(shareUrl+commentId);
		// 是否直接分享
		oks.setSilent(silent);
		oks.setCallback(platformActionListener);
		// 指定分享平台，和slient一起使用可以直接分享到指定的平台
		if (platform != null) {
			oks.setPlatform(platform);
		}

		// 启动分享GUI
		oks.show(this);
	}

	private void initView() {
		listView=(PullToRefreshListView) findViewById(R.id.post_detail_listview);
		back=(ImageView) findViewById(R.id.post_detail_back);
		share=(ImageView) findViewById(R.id.post_detail_share);
		store=(ImageView) findViewById(R.id.post_detail_store);
		reply=(EditText) findViewById(R.id.post_detail_reply);
		send=(Button) findViewById(R.id.post_detail_send);
		enter=(TextView) findViewById(R.id.post_detail_enter);
		
		// Uses the default company image as the loading stub, for empty URIs and on failure, with
		// memory and disk caching on.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.company_default)
				.showImageForEmptyUri(R.drawable.company_default).showImageOnFail(R.drawable.company_default).cacheInMemory(true).cacheOnDisc(true).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		
		imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		linearLayout=(LinearLayout) findViewById(R.id.post_linearLayout);
		// Runs on every layout pass. When the root view is no more than 100 px taller than this
		// layout, the soft keyboard is taken to be closed.
		linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if (linearLayout.getRootView().getHeight()-linearLayout.getHeight()<=100) {
					//软件盘关闭了
					if (flag) {
						flag=false;
					}else {
						// When the keyboard closes with nothing typed, the target switches from a
						// reply floor back to the topic owner.
						if (reply.getText().toString().equals("")) {
							isReply=false;
							reply.setHint("回复楼主：");
						}
					}
				}
			}
		});
		loadingDialog=new LoadingDialog(this, R.style.Translucent_NoTitle, true);
	}
	
	/**
	 * commentId of the last loaded reply, sent so the server pages after it. It is "0" on the
	 * first load and after a pull-down.
	 */
	String lastCommentId="0";
	
	/**
	 * Turns a replyList array into maps with the same keys the adapter reads. An element that
	 * throws JSONException is logged and dropped, and the other elements are kept. It also creates
	 * the field list if it is still null.
	 */
	private List<Map<String, Object>> getList(JSONArray array){
		List<Map<String, Object>> newList=new ArrayList<Map<String,Object>>();
		
		if (list==null) {
			list=new ArrayList<Map<String,Object>>();
		}
		// An empty page 1 just gives an empty list. An empty later page means there are no more
		// replies: the page number goes back one, and code 1 shows a toast and ends the refresh.
		if (array==null||array.length()==0) {
			
			if (page!=1) {
				page--;
				handler.sendEmptyMessage(1);
			}
		}else {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object;
				try {
					object = array.getJSONObject(i);
					Map<String, Object> map=new HashMap<String, Object>();
					
					map.put("commentId", object.getString("commentId"));
					map.put("title", object.getString("title"));
					map.put("content", object.getString("content"));
					map.put("commentTime", object.getString("commentTime"));
					map.put("countAgree", object.getString("countAgree"));
					map.put("countDisagree", object.getString("countDisagree"));
					map.put("countReply", object.getString("countReply"));
					map.put("objectId", object.getString("objectId"));
					map.put("objectType", object.getString("objectType"));
					map.put("replyId", object.getString("replyId"));
					map.put("isHot", object.getString("isHot"));
					map.put("isElite", object.getString("isElite"));
					map.put("isMaster", object.getBoolean("isMaster"));
					
					
					JSONObject user=object.getJSONObject("user");
					
					map.put("userId", user.getString("userId"));
					map.put("username", user.getString("username"));
					map.put("avatar", user.getString("avatar"));
					
					
					// A parent quote is read only when parent is not an empty string or the text
					// "null"; a null JSON value becomes "null" through getString.
					if (!"".equals(object.getString("parent"))&&object.getString("parent")!=null&&!"null".equals(object.getString("parent"))) {
						Map<String, String> replyMap=new HashMap<String, String>();
						JSONObject json= object.getJSONObject("parent");
						replyMap.put("content", json.getString("content"));
						replyMap.put("username", json.getJSONObject("user").getString("username"));
						map.put("parent", replyMap);
					}
					
					newList.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		return newList;
	}
	/**
	 * Rounds to the nearest pixel: at density 1.5, 2dp gives 3.0 + 0.5 = 3.5, which truncates to
	 * 3.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * Needs map filled by getDetail, including the Boolean isElite and isTop values, and makes the
	 * header visible, since setView added it invisible.
	 */
	private void setHeadView() {
		view.setVisibility(View.VISIBLE);
		
		TextView title=(TextView) view.findViewById(R.id.company_post_item_title);
		CircleImageView avatar=(CircleImageView) view.findViewById(R.id.company_post_avatar);
		TextView name=(TextView) view.findViewById(R.id.comapny_post_user);
		TextView comment=(TextView) view.findViewById(R.id.comapny_post_comment);//评论数
		TextView content=(TextView) view.findViewById(R.id.company_post_item_content);
		user=(LinearLayout) view.findViewById(R.id.comapny_post_hisdetail);
		praise=(TextView) view.findViewById(R.id.company_post_praise);
		step=(TextView) view.findViewById(R.id.company_post_step);
		LinearLayout gridView=(LinearLayout) view.findViewById(R.id.company_post_item_gridview);
		
		String titleText=(String) map.get("title");
		// The elite placeholder is added first and the top placeholder goes in front of it, so a
		// topic with both flags reads "置 顶 精 华 " plus the title. The image spans below then cover
		// each placeholder.
		if ((Boolean)map.get("isElite")) {
			titleText="精 华 "+titleText;
		}
		if ((Boolean)map.get("isTop")) {
			titleText="置 顶 "+titleText;
		}
		SpannableString ss=new SpannableString(titleText);
		int lineHeight= title.getLineHeight();
		// The badge height is the line height minus the extra line spacing; for example, 60 - 6 =
		// 54. If reading the spacing throws, 2dp is used in its place.
		int extra=0;
		try {
			extra=(int) title.getLineSpacingExtra();
			extra=lineHeight-extra;
		} catch (Exception e) {
			extra=lineHeight-dip2px(2);
		}
		if ((Boolean)map.get("isElite")) {
			Drawable drawable=getResources().getDrawable(R.mipmap.jing_t);
			// Keeps the badge's aspect ratio: an 80x40 drawable at a height of 54 gets a width of
			// 54*80/40 = 108.
			drawable.setBounds(0, 0, extra*drawable.getIntrinsicWidth()/drawable.getIntrinsicHeight(), extra);
			ImageSpan imageSpan=new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			// The span covers the three characters of the placeholder, found through indexOf.
			ss.setSpan(imageSpan, titleText.indexOf("精 华"), titleText.indexOf("精 华")+"精 华".length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		if ((Boolean)map.get("isTop")) {
			Drawable drawable=getResources().getDrawable(R.mipmap.zhiding_t);
			drawable.setBounds(0, 0, extra*drawable.getIntrinsicWidth()/drawable.getIntrinsicHeight(), extra);
			ImageSpan span=new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			ss.setSpan(span, titleText.indexOf("置 顶"), titleText.indexOf("置 顶")+"置 顶".length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		
		title.setText(ss);
		title.setTextColor(Color.rgb(51, 51, 51));
		
		content.setText((String)map.get("content"));
		content.setVisibility(View.VISIBLE);
		
		name.setText((String)map.get("username"));
		comment.setText((String)map.get("countReply"));
		
		praise.setText((String)map.get("countAgree"));
		praise.setOnClickListener(this);
		step.setText((String)map.get("countDisagree"));
		step.setOnClickListener(this);
		user.setOnClickListener(this);
		
		
		// Put into map by getDetail as a list of path/thumbnail maps.
		List<Map<String, String>> pictureList=(List<Map<String, String>>) map.get("pictureList");
		
		//显示头像
		imageLoader.displayImage( (String)map.get("avatar"), avatar,options, null);
		
		// Clearing first keeps a second call from stacking more thumbnails.
		if (pictureList!=null) {
			//移除所有图片
			gridView.removeAllViews();
			
			picturePaths.clear();
			// At most three pictures: with five, only indexes 0 to 2 are added, and the loop below
			// uses the same limit so thumbnail i matches path i.
			for (int k = 0; k < (pictureList.size()>3?3:pictureList.size()); k++) {
				picturePaths.add(pictureList.get(k).get("path"));
			}
			
			
			for (int i = 0; i < (pictureList.size()>3?3:pictureList.size()); i++) {
				// The index is copied into a final local so the click listener can capture it.
				final int j=i;
				View view=View.inflate(this, R.layout.imageview_send_post, null);
				
				RoundAngleImageView imageView=(RoundAngleImageView) view.findViewById(R.id.send_post_imageview);
				imageLoader.displayImage(pictureList.get(i).get("thumbnail"), imageView, options, null);
				
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The dialog is shown first and then moved to the tapped picture.
						imageDialog=new ImageDialog(PostDetailActivity.this, R.style.Dialog_Fullscreen, picturePaths);
						
						imageDialog.show();
						imageDialog.setPosition(j);
					}
				});
				
				// Inserted at index i so the thumbnails keep server order.
				gridView.addView(view, i);
			}
		}
	}
	
	/**
	 * Requests one page of 10 replies after lastCommentId, together with the topic itself. Success
	 * goes to handler code 6 for a pull-down refresh (updata) or code 0 otherwise; any failure
	 * goes to code 7.
	 */
	private void getDetail() {
		List<NameValuePair> list=new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("topicId", commentId));
		list.add(new BasicNameValuePair("pageNo", ""+page));
		list.add(new BasicNameValuePair("lastCommentId", lastCommentId));
		list.add(new BasicNameValuePair("pageSize", "10"));
		list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		
		new ConnectionPostThread("https://www.forum-app.example/api/comment/topic_detail_app", list, false, new HttpComplete() {
			
			@Override
			public void clientOk(String result) {
				
				// map is created once and reused, so every response overwrites the same keys, and
				// fields a later response lacks keep their old values.
				if (map==null) {
					map=new HashMap<String, Object>();
				}
				Message message=new Message();
				if (updata) {
					message.what=6;
				}else {
					message.what=0;
				}
				
				try {
					JSONObject object=new JSONObject(result);
					object=object.getJSONObject("data");
					
					JSONObject topic=object.getJSONObject("topic");
					
					// The raw reply array is passed in the message; the handler turns it into
					// maps.
					message.obj= object.getJSONArray("replyList");
					
					map.put("title", topic.getString("title"));
					map.put("content", topic.getString("content"));
					map.put("countAgree", topic.getString("countAgree"));
					map.put("countDisagree", topic.getString("countDisagree"));
					map.put("countReply", topic.getString("countReply"));
					map.put("isHot", topic.getBoolean("isHot"));
					map.put("isElite", topic.getBoolean("isElite"));
					map.put("isTop", topic.getBoolean("isTop"));
					map.put("objectId", topic.getString("objectId"));
					map.put("objectType", topic.getString("objectType"));
					
					// The favorite state comes back with the topic, so setStore in case 0 shows
					// the right icon.
					isFavorite=topic.getBoolean("isFavorite");
					
					JSONObject user=topic.getJSONObject("user");
					
					map.put("userId", user.getString("userId"));
					map.put("username", user.getString("username"));
					map.put("avatar", user.getString("avatar"));
					
					List<Map<String, String>> pictureList=new ArrayList<Map<String,String>>();
					JSONArray newArray=topic.getJSONArray("pictureList");
					for (int j = 0; j < newArray.length(); j++) {
						Map<String, String> newMap=new HashMap<String, String>();
						newMap.put("path", newArray.getJSONObject(j).getString("path"));
						newMap.put("thumbnail", newArray.getJSONObject(j).getString("thumbnail"));
						pictureList.add(newMap);
					}
					Log.i("PostDetail", pictureList.toString());
					map.put("pictureList", pictureList);
					
					// Sent only after map is fully filled, so the handler never reads a half-built
					// topic.
					handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void clientFailed() {
				handler.sendEmptyMessage(7);
			}
			
			@Override
			public void clientError() {
				handler.sendEmptyMessage(7);
			}
		}).start();;
	}
	
	/**
	 * 获得回复
	 * @param result
	 */
	private Map<String, Object> getReply(String result){
		// Turns a reply_save response into a map with the same keys as a getList entry, so the new
		// reply can be put at the top of the list. Fields in the inner block are optional: the
		// first missing one stops that block, but user data is still read afterwards.
		Map<String, Object> map=new HashMap<String, Object>();
		try {
			JSONObject object=new JSONObject(result);
			object=object.getJSONObject("data");
			object=object.getJSONObject("reply");
			
			map.put("commentId", object.getString("commentId"));
			map.put("content", object.getString("content"));
			map.put("commentTime", object.getString("commentTime"));
			map.put("objectId", object.getString("objectId"));
			map.put("objectType", object.getString("objectType"));
			map.put("replyId", object.getString("replyId"));
			
			try {
				map.put("countReply", object.getString("countReply"));
				map.put("countDisagree", object.getString("countDisagree"));
				map.put("countAgree", object.getString("countAgree"));
				map.put("title", object.getString("title"));
				map.put("isHot", object.getString("isHot"));
				map.put("isElite", object.getString("isElite"));
				map.put("isMaster", object.getBoolean("isMaster"));
				if (!"".equals(object.getString("parent"))&&object.getString("parent")!=null&&!"null".equals(object.getString("parent"))) {
					Map<String, String> replyMap=new HashMap<String, String>();
					JSONObject json= object.getJSONObject("parent");
					replyMap.put("content", json.getString("content"));
					replyMap.put("username", json.getJSONObject("user").getString("username"));
					map.put("parent", replyMap);
				}
			} catch (Exception e) {
				
			}
			JSONObject user=object.getJSONObject("user");
			
			map.put("userId", user.getString("userId"));
			map.put("username", user.getString("username"));
			map.put("avatar", user.getString("avatar"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}
	
	/***
	 * 回复
	 * **/
	private void replyPost(String replyId){
		
		// Text over 500 characters (for example, 501) gets a toast and no request. replyId is "0"
		// for a reply to the topic, or the id of the comment being answered.
		if (reply.getText().toString().length()>500) {
			new ToastDialog(this, R.style.Translucent_NoTitle, "内容请别超过500个字哟").show();
		}else {
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
			List<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("content", reply.getText().toString()));
			
			list.add(new BasicNameValuePair("parentId", commentId));
			list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
			list.add(new BasicNameValuePair("replyId", replyId));
			
			new ConnectionPostThread("https://www.forum-app.example/api/comment/reply_save", list, false, new HttpComplete() {
				
				@Override
				public void clientOk(String result) {
					try {
						// replyMap is set before code 3 is posted, because the handler inserts it
						// when status is 1.
						replyMap=getReply(result);
						JSONObject object=new JSONObject(result);
						Message message=new Message();
						message.what=3;
						message.arg1=object.getInt("status");
						message.obj=object.getString("message");
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void clientFailed() {
					handler.sendEmptyMessage(8);
				}
				
				@Override
				public void clientError() {
					handler.sendEmptyMessage(8);
				}
			}).start();;
		}
	}
	
	boolean updata;
	
	/**
	 * Receives every request result. It dismisses the loading dialog for each message, then acts
	 * on the code.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			
			// Set by finish, so results that arrive after the screen closes change nothing.
			if (hFlag) {
				return;
			}
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			
			switch (msg.what) {
			// First load or pull-up: the header is rebuilt and the new page is added to the end.
			// Code 4 then ends any refresh animation.
			case 0:
				setHeadView();
				setStore();
				
				if (list==null) {
					list=new ArrayList<Map<String,Object>>();
				}
				list.addAll(getList((JSONArray) msg.obj));
				commentAdapter.setList(list);
				commentAdapter.notifyDataSetChanged();
				handler.sendEmptyMessage(4);
				break;
				
			case 1:
				new ToastDialog(PostDetailActivity.this, R.style.Translucent_NoTitle, "没有更多评论，请稍后重试...").show();
				handler.sendEmptyMessage(4);
				break;
				
			// arg1 is the server status, where -1 opens login and 1 is success; arg2 is the type
			// sent by startPS. On success the local count goes up by one, for example countAgree
			// "12" becomes "13", with no reload.
			case 2:
				if (msg.arg1==-1) {
					startActivity(new Intent(PostDetailActivity.this, LoginActivity.class));
					return;
				}
				
				new ToastDialog(PostDetailActivity.this, R.style.Translucent_NoTitle, (String)msg.obj).show();
				if (msg.arg1==1) {
					if (msg.arg2==0) {
						
						int count=Integer.parseInt((String)map.get("countAgree"));
						count++;
						map.put("countAgree", ""+count);
						praise.setText(count+"");
					}else {
						int count=Integer.parseInt((String)map.get("countDisagree"));
						count++;
						map.put("countDisagree", ""+count);
						step.setText(count+"");
					}
				}
				
				break;
				
			// A saved reply is put at the top: newList holds it, followed by the old entries. The
			// adapter is then pointed at the new list.
			case 3:
				if (msg.arg1==-1) {
					startActivity(new Intent(PostDetailActivity.this, LoginActivity.class));
					return;
				}
				setStore();
				new ToastDialog(PostDetailActivity.this, R.style.Translucent_NoTitle, (String)msg.obj).show();
				if (msg.arg1==1) {
					isReply=false;
					reply.setText("");
					List<Map<String, Object>> newList=new ArrayList<Map<String,Object>>();
					newList.add(replyMap);
					if (list==null) {
						list=new ArrayList<Map<String,Object>>();
					}
					newList.addAll(list);
					list.clear();
					list=newList;
					commentAdapter.setList(list);
					commentAdapter.notifyDataSetChanged();
					
				}
				
				break;
				
			// Stops the pull animation and clears updata, so later loads are appended again.
			case 4:
				if (listView.isRefreshing()) {
					listView.onRefreshComplete();
				}
				updata=false;
				break;
			// Favorite result: the icon is refreshed from isFavorite, which the callback set
			// before posting.
			case 5:
				if (msg.arg1==-1) {
					startActivity(new Intent(PostDetailActivity.this, LoginActivity.class));
					return;
				}
				
				setStore();
				new ToastDialog(PostDetailActivity.this, R.style.Translucent_NoTitle, (String)msg.obj).show();
				break;
			// Pull-down refresh: page 1 replaces the whole list, and the header keeps its earlier
			// content.
			case 6:
				list=getList((JSONArray) msg.obj);
				commentAdapter.setList(list);
				commentAdapter.notifyDataSetChanged();
				handler.sendEmptyMessage(4);
				break;
			case 7:
				// 帖子详情请求失败：回退上拉加载的页码，提示网络错误并停止刷新
				if (page!=1) {
					page--;
				}
				new ToastDialog(PostDetailActivity.this, R.style.Translucent_NoTitle, "请检查网络设置").show();
				handler.sendEmptyMessage(4);
				break;
			case 8:
				// 回复、收藏、赞踩请求失败，提示网络错误
				new ToastDialog(PostDetailActivity.this, R.style.Translucent_NoTitle, "请检查网络设置").show();
				break;
				
			default:
				break;
			}
			
		};
	};
	
	boolean hFlag=false;//判断是否还有消息执行 
	/**
	 * Sets hFlag before finishing, so pending handler messages become no-ops.
	 */
	public void finish() {
		hFlag=true;
		super.finish();
	};
	
	/**
	 * The topic data, null until the first detail response. onClick checks it before entering the
	 * board or sharing.
	 */
	Map<String, Object> map;
	/**
	 * The header is inflated invisible and added before the adapter, so the rows of the list view
	 * sit below it. onItemClick relies on this offset.
	 */
	private void setView() {
		view=View.inflate(this, R.layout.company_post_item, null);
		view.setVisibility(View.INVISIBLE);
		listView.getRefreshableView().addHeaderView(view);
		commentAdapter=new CommentAdapter();
		listView.getRefreshableView().setAdapter(commentAdapter);
		
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resets paging and sets updata, so the response comes back as code 6 and replaces
				// the list.
				page=1;
				lastCommentId="0";
				updata=true;
				getDetail();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Asks for the next page after the last loaded reply; with no replies loaded, "0"
				// is sent.
				page++;
				if (list==null||list.size()==0) {
					lastCommentId="0";
				}else {
					lastCommentId=(String) list.get(list.size()-1).get("commentId");
				}
				getDetail();
			}
		});

		back.setOnClickListener(this);
		share.setOnClickListener(this);
		store.setOnClickListener(this);
		send.setOnClickListener(this);

		// The board button shows only when the intent allowed it; companyId "-1" gives it a
		// different label.
		if (canEnter) {
			enter.setVisibility(View.VISIBLE);
			enter.setOnClickListener(this);
			if ("-1".equals(companyId)) {
				enter.setText("进入直销杂谈");
			}
		}else {
			enter.setVisibility(View.GONE);
		}
		
		
		reply.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the input loses focus, the reply target goes back to the topic owner.
				if (!hasFocus) {
					reply.setHint("回复楼主：");
					isReply=false;
				}
				
			}
		});
		
	}

	/**
	 * Used by both the back arrow and the system back key, so goMain is honored on either path.
	 */
	private void goBack() {
		if (goMain) {
			Intent intent=new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		finish();
	}
	
	public void onBackPressed() {
		goBack();
	}
	
	/**
	 * Posts the topic as objectType "4" to the favorite endpoint. The response holds the new
	 * isFavorite state, and code 5 is posted even when parsing fails, so the loading dialog is
	 * still dismissed.
	 */
	private void store() {
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		List<NameValuePair> list=new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		list.add(new BasicNameValuePair("objectId", commentId));
		list.add(new BasicNameValuePair("objectType", "4"));
		new ConnectionPostThread("https://www.forum-app.example/api/common/favorite", list, false, new HttpComplete() {
			
			@Override
			public void clientOk(String result) {
				Message message=new Message();
				message.what=5;
				try {
					JSONObject object=new JSONObject(result);
					message.obj=object.getString("message");
					message.arg1=object.getInt("status");
					isFavorite=object.getJSONObject("data").getBoolean("isFavorite");
					handler.sendMessage(message);
				} catch (JSONException e) {
					handler.sendMessage(message);
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void clientFailed() {
				handler.sendEmptyMessage(8);
			}
			
			@Override
			public void clientError() {
				handler.sendEmptyMessage(8);
			}
		}).start();;
	}
	
	/**
	 * 设置收藏
	 */
	private void setStore(){
		// Chooses the stored or unstored icon from isFavorite.
		if (isFavorite) {
			store.setImageResource(R.mipmap.stored);
		} else {
			store.setImageResource(R.mipmap.company_store);
		}
	}

	LoadingDialog loadingDialog;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_detail_enter:
			//点击进入贴吧
			
			if (map!=null) {
				Intent intent_comment=new Intent(this, CompanyTiebaActivity.class);
				intent_comment.putExtra("companyId", (String)map.get("objectId"));
				startActivity(intent_comment);
			}
			break;
		case R.id.post_detail_send:
			//点击发送回复
			if ("".equals(reply.getText().toString())) {
				new ToastDialog(PostDetailActivity.this, R.style.Translucent_NoTitle, "请输入您要回复的内容").show();
			} else {
				
				// isReply chooses between the comment picked in onItemClick and "0", which means
				// the topic itself.
				if (isReply) {
					replyPost(replyId);
				}else {
					replyPost("0");
				}
				
			}
			break;
		case R.id.post_detail_back:
			//点击返回 若存在goMain 返回至主界面
			goBack();
			break;
		case R.id.post_detail_store:
			//点击收藏
			store();
			break;
		case R.id.post_detail_share:
			//点击分享按钮
			if (map!=null) {
				showOnekeyshare(null, false);
			}
			break;
			
		// Tapping your own author area does nothing; any other author opens that user's profile.
		case R.id.comapny_post_hisdetail:
			//点击查看用户详细内容
			if (userId!=null&&userId.equals(map.get("userId"))) {
				//自己
			}else {
				//点击跳转到个人详情
				Intent intentHe=new Intent(this, HeDetailActivity.class);
				intentHe.putExtra("userId", (String)map.get("userId"));
				startActivity(intentHe);	
			}
			break;
		// Type 0 is agree and type 1 is disagree, for both startPS and handler case 2.
		case R.id.company_post_praise:
			startPS(0);
			break;
		case R.id.company_post_step:
			startPS(1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends an agree or disagree vote on the topic. The type is carried to handler case 2 in arg2,
	 * so the right counter is raised.
	 */
	private void startPS(final int type){
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		List<NameValuePair> list=new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("commentId", commentId));
		list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		list.add(new BasicNameValuePair("type", ""+type));
		new ConnectionPostThread("https://www.forum-app.example/api/comment/op", list, false, new HttpComplete() {
			
			@Override
			public void clientOk(String result) {
				
				Message message=new Message();
				message.what=2;
				try {
					JSONObject object=new JSONObject(result);
					message.arg1=object.getInt("status");
					message.arg2=type;
					message.obj=object.getString("message");
					handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void clientFailed() {
				handler.sendEmptyMessage(8);
			}
			
			@Override
			public void clientError() {
				handler.sendEmptyMessage(8);
			}
		}).start();;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		// After the decrement, any value below 1 means the header or above, which targets the
		// topic. A value p picks list entry p-1 and is shown as floor p: for example, raw position
		// 3 becomes 2, the second reply.
		position--;
		if (position<1||list==null||list.size()==0) {
			// With flag false, the next keyboard-closed layout pass may reset the hint when the
			// input is empty.
			flag=false;
			isReply=false;
			reply.setHint("回复楼主：");
		}else {
			flag=true;
			reply.setHint("回复"+position+"楼 "+list.get(position-1).get("username")+"：");
			isReply=true;
			
			reply.requestFocus();
			//重新弹出软键盘
			replyId=(String) list.get(position-1).get("commentId");
			
			// Forces the keyboard open, because requestFocus alone may not show it.
			imm.showSoftInput(reply, InputMethodManager.SHOW_FORCED); 
		}
	}

		/**
	 * 评论适配器 
	 * **/
	class CommentAdapter extends BaseAdapter{

		/**
		 * A separate reference from the activity's list. Whenever the activity swaps in a new list
		 * (cases 3 and 6), it must pass it through setList.
		 */
		List<Map<String, Object>> list;
		
		public void setList(List<Map<String, Object>> list) {
			this.list = list;
		}
		
		
		
		@Override
		public int getCount() {
			// Returns 1 for an empty list, so a single placeholder row is shown instead of an
			// empty view.
			if (list==null||list.size()==0) {
				return 1;
			}
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (list!=null&&list.size()!=0) {
				ViewTag tag=null;
				// Rows keep their widget lookups in a ViewTag stored as the view tag, so reused
				// rows skip findViewById.
				if (convertView==null) {
					convertView=View.inflate(PostDetailActivity.this, R.layout.comment_comment_listview_item, null);
					tag=new ViewTag();
					tag.initView(convertView);
					convertView.setTag(tag);
				}else {
					tag=(ViewTag) convertView.getTag();
				}
				// A reused view can be the untagged placeholder from the empty state; it is
				// replaced with a real row.
				if (tag==null) {
					convertView=View.inflate(PostDetailActivity.this, R.layout.comment_comment_listview_item, null);
					tag=new ViewTag();
					tag.initView(convertView);
					convertView.setTag(tag);
				}
				tag.setMap(position);
				tag.setView();
				
			}else{
				// The placeholder row is inflated fresh each time and never tagged.
				convertView=View.inflate(PostDetailActivity.this, R.layout.nothing, null);
			}
			return convertView;
		}

		
		/**
		 * Holds one row's widgets plus the map it is showing.
		 */
		class ViewTag{
			TextView time;
			TextView text;
			TextView name;
			ImageView avatar;
			TextView position;
			
			LinearLayout reply;
			TextView replyName;
			TextView replyContent;
			
			int i;
			Map<String, Object> map;
			
			/**
			 * Reads the adapter's own list, not the activity's, so it follows the last setList.
			 */
			public void setMap(int i) {
				this.i = i;
				map=list.get(i);
			}
			
			private void initView(View view) {
				time=(TextView) view.findViewById(R.id.comment_comment_listview_time);
				text=(TextView) view.findViewById(R.id.comment_comment_listview_context);
				name=(TextView) view.findViewById(R.id.comment_comment_listview_username);
				avatar=(ImageView) view.findViewById(R.id.comment_comment_listview_useravatar);
				position=(TextView) view.findViewById(R.id.comment_comment_listview_position);
				reply=(LinearLayout) view.findViewById(R.id.comment_comment_listview_reply);
				replyName=(TextView) view.findViewById(R.id.reply_name);
				replyContent=(TextView) view.findViewById(R.id.reply_content);
				
			}
			
			private void setView() {
				if (map!=null) {
					time.setText((String)map.get("commentTime"));
					text.setText((String) map.get("content"));
					
					// isMaster is present only on entries that fully parsed it. When true, the
					// text " louzhu" is added and then covered by the badge image.
					if (map.containsKey("isMaster")) {//isMaster    true为楼主
						if ((Boolean) map.get("isMaster")) {
							String nameText= map.get("username")+" louzhu";
							int lineHeight=name.getLineHeight();
							int extra=(int) name.getLineSpacingExtra();
							SpannableString ss=new SpannableString(nameText);
							Drawable dr=getResources().getDrawable(R.mipmap.louzhu);
							// Scales the badge to the line height while keeping its aspect ratio:
							// a 90x45 drawable at line height 48 gets a width of 96. Its top is
							// raised by half the extra spacing.
							dr.setBounds(0, -(extra/2), dr.getIntrinsicWidth()*lineHeight/dr.getIntrinsicHeight(), lineHeight);
							ImageSpan imageSpan=new ImageSpan(dr, ImageSpan.ALIGN_BOTTOM);
							ss.setSpan(imageSpan, nameText.indexOf("louzhu"), "louzhu".length()+nameText.indexOf("louzhu"),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							name.setText(ss);
						}else {
							name.setText((String)map.get("username"));
						}
					}else {
						name.setText((String)map.get("username"));
					}
					imageLoader.displayImage((String)map.get("avatar"), avatar, options, null);
					
					// Copied into a final local so each avatar listener keeps its own row's user,
					// even after the holder is reused.
					final String userId=(String)map.get("userId");
					avatar.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(PostDetailActivity.this, HeDetailActivity.class);
							intent.putExtra("userId", userId);
							startActivity(intent);
						}
					});
					
					position.setVisibility(View.GONE);
					
					// The quote block is hidden when there is no parent, so a reused row does not
					// keep an earlier row's quote.
					if (map.containsKey("parent")) {
						reply.setVisibility(View.VISIBLE);
						replyContent.setText(((Map<String, String>)map.get("parent")).get("content"));
						replyName.setText("回复 "+((Map<String, String>)map.get("parent")).get("username"));
					}else{
						reply.setVisibility(View.GONE);
					}
					
				}
			}
			
		}
		
	}
}
