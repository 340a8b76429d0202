/*
 * Hosts three tab fragments in one container and switches tabs by hiding all of them and showing
 * the one that matches the checked radio button. At creation it loads the saved user fields from
 * the "user" SharedPreferences into KouBei, records the OS release and screen size for
 * ConnectionHelper, and starts push messaging. It also fetches an ad list in the background to
 * show in an AdsDialog and asks the update SDK whether a newer build exists. A broadcast receiver
 * watches push extras for an "elite" flag of 1, saves "newImfor" and, through the Handler, shows
 * the new-info badge here and in MeFragment.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.AdsDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.CustomAlertDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.fragment.CommentFragment;
import com.talsanor.app.android.cn.dskoubei.fragment.MeFragment;
import com.talsanor.app.android.cn.dskoubei.fragment.PraiseFragment;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionHelper;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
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

public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener
{
	private MyApplication application;
	private RadioGroup radioGroup;
	private FragmentManager fragmentManager;
	private PraiseFragment praiseFragment;// 表扬
	private CommentFragment commentFragment;// 吐槽
	private MeFragment meFragment;// 我
	private long mExitTime;
	/**
	 * True between onResume and onPause; it is static, so it can be read without an instance.
	 */
	public static boolean isForeground = false;
	List<Map<String, String>> list;
	AdsDialog adsDialog;
	ImageView newImfor;

	/**
	 * what 0 refreshes the badge here and in meFragment; what 1 carries the ad list built by
	 * getAdsList on the worker thread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				setNewImfor();
				if (meFragment != null)
					meFragment.setNewImfor();
				break;
			case 1:
				list = (List<Map<String, String>>) msg.obj;
				// A null or empty list shows no dialog.
				if (list == null || list.size() == 0)
					break;
				adsDialog = new AdsDialog(MainActivity.this, R.style.Dialog_Fullscreen);
				adsDialog.setList(list);
				adsDialog.show();
				break;
			}
		}
	};
	FrameLayout frameLayout;

	@Override
	protected void onResume()
	{
		isForeground = true;
		super.onResume();
		Bugtags.onResume(this);
		JPushInterface.onResume(this);
		// Re-reads the flag each time the screen returns, so the badge follows whatever the
		// receiver saved in the meantime.
		setNewImfor();
	}

	@Override
	protected void onPause()
	{
		isForeground = false;
		super.onPause();
		JPushInterface.onPause(this);
		Bugtags.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with registerMessageReceiver in onCreate; the receiver is registered once per
		// instance.
		unregisterReceiver(mMessageReceiver);
	}

	public void initPopupWindow()
	{
		getAdsList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			setTheme(R.style.Theme_Timetodo);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);
		// Must run before anything that uses newImfor or the fragments, such as setNewImfor or
		// handler message 0.
		initView();
		initPopupWindow();
		JPushInterface.setDebugMode(false);
		registerMessageReceiver();
		JPushInterface.init(this);
		application = (MyApplication) getApplication();
		application.init();
		application.addActivity(this);
		getImfor();
		// The result arrives in MyCPCheckUpdateCallback, which chooses to install, offer a
		// download, or report that no update exists.
		BDAutoUpdateSDK.cpUpdateCheck(this, new MyCPCheckUpdateCallback());
	}

	private void getImfor()
	{
		SharedPreferences sp = getSharedPreferences("user", 0);
		KouBei.USERNAME = sp.getString("name", "");
		KouBei.USERAVATAR = sp.getString("avatar", "");
		// Missing keys fall back to "0" for score and userId, false for the booleans, and "" for
		// the rest.
		KouBei.USERSCORE = sp.getString("score", "0");
		KouBei.USERTOKEN = sp.getString("token", "");
		KouBei.USERGENDER = sp.getBoolean("gender", false);
		KouBei.USERSIGNATURE = sp.getString("signature", "");
		KouBei.USERID = sp.getString("userId", "0");
		KouBei.NEWIMFOR = sp.getBoolean("newImfor", false);
		ConnectionHelper.sysCode = android.os.Build.VERSION.RELEASE;
		// The height comes first: a 1080 wide, 1920 tall display gives "1920*1080".
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		ConnectionHelper.resolution = height + "*" + width;
	}

	public void setNewImfor()
	{
		SharedPreferences sp = getSharedPreferences("user", 0);
		// Reads prefs rather than trusting the static field, so a flag committed by the receiver
		// is picked up.
		KouBei.NEWIMFOR = sp.getBoolean("newImfor", false);
		if (KouBei.NEWIMFOR)
			newImfor.setVisibility(View.VISIBLE);
		else
			newImfor.setVisibility(View.GONE);
	}

	// for receive customer msg from jpush server
	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "com.dskoubei.app.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	public void registerMessageReceiver()
	{
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// The filter matches only MESSAGE_RECEIVED_ACTION, registered at high priority.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	void initView()
	{
		radioGroup = (RadioGroup) findViewById(R.id.main_radiogroup);
		newImfor = (ImageView) findViewById(R.id.main_newImfor);
		frameLayout = (FrameLayout) findViewById(R.id.main_fragment);
		radioGroup.setOnCheckedChangeListener(this);
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// a recreated activity gets its old tabs back from the manager: the new ones replace them
		if (fragmentManager.getFragments() != null)
			for (Fragment fragment : fragmentManager.getFragments())
				if (fragment != null)
					transaction.remove(fragment);
		praiseFragment = new PraiseFragment();
		meFragment = new MeFragment();
		commentFragment = new CommentFragment();
		transaction.add(R.id.main_fragment, praiseFragment);
		transaction.add(R.id.main_fragment, meFragment);
		transaction.add(R.id.main_fragment, commentFragment);
		// Only the praise tab is visible at start.
		transaction.hide(meFragment);
		transaction.hide(commentFragment);
		transaction.commit();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		Bugtags.onDispatchTouchEvent(this, event);
		return super.dispatchTouchEvent(event);
	}

	private void showFragment(Fragment f)
	{
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Hiding all three before showing f works whichever tab was visible; f must be one of the
		// three fields.
		transaction.hide(praiseFragment);
		transaction.hide(meFragment);
		transaction.hide(commentFragment);
		transaction.show(f);
		transaction.commit();
	}

	@Override
	@SuppressLint("InflateParams")
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		switch (checkedId)
		{
		case R.id.main_praise:
			showFragment(praiseFragment);
			break;
		case R.id.main_comment:
			showFragment(commentFragment);
			break;
		case R.id.main_me:
			showFragment(meFragment);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK: // 按退出时调用此方法
			// mExitTime starts at 0, so the first press always shows the toast. With mExitTime at
			// 10000, a press at 11500 is only 1500 ms later and finishes.
			if ((System.currentTimeMillis() - mExitTime) > 2000)
			{
				new ToastDialog(this, R.style.Translucent_NoTitle, "\u518d\u6309\u4e00\u6b21\u9000\u51fa").show();
				mExitTime = System.currentTimeMillis();
			}
			else
				finish();
			return true;
		case KeyEvent.KEYCODE_MENU:
			// The menu key is consumed and does nothing.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void getAdsList()
	{
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		new ConnectionPostThread("https://www.reviewapp.example/api/common/inner", list, false, new HttpComplete()
		{

			@Override
			public void clientOk(String result)
			{
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				try
				{
					// Expects data.inner to be an array whose elements each hold all four keys. A
					// missing key throws JSONException, and then no message reaches the handler.
					JSONArray ja = new JSONObject(result).getJSONObject("data").getJSONArray("inner");
					for (int i = 0; i < ja.length(); i++)
					{
						Map<String, String> map = new HashMap<String, String>();
						JSONObject jsonObject = ja.getJSONObject(i);
						map.put("objectId", jsonObject.getString("objectId"));
						map.put("objectType", jsonObject.getString("objectType"));
						map.put("outerUrl", jsonObject.getString("outerUrl"));
						map.put("image", jsonObject.getString("image"));
						list.add(map);
					}
					Message message = new Message();
					message.what = 1;
					message.obj = list;
					handler.sendMessage(message);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

			}

			// Network errors are ignored, so no ad dialog appears.
			@Override
			public void clientError()
			{
			}

			@Override
			public void clientFailed()
			{
			}

		}).start();
	}

	/**
	 * Reads each key with the getter that fits its type: the notification id as an int, the
	 * connection change as a boolean, and all others as strings.
	 */
	private static String printBundle(Bundle bundle)
	{
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet())
		{// 遍历
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID))
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE))
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			else
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
		}
		return sb.toString();
	}

	public class MessageReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Extras are parsed before the action is checked. A missing KEY_EXTRAS gives "", which
			// fails as JSON and is caught, as is JSON without "elite".
			Bundle bundle = intent.getExtras();
			SharedPreferences sp = context.getSharedPreferences("user", 0);
			String str = bundle.getString(KEY_EXTRAS, "");
			try
			{
				JSONObject jsonObject = new JSONObject(str);
				// Only an elite value of 1 sets the flag. It is committed to prefs before message
				// 0 asks the activity to re-read it.
				if (jsonObject.getInt("elite") == 1)
				{
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("newImfor", true);
					KouBei.NEWIMFOR = true;
					editor.commit();
					handler.sendEmptyMessage(0);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction()))
			{
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
				if (!Util.isEmpty(extras))
					showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
			}
		}
	}

	private class UpdateDownloadCallback implements CPUpdateDownloadCallback
	{

		// 开始下载
		@Override
		public void onStart()
		{
		}

		@Override
		public void onPercent(int percent, long rcvLen, long fileSize)
		{
			if (percent % 10 == 0)
			{
				Message msg = new Message();
				msg.arg1 = percent;
			}
		}

		@Override
		public void onFail(Throwable error, String content)
		{

		}

		@Override
		public void onStop()
		{

		}

		@Override
		public void onDownloadComplete(String apkPath)
		{
			// Installs the package from the path the SDK reports once the download finishes.
			BDAutoUpdateSDK.cpUpdateInstall(getApplicationContext(), apkPath);
		}

	}

	private class MyUICheckUpdateCallback implements UICheckUpdateCallback
	{
		@Override
		public void onCheckComplete()
		{
			Log.i("devlog", "jianchawancheng");
		}
	}

	private class MyCPCheckUpdateCallback implements CPCheckUpdateCallback
	{
		@Override
		public void onCheckUpdateCallback(final AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall)
		{
			// An already downloaded package is installed at once. Otherwise, if an update exists,
			// the user is asked, and the positive button downloads it with UpdateDownloadCallback,
			// which installs on completion. With neither, a toast is shown.
			if (null != infoForInstall && !TextUtils.isEmpty(infoForInstall.getInstallPath()))
			{
				BDAutoUpdateSDK.cpUpdateInstall(
						getApplicationContext(), infoForInstall.getInstallPath());
			}
			else if (null != info)
			{
				new CustomAlertDialog(MainActivity.this).setMessage("\u6709\u65b0\u7248\u672c,\u5347\u7ea7\u5230\u6700\u65b0\u7248\u672c?").setPositive("\u5347\u7ea7", new CustomAlertDialog.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						BDAutoUpdateSDK.cpUpdateDownload(MainActivity.this, info, new UpdateDownloadCallback());
					}

				}).setNegative("\u53d6\u6d88", null).show();
			}
			else
				new ToastDialog(MainActivity.this, R.style.Translucent_NoTitle, "\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248").show();
		}
	}

}
