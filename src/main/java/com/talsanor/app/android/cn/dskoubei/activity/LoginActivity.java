/*
 * Shows a login form that checks both fields, posts the account and hashed password on a
 * background ConnectionPostThread, and handles the reply through a Handler on the main thread. On
 * success the reply's user fields go both into the "user" SharedPreferences and into the static
 * fields of KouBei. One second later goBack either opens MainActivity, when the starting intent
 * set goMain, or just finishes. Register and forget screens are started for a result, and coming
 * back with a non-empty KouBei.USERTOKEN closes this screen as well.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.tool.MD5;
import com.talsanor.app.android.cn.dskoubei.tool.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener
{
	TextView forget, register;
	ImageView back;
	Button login;
	EditText username, password;
	SharedPreferences sp;
	/**
	 * Copied from the inputs when login is tapped; user_name is later saved under "username" on
	 * success.
	 */
	String user_name, pass_word;
	MyApplication application;
	LoadingDialog loadingDialog;// 正在登录对话框

	// 用于判断是跳转主activity还是返回上级activity
	boolean goMain;
	/**
	 * The what codes the handler switches on.
	 */
	final int LOGINOK = 0;
	final int LOGINFAIL = 1;
	final int EXIT = 2;
	/**
	 * Set by finish so that messages still queued, such as the delayed EXIT, are ignored once the
	 * activity is closing.
	 */
	boolean hFlag = false;

	/**
	 * Created on the main thread, so network callbacks post here instead of touching views
	 * themselves. Every handled message first closes the loading dialog and makes the login button
	 * clickable again.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (hFlag)
				return;
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
			login.setClickable(true);
			switch (msg.what)
			{
				case LOGINOK:
					new ToastDialog(LoginActivity.this, R.style.Translucent_NoTitle, "\u767b\u5f55\u6210\u529f\uff01").show();
					// Registers the user id that clientOk has just stored in KouBei as the push
					// alias, with no tags.
					JPushInterface.setAliasAndTags(LoginActivity.this, KouBei.USERID, null, null);
					// EXIT arrives 1000 ms later and calls goBack, unless finish has set hFlag in
					// the meantime.
					sendEmptyMessageDelayed(EXIT, 1000);
					break;
				case LOGINFAIL:
					new ToastDialog(LoginActivity.this, R.style.Translucent_NoTitle, (String) msg.obj).show();
					break;
				case EXIT:
					goBack();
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
		setContentView(R.layout.activity_login);
		application = (MyApplication) getApplication();
		application.init();
		application.addActivity(this);
		Intent intent = getIntent();
		// A missing extra or null intent leaves goMain false, so goBack only finishes.
		if (intent != null)
			goMain = intent.getBooleanExtra("goMain", false);
		// initView must run first: setView uses the views and sp that initView assigns, and would
		// throw NullPointerException otherwise.
		initView();
		setView();
	}

	public void goBack()
	{
		if (goMain)
		{
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
		}
		finish();
	}

	private void setView()
	{
		login.setOnClickListener(this);
		forget.setOnClickListener(this);
		back.setOnClickListener(this);
		register.setOnClickListener(this);
		// A successful login removes the "password" key, so after one the password field starts
		// with the empty default.
		username.setText(sp.getString("username", ""));
		password.setText(sp.getString("password", ""));
	}

	void initView()
	{
		login = (Button) findViewById(R.id.login_login);
		forget = (TextView) findViewById(R.id.login_forget);
		back = (ImageView) findViewById(R.id.login_back);
		register = (TextView) findViewById(R.id.login_register);
		username = (EditText) findViewById(R.id.login_username);
		password = (EditText) findViewById(R.id.login_password);
		sp = getSharedPreferences("user", 0);
		loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, true);
	}

	// 关闭后不再处理handler消息
	@Override
	public void finish()
	{
		hFlag = true;
		super.finish();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.login_back:
			goBack();
			break;
		case R.id.login_login:
			// Fields are checked in order, and only the first empty one is reported.
			if (Util.isEmpty(username.getText().toString()))
				new ToastDialog(LoginActivity.this, R.style.Translucent_NoTitle, "\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a").show();
			else if (Util.isEmpty(password.getText().toString()))
				new ToastDialog(LoginActivity.this, R.style.Translucent_NoTitle, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a").show();
			else
			{
				loadingDialog.show();
				// Stays unclickable until the handler processes a reply, which blocks a second
				// request while one is in flight.
				login.setClickable(false);
				user_name = username.getText().toString();
				pass_word = password.getText().toString();
				// Only the value from MD5.getMD5 is sent as "password"; the token parameter is
				// always blank here.
				String psd = MD5.getMD5(pass_word);
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("account", user_name));
				list.add(new BasicNameValuePair("password", psd));
				list.add(new BasicNameValuePair("token", ""));
				new ConnectionPostThread("https://www.reviewapp.example/api/user/login", list, false, new HttpComplete()
				{

					@Override
					public void clientOk(String result)
					{
						SharedPreferences.Editor editor = sp.edit();
						try
						{
							JSONObject obj = new JSONObject(result);
							// A status of 0 is a failure carrying the server's text in "message";
							// any other status is success.
							if (obj.getInt("status") == 0)
							{
								Message message = new Message();
								message.what = LOGINFAIL;
								message.obj = obj.getString("message");
								handler.sendMessage(message);
							}
							else
							{
								// Each field is written to prefs and to KouBei. A missing key
								// throws JSONException, caught below, and then no handler message
								// is sent.
								JSONObject jsonObject = obj.getJSONObject("data").getJSONObject("user");
								editor.putString("userId", jsonObject.getString("userId"));
								KouBei.USERID = jsonObject.getString("userId");
								editor.putString("name", jsonObject.getString("username"));
								KouBei.USERNAME = jsonObject.getString("username");
								editor.putString("avatar", jsonObject.getString("avatar"));
								KouBei.USERAVATAR = jsonObject.getString("avatar");
								editor.putString("score", jsonObject.getString("score"));
								KouBei.USERSCORE = jsonObject.getString("score");
								editor.putString("signature", jsonObject.getString("signature"));
								KouBei.USERSIGNATURE = jsonObject.getString("signature");
								editor.putString("token", jsonObject.getString("token"));
								KouBei.USERTOKEN = jsonObject.getString("token");
								editor.putBoolean("gender", jsonObject.getBoolean("sex"));
								KouBei.USERGENDER = jsonObject.getBoolean("sex");
								// Saves the typed account, which setView prefills next time; the
								// server's username goes under "name".
								editor.putString("username", user_name);
								editor.remove("password");
								editor.commit();
								handler.sendEmptyMessage(LOGINOK);
							}
						} catch (JSONException e)
						{
							Log.i("devlog", "ERROR");
							e.printStackTrace();
						}
					}

					@Override
					public void clientError()
					{
						// clientError and clientFailed send the same fixed text as a LOGINFAIL
						// message.
						handler.sendMessage(handler.obtainMessage(LOGINFAIL, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e"));
					}

					@Override
					public void clientFailed()
					{
						handler.sendMessage(handler.obtainMessage(LOGINFAIL, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e"));
					}

				}).start();
			}
			break;
		case R.id.login_register:
			Intent intent = new Intent(this, RegisterActivity.class);
			// Passes goMain on, so registration can take the same exit path.
			intent.putExtra("goMain", goMain);
			startActivityForResult(intent, 0);
			break;
		case R.id.login_forget:
			Intent intentF = new Intent(this, ForgetBackActivity.class);
			startActivityForResult(intentF, 0);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Clears the password after either child screen returns, whatever its result.
		password.setText("");
		// A non-empty token is treated as being logged in; requestCode and resultCode are not
		// checked.
		if (!"".equals(KouBei.USERTOKEN))
		{
			if (goMain)
			{
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
			}
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back goes through goBack, so goMain also decides where the back key leads.
		goBack();
	}
}
