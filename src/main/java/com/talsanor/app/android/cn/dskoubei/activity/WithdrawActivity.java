/*
 * Collects withdrawal details (login password, ID number, real name, card number and bank branch)
 * and posts them with the user token to an exchange endpoint. A tap on the confirm button runs
 * checkEditText first, and sendPost runs only when every field is non-empty. sendPost shows the
 * loading dialog and starts a ConnectionPostThread. Its callbacks turn the server reply, or a
 * fixed network-check text, into a Message for the handler, which shows it as a toast and closes
 * the dialog.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.tool.MD5;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	ImageView back;
	EditText password,bankNum,name,id,bank;
	Button complete;
	MyApplication application;
	
	int score;
	
	List<String> list = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	LoadingDialog loadingDialog;
	
	/**
	 * Every message's obj is shown as a toast. For what values 0 and 1 (the server status, or the
	 * 0 used by the failure callbacks) the loading dialog is also closed.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			new ToastDialog(WithdrawActivity.this, R.style.Translucent_NoTitle, (String)msg.obj).show();
			switch (msg.what) {
			case 0:
				if(loadingDialog.isShowing()) loadingDialog.dismiss();
				break;
			case 1:
				if(loadingDialog.isShowing()) loadingDialog.dismiss();
				break;
			}
		}
	};
	
	/**
	 * Matches the first name getList adds, so a selection at position 0 leaves it unchanged.
	 */
	String bankName = "工商银行";
	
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
	
	/**
	 * Hands each touch event to Bugtags before normal dispatch, so the library sees every touch
	 * the activity receives.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Bugtags.onDispatchTouchEvent(this, event);
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated layout picks it up; below
		// KitKat the default theme stays.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			setTheme(R.style.Theme_Timetodo);
		}
		// Android throws if a window feature is requested after content is set, so this must come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_withdraw);
		
		// A missing intent or a missing extra both leave score at 0.
		Intent intent = getIntent();
		if(intent != null){
			score = intent.getIntExtra("score", 0);
		}
		
		back = (ImageView) findViewById(R.id.withdraw_back);
		password = (EditText) findViewById(R.id.withdraw_password);
		id = (EditText) findViewById(R.id.withdraw_person_id);
		name = (EditText) findViewById(R.id.withdraw_name);
		bankNum = (EditText) findViewById(R.id.withdraw_bankNum);
		bank = (EditText) findViewById(R.id.withdraw_bank);
		complete = (Button) findViewById(R.id.sure_up);
		
		application = (MyApplication) getApplication();
		application.init();
		application.addActivity(this);
		
		back.setOnClickListener(this);
		complete.setOnClickListener(this);
		
		// Created once and reused by sendPost and the handler, which check isShowing before
		// showing or dismissing, so repeated taps don't stack dialogs.
		loadingDialog = new LoadingDialog(WithdrawActivity.this,R.style.Translucent_NoTitle,true);
	}
	
	/**
	 * onItemSelected indexes names in this order; twelve are added, so position 11 gives the last
	 * one.
	 */
	private void getList(){
		list.add("工商银行");list.add("农业银行");list.add("中国银行");list.add("建设银行");list.add("交通银行");
		list.add("邮政储蓄银行");list.add("中信银行");list.add("光大银行");list.add("华夏银行");list.add("民生银行");
		list.add("广发银行");list.add("招商银行");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.withdraw_back:
			finish();
			break;
		case R.id.sure_up:
			// Validation gates the request: with any field empty only a prompt toast appears and
			// nothing is sent.
			if(this.checkEditText()) this.sendPost();
			break;
		}
	}

	private void sendPost(){
		// Shown before the thread starts; the handler dismisses it once a reply or failure message
		// arrives.
		if(!loadingDialog.isShowing()) loadingDialog.show();
		List<NameValuePair> post = new ArrayList<NameValuePair>();
		post.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		// The password goes through MD5.getMD5 before sending, while the other fields go as typed.
		post.add(new BasicNameValuePair("password", MD5.getMD5(password.getText().toString())));
		post.add(new BasicNameValuePair("bankName", bank.getText().toString()));
		post.add(new BasicNameValuePair("cardHolder", name.getText().toString()));
		post.add(new BasicNameValuePair("cardNo", bankNum.getText().toString()));
		post.add(new BasicNameValuePair("idNo", id.getText().toString()));
		
		// Each callback reports through handler.sendMessage rather than touching views, so toast
		// and dialog changes happen on the thread the handler was created on.
		new ConnectionPostThread("https://www.reviewapp.example/api/common/apply_exchange", post, false, new HttpComplete() {
			@Override
			public void clientOk(String string) {
				try {
					JSONObject json = new JSONObject(string);
					Message msg = new Message();
					// The server status becomes what, and message becomes the toast text; e.g.
					// {"status":1,"message":"ok"} gives what 1, a toast reading ok and a closed
					// dialog. A missing key raises JSONException, which is only printed here.
					msg.what = json.getInt("status");
					msg.obj = json.getString("message");
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void clientFailed() {
				// Uses what 0 so the handler still closes the dialog, with a fixed network-check
				// message as the toast.
				handler.sendMessage(handler.obtainMessage(0, "请检查网络设置"));
			}
			
			@Override
			public void clientError() {
				handler.sendMessage(handler.obtainMessage(0, "请检查网络设置"));
			}
		}).start();
	}
	
	/**
	 * Checks fields in a fixed order (password, ID, name, card number, bank) and stops at the
	 * first empty one, showing its prompt. Returns true only when all five are non-empty, and
	 * whitespace counts as content, so a single space in every field passes.
	 */
	private boolean checkEditText(){
		boolean flag = false;
		if("".equals(password.getText().toString())){
			new ToastDialog(this, R.style.Translucent_NoTitle, "请输入登录密码").show();
		}else if("".equals(id.getText().toString())){
			new ToastDialog(this, R.style.Translucent_NoTitle, getString(R.string.person_id_hint)).show();
		}else if("".equals(name.getText().toString())){
			new ToastDialog(this, R.style.Translucent_NoTitle, getString(R.string.real_name_hint)).show();
		}else if("".equals(bankNum.getText().toString())){
			new ToastDialog(this, R.style.Translucent_NoTitle, "请输入开户行卡号").show();
		}else if("".equals(bank.getText().toString())){
			new ToastDialog(this, R.style.Translucent_NoTitle, "请输入开户银行支行全称").show();
		}else {
			flag = true;
		}
		return flag;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes list, which holds entries only after getList has run.
		bankName = list.get(pos);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
}
