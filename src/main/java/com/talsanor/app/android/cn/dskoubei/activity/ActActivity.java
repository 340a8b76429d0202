/*
 * Hosts a full-screen WebView that opens either a default guide page or the intent's "url" extra,
 * and turns links that carry special markers into native actions: dialogs, login, recharge,
 * sharing, going back or closing. Before the first load, getImfor copies the stored user profile
 * into KouBei's static fields, and every finished page and every resume passes the token to the
 * page through a JavaScript setToken call. Sharing runs in three steps: getShareData parses the
 * link into map, a worker thread builds the OnekeyShare panel and saves its image, and handler
 * shows the panel on the main thread.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.MessageDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.RechargeDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionHelper;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActActivity extends Activity implements View.OnKeyListener{

	WebView webView;
	WebSettings webSettings;
	/**
	 * Start address, replaced in onCreate when the intent carries a "url" extra.
	 */
	String urlPath = "https://www.appservice.example/fyb/guide";
	LoadingDialog loadingDialog;
	MessageDialog messageDialog;
	RechargeDialog rechargeDialog;
	/**
	 * Share panel that showOnekeyshare builds on the worker thread and handler later shows on the
	 * main thread.
	 */
	OnekeyShare oks;
	/**
	 * Share fields written by getShareData and read again by the WechatMoments customizer when the
	 * share actually runs.
	 */
	Map<String, String> map;
	/**
	 * When true, goBack opens MainActivity before this screen closes.
	 */
	boolean goMain = false;
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			setTheme(R.style.Theme_Timetodo); 
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		setContentView(R.layout.activity_activity);
		Intent intent = getIntent();
		if(intent != null){
			goMain = intent.getBooleanExtra("goMain", false);
			if(intent.getStringExtra("url") != null) urlPath = intent.getStringExtra("url");
		}
		webView = (WebView) findViewById(R.id.activity_webView);
		webView.setLongClickable(false);
		// Consuming every long click keeps the WebView from ever getting one, so no long-press
		// menu or text selection starts.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setSupportZoom(true);  //支持缩放  
		webSettings.setBuiltInZoomControls(true); //显示缩放按钮（wap网页不支持）  
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setUseWideViewPort(true); //支持双击缩放（wap网页不支持）  
		// With the current time as the cut-off, every cached file older than now is removed, so
		// pages start from an empty cache.
		clearCacheFolder(getCacheDir(),System.currentTimeMillis()); 
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.requestFocus();
		webView.setOnKeyListener(this);
		webView.setWebViewClient(new webViewClient());
		loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);
		// Runs before loadUrl so the token and the device fields are already set when the page and
		// any request use them.
		getImfor();
		webView.loadUrl(urlPath);
		ShareSDK.initSDK(this);
	}
	/**
	 * Walks dir depth first and deletes each entry last modified before the cut-off, returning how
	 * many were removed. A folder's children are cleared before the folder itself is tried,
	 * because a folder that still has entries cannot be deleted. An exception, including a null
	 * listing, is printed and ends only that level's loop. The two WebView database files are
	 * deleted even when dir is missing or not a directory.
	 */
	private int clearCacheFolder(File dir, long before) { 	
		int deletedFiles = 0;           
		if (dir!= null && dir.isDirectory()) { 
		try { 
		for (File child:dir.listFiles()) {  
	
		if (child.isDirectory()) {             
		deletedFiles += clearCacheFolder(child, before);          
		}  
		if (child.lastModified() < before) {                 
		if (child.delete()) {                      
		deletedFiles++;                 
		}             
		}         
		}     
		} catch(Exception e) {     
		e.printStackTrace();    
		}      
		}   
		this.deleteDatabase("webview.db");
		this.deleteDatabase("webviewCache.db");
		return deletedFiles; 
		}
	
	/**
	 * Missing keys fall back to empty strings, false, or "0" for score and userId. The resolution
	 * is stored as height*width, so a screen 1080 wide and 1920 high gives "1920*1080".
	 */
	private void getImfor(){
		SharedPreferences sp = this.getSharedPreferences("user", MODE_PRIVATE);
		KouBei.USERNAME = sp.getString("name", "");
		KouBei.USERAVATAR = sp.getString("avatar", "");
		KouBei.USERSCORE = sp.getString("score", "0");
		KouBei.USERTOKEN = sp.getString("token", "");
		KouBei.USERGENDER = sp.getBoolean("gender", false);
		KouBei.USERSIGNATURE = sp.getString("signature", "");
		KouBei.USERID = sp.getString("userId", "0");
		KouBei.NEWIMFOR = sp.getBoolean("newImfor", false);
		ConnectionHelper.sysCode = android.os.Build.VERSION.RELEASE;
		int width = this.getWindowManager().getDefaultDisplay().getWidth();
		int height = this.getWindowManager().getDefaultDisplay().getHeight();
		ConnectionHelper.resolution = height+"*"+width;
	}
	
	/**
	 * Tests the URL for msg:, share:, login:, score:, exit: and goback: in that order, anywhere in
	 * the string, and the first match wins. The payload is then cut at a fixed offset from the
	 * start, so the marker is expected at the beginning.
	 */
	private class webViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.contains("msg:")){
				try {
					// For "msg:Hello%20there" the first four characters are dropped and the rest
					// decodes to "Hello there"; a decoding error is printed and no dialog opens.
					messageDialog = new MessageDialog(ActActivity.this, URLDecoder.decode(url.substring(4, url.length()),"UTF-8"));
					if(messageDialog != null){
						messageDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if (url.contains("share:")){
				getShareData(url.substring(6, url.length()));
			}else if (url.contains("login:")){
				startActivity(new Intent(ActActivity.this, LoginActivity.class));
			}else if (url.contains("score:")){
				try {
					rechargeDialog = new RechargeDialog(ActActivity.this, URLDecoder.decode(url.substring(6, url.length()),"UTF-8"));
					if(rechargeDialog != null){
						rechargeDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(url.contains("exit:")){
				finish();
			}else if(url.contains("goback:")){
				if(webView.canGoBack()){
					webView.goBack();
				}

				return true;
	 		}else{
	 			view.loadUrl(url);
	 		}
			// Returning true for every URL means the WebView never navigates by itself; ordinary
			// links reach the page only through the loadUrl call above.
			return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// After each page load the loading dialog is hidden and the page's setToken and
			// setPlatform functions are called, the second always with 2; any exception from these
			// calls is ignored.
			super.onPageFinished(view, url);
			if(loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			try {
				String url1 = "javascript: setToken ('"+KouBei.USERTOKEN+"')";
				webView.loadUrl(url1);
				String url2 = "javascript: setPlatform ('"+2+"')";
				webView.loadUrl(url2);
			} catch (Exception e) {
			}
		}
	}
	
	public void getShareData(String data){
		// The payload must hold at least four "&"-separated fields (title, message, path, image
		// url), otherwise reading them throws. The -1 limit keeps empty trailing fields, so
		// "T&M&p&" still gives four fields with an empty url. Only the title and message are
		// URL-decoded.
		String[] result = data.split("&", -1);
		map = new HashMap<String, String>();
		try {
			map.put("title", URLDecoder.decode(result[0],"UTF-8"));
			map.put("message", URLDecoder.decode(result[1],"UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		map.put("path", result[2]);
		map.put("url", result[3]);
		loadingDialog.show();
		// The panel is built on a new thread because showOnekeyshare downloads the image; the
		// loading dialog stays up until handler shows the panel.
		new Thread(){
			public void run() {
				showOnekeyshare(null, false);
			};
		}.start();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Sends the token again on every return, so a token that changed while another screen was
		// in front reaches the loaded page.
		String url1 = "javascript: setToken ('"+KouBei.USERTOKEN+"')";
		webView.loadUrl(url1);
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// When the page has history, back steps back in it and the key is consumed; otherwise
		// returning false lets the activity handle the key, which ends in goBack.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 设置返回键
	 */
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	public void goBack(){
		if(goMain){
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there; the share worker sends one message
	 * once oks is filled, and the panel is then shown from the main thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			if(oks != null){
				oks.show(ActActivity.this);
			}
		};
	};

	/**
	 * Does nothing when map is null. Otherwise it fills a new OnekeyShare from map, saves a JPEG
	 * copy of the image into the share folder for the panel, sets a platform only when one is
	 * given, and signals handler last, so the panel is never shown half built.
	 */
	public void showOnekeyshare(String platform, boolean silent) {
		// title标题，微信、QQ和QQ空间等平台使用
		if(map != null){
			oks = new OnekeyShare();
			oks.setTitle(map.get("title"));
			oks.setTitleUrl(map.get("path"));
			// imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-in支持此字段
			oks.setImageUrl(map.get("url"));
			String urlPath = map.get("url");
			String name = urlPath.substring(urlPath.lastIndexOf("/") + 1, urlPath.length());
			oks.setText(map.get("message"));
			File path = new File("/mnt/sdcard/share/");
			if(!path.exists()){
				path.mkdirs();
			}
			File file = new File("/mnt/sdcard/share/"+name);
			// A write happens only when the resolved file lies directly inside the share folder.
			// An empty name resolves to the folder itself and ".." to its parent, so both skip the
			// download and leave the share without a local image path.
			if(isDirectChild(path, file)){
				try {
					if(file.exists()){
						file.delete();
					}
					URL url = new URL(map.get("url"));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					// Only an HTTP 200 reply is saved, re-encoded as a JPEG at quality 100
					// whatever its original format.
					if(conn.getResponseCode() == 200){
						InputStream is = conn.getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						BufferedOutputStream  bos = new BufferedOutputStream (new FileOutputStream(file));
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.flush();
						bos.close();
						oks.setImagePath(file.getPath()); 
					}else{
						Log.i("ShareLog", "fail");
					}
				} catch (Exception e) {
					// fall back to the launcher icon when the image cannot be downloaded
					try {
						// Also reached when the reply does not decode to a bitmap, because
						// compress then throws; if writing the icon fails too, the share goes on
						// without an image path.
						Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
						BufferedOutputStream  bos = new BufferedOutputStream (new FileOutputStream(file));
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.flush();
						bos.close();
						oks.setImagePath(file.getPath()); 
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			}else{
				Log.i("ShareLog", "fail");
			}
			oks.setUrl(map.get("path"));
			// comment是我对这条分享的评论，仅在人人网使用
			oks.setComment(getString(R.string.share));
			// site是分享此内容的网站名称，仅在QQ空间使用
			oks.setSite(getString(R.string.app_name));
			oks.setSiteUrl(map.get("path"));
			// 是否直接分享（true则直接分享）
			oks.setSilent(silent);
			// 设置平台（设置平台后分享时不出现九宫格，直接分享到选定的平台）
			if (platform != null) {
				oks.setPlatform(platform);
			}
			
			oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
				
				@Override
				public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
					// Only the WechatMoments platform gets the title and message joined, so "Sale"
					// and "Half off" become "Sale:Half off".
					if("WechatMoments".equals(platform.getName())) {
						paramsToShare.setTitle(map.get("title")+":"+map.get("message"));
					}					
				}
			});
			oks.setCallback(platformActionListener);
			handler.sendEmptyMessage(0);
		}
	}
	/**
	 * Compares canonical paths, so "." and ".." are resolved before the parent is checked; an I/O
	 * error counts as not a child.
	 */
	private boolean isDirectChild(File dir, File file) {
		try {
			File parent = file.getCanonicalFile().getParentFile();
			return parent != null && parent.equals(dir.getCanonicalFile());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	PlatformActionListener platformActionListener = new PlatformActionListener() {
		
		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			Log.i("ShareLog", "share error");
		}
		
		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> result) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
			// Each completed share posts the token to the web_share endpoint on its own thread,
			// with no result handler.
			new ConnectionPostThread("https://www.appservice.example/api/common/web_share", list, false, null).start();
		}
		
		@Override
		public void onCancel(Platform platform, int action) {
			Log.i("ShareLog", "share cancel");
		}
	};
	
	/**
	 * Dismisses every dialog that is still showing before finishing, so none stays attached to the
	 * closing window; exit: links and goBack both end here.
	 */
	public void finish() {
		if(loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
		if(messageDialog != null && messageDialog.isShowing()){
			messageDialog.dismiss();
		}
		if(rechargeDialog != null && rechargeDialog.isShowing()){
			rechargeDialog.dismiss();
		}
		super.finish();
	}
	
}
