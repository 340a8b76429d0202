/*
 * Launch screen that hosts one fragment in R.id.welcome_fragment: NewUserFragment on the first run
 * and AdsFragment afterwards, chosen by the isFirst flag in the "settings" preferences. Both
 * fragments receive handler. A LEAVE message opens MainActivity and finishes, while ADS only
 * finishes. finish sets hFlag so that messages arriving after the screen closes are ignored.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.Window;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.fragment.AdsFragment;
import com.talsanor.app.android.cn.dskoubei.fragment.NewUserFragment;

/**
 * 启动页：第一次运行显示引导页（NewUserFragment），以后显示广告页（AdsFragment）
 */
public class WelcomeActivity extends FragmentActivity
{
	MyApplication application;
	// 关闭后不再处理handler消息
	boolean hFlag = false;
	// 0 离开启动页，2 已经打开了广告的内容
	final int LEAVE = 0;
	final int ADS = 2;

	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Once finish has run, later LEAVE or ADS messages are dropped, so MainActivity is not
			// started from a closed screen.
			if (hFlag)
				return;
			switch (msg.what)
			{
			case LEAVE:
				startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
				finish();
				break;
			case ADS:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		Bugtags.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Bugtags.onPause(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		Bugtags.onDispatchTouchEvent(this, event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			setTheme(R.style.Theme_Timetodo);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_welcome);
		application = (MyApplication) getApplication();
		application.init();
		application.addActivity(this);
		// 第一次运行显示引导页
		SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
		Fragment fragment;
		// The flag is cleared as soon as the guide is chosen, before the user goes through it, so
		// leaving during the guide still shows the ads page on the next launch.
		if (sp.getBoolean("isFirst", true))
		{
			fragment = new NewUserFragment(handler);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("isFirst", false);
			editor.commit();
		}
		else
			fragment = new AdsFragment(handler);
		// The fragment is added without a back-stack entry, so the back key closes the activity
		// instead of removing the fragment.
		getSupportFragmentManager().beginTransaction().add(R.id.welcome_fragment, fragment).commit();
	}

	@Override
	public void finish()
	{
		hFlag = true;
		super.finish();
	}
}
