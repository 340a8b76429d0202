/*
 * Shows a grid of thumbnails for the object named by the intent's objectId and objectType, fetched
 * once as page 1 with up to 30 pictures. The request callback fills smallList and bigList in step
 * and posts to handler: message 0 carries toast text and message 1 redraws the grid. Tapping a
 * thumbnail opens ImageDialog on the full-size list at that position. flag stops toasts once the
 * screen stops or finishes, and handler is nulled in onDestroy so late replies post nothing.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.ImageDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	GridView gridView;
	AlbumAdapter albumAdapter;
	/**
	 * Thumbnail and full-size addresses go into these lists in the same order, so index i in each
	 * is the same picture; both stay null until the first reply.
	 */
	List<String> smallList;
	List<String> bigList;
	ImageView back;
	TextView title;
	String objectId;
	String objectType;
	DisplayImageOptions options; 
	ImageLoader imageLoader;
	LoadingDialog loadingDialog;
	MyApplication application;
	ImageDialog imageDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			setTheme(R.style.Theme_Timetodo); 
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		setContentView(R.layout.activity_album);
		Intent intent = getIntent();
		if(intent != null){
			objectId = intent.getStringExtra("objectId");
			objectType = intent.getStringExtra("objectType");
		}
		application = (MyApplication) getApplication();
		application.init();
		application.addActivity(this);
		gridView = (GridView) findViewById(R.id.album_gridView);
		back = (ImageView) findViewById(R.id.album_back);
		title = (TextView) findViewById(R.id.album_title);
		// Requires the objectType extra; "1" and "2" each pick a fixed title, and any other value
		// keeps the layout's title.
		if(objectType.equals("1")){
			title.setText("企业图片");
		}else if(objectType.equals("2")){
			title.setText("高管图片");
		}
		back.setOnClickListener(this);
		// Missing, empty or failed images show the default picture; loaded ones are cached in
		// memory and on disk and drawn with rounded corners of radius 10.
		options = new DisplayImageOptions.Builder()  
		.showStubImage(R.drawable.company_default)  
		.showImageForEmptyUri(R.drawable.company_default)  
		.showImageOnFail(R.drawable.company_default)  
		.cacheInMemory(true)  
		.cacheOnDisc(true)  
		.displayer(new RoundedBitmapDisplayer(10))
		.build();  

		imageLoader = ImageLoader.getInstance();  
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));  

		albumAdapter = new AlbumAdapter();
		gridView.setAdapter(albumAdapter);
		// bigList is still null here; onItemClick passes the current list through setPath on every
		// tap.
		imageDialog = new ImageDialog(this, R.style.Dialog_Fullscreen, bigList);
		gridView.setOnItemClickListener(this);
		loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);
		loadingDialog.show();
		getAlbumList();
	}
	
	@Override
	public void finish() {
		flag = false;
		super.finish();
	}
	
	private void getAlbumList(){
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		list.add(new BasicNameValuePair("objectId", objectId));
		list.add(new BasicNameValuePair("objectType", objectType));
		list.add(new BasicNameValuePair("pageNo", "1"));
		list.add(new BasicNameValuePair("pageSize", "30"));
		new ConnectionPostThread("https://www.appservice.example/api/common/album", list, false, new HttpComplete() {
			
			@Override
			public void clientOk(String result) {
				if(bigList == null || smallList == null){
					bigList = new ArrayList<String>();
					smallList = new ArrayList<String>();
				}
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					// The server's message is posted before the status is read, so it appears on
					// success and on failure alike; a reply that lacks it throws, and then nothing
					// is posted.
					Message message = new Message();
					message.what = 0;
					message.obj = jsonObject.getString("message");
					if(handler != null){
						handler.sendMessage(message);
					}
					int status = jsonObject.getInt("status");
					// Status 1 means success. Each picture adds its path and its thumbnail at the
					// same index, then message 1 redraws the grid.
					if(status == 1){
						JSONObject json = jsonObject.getJSONObject("data");
						JSONArray array = json.getJSONArray("pictureList");
						for(int i = 0; i < array.length(); i++){
							JSONObject object = array.getJSONObject(i);
							String picture = object.getString("path");
							String thumbnail = object.getString("thumbnail");
							bigList.add(picture);
							smallList.add(thumbnail);
						}
						if(handler != null){
							handler.sendEmptyMessage(1);
						}
							
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void clientFailed() {
				if(handler != null){
					handler.sendMessage(handler.obtainMessage(0, "请检查网络设置"));
				}
			}
			
			@Override
			public void clientError() {
				if(handler != null){
					handler.sendMessage(handler.obtainMessage(0, "请检查网络设置"));
				}
			}
		}).start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.album_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	class AlbumAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Zero until the first successful reply creates the list.
			return smallList == null ? 0 : smallList.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewTag viewTag;
			if(convertView == null){
				convertView = View.inflate(AlbumActivity.this, R.layout.image_album, null);
				viewTag = new ViewTag();
				viewTag.img = (ImageView) convertView.findViewById(R.id.album_image);
				convertView.setTag(viewTag);
			}else{
				viewTag = (ViewTag) convertView.getTag();
			}
			if(viewTag.img != null){
				imageLoader.displayImage(smallList.get(position), viewTag.img, options, null);
			}
			return convertView;
		}
		
		class ViewTag{
			ImageView img;
		}
		
	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every message hides the loading dialog first, whatever its kind.
			if(loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			switch (msg.what) {
			case 0:
				if(flag){
					ToastDialog toastDialog = new ToastDialog(AlbumActivity.this, R.style.Translucent_NoTitle, (String)msg.obj);
					toastDialog.show();
				}
				break;
			case 1:
				albumAdapter.notifyDataSetChanged();
				break;
			}
		};
	};
	
	@Override
	protected void onStop() {
		// Clearing flag keeps later replies from showing a toast; nothing sets it back, so this
		// instance shows no more toasts.
		flag = false;
		if(loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Every request callback checks handler for null, so replies that arrive after destruction
		// post nothing.
		handler = null;
		super.onDestroy();
	}
	boolean flag = true;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		imageDialog.show();
		imageDialog.setPath(bigList);
		// The grid position is also a valid bigList index, because both lists were filled in the
		// same order.
		imageDialog.setPosition(position);
	}
	/**
	 * Rounds half up: at density 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, which truncates to 21.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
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
		// Bugtags sees each touch before the normal dispatch handles it as usual.
		Bugtags.onDispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);
	}
}
