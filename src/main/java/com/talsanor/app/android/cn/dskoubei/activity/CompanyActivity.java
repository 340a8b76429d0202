/*
 * Shows one company's page: a header with logo, name, ratings, counts, registration facts, a photo
 * grid and an executive grid, above a pull-to-refresh list of recent comments and posts. Each load
 * method posts form fields on its own ConnectionPostThread, parses the JSON reply into string maps
 * and passes the result to the shared Handler as a Message whose what code picks the UI update.
 * onResume starts the three loads (detail, comments, posts), and the same three rerun on pull-down
 * and after a comment reply with status 1. Clicks drive favoriting, sharing, rating operations and
 * comment sending, and scrolling fades the title bar background as the header leaves the screen.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.bugtags.library.Bugtags;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.adapter.CompanyAdapter;
import com.talsanor.app.android.cn.dskoubei.adapter.CompanyImageAdapter;
import com.talsanor.app.android.cn.dskoubei.adapter.ExecutiveImageAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ImageDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.MessageTowDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.PointDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.RechargeDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionHelper;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshBase;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.tool.Util;
import com.talsanor.app.android.cn.dskoubei.view.CircleImageView;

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
 * 公司
 */
public class CompanyActivity extends FragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	/** 公司ID */
	String companyId;
	/** 标题栏 */
	LinearLayout top;
	/** 布局 */
	View head;
	/** 回退 */
	ImageView back;
	/** 分享 */
	ImageView share;
	/** 收藏 */
	ImageView store;
	/** gallery */
	GridView company;
	/** 董监高 */
	GridView executive;
	/** 列表 */
	PullToRefreshListView listView;
	/** 公司图片和董监高的数据 */
	List<Map<String, String>> gridCompanyList, gridExecutiveList;
	/** 评论列表和跟贴列表 */
	List<Map<String, String>> commentList;
	/**
	 * Post rows are Map<String, Object> because each holds Boolean flags and a nested picture list
	 * besides strings; see jsonPostList.
	 */
	List<Map<String, Object>> postList;

	/** 展示公司详细数据 */
	CircleImageView logo;// 头像
	TextView name;// 名称
	TextView rank;// 好评率
	TextView sequence;// 名次
	TextView comment;// 评论
	TextView praise;// 点赞
	TextView step;// 吐槽
	TextView cover;// 罩
	TextView money;// 注册资金
	TextView time;// 注册时间
	TextView people;// 法定代表人
	TextView count;// 照片数
	TextView noExecutive;// 董监高文字
	/**
	 * Container shown only when the photo list has at least one entry; toggled in the
	 * UPDATACOMPANY branch of the handler.
	 */
	RelativeLayout noPicture;

	/** 设置imageloader */
	DisplayImageOptions options;
	ImageLoader imageLoader;

	/** 点了一个赞吐槽之类之后的dialog */
	PointDialog pointDialog;

	/** 自动添加评论和跟贴的数据 */
	CompanyAdapter companyAdapter;
	/** 图片数据填充 */
	CompanyImageAdapter companyImageAdapter;
	/** 董监高数据填充 */
	ExecutiveImageAdapter executiveImageAdapter;

	/** 公司详情中的信息 */
	Map<String, String> map;

	/** 保存界面 */
	LinearLayout linearLayout;
	/** 评论的内容 */
	EditText content;
	/** 保存按钮 */
	Button save;

	/** 是否已收藏 */
	boolean isFavorite;

	/** 是否是从首页过来的 */
	boolean goMain;

	/** 自定义loading */
	LoadingDialog loadingDialog;

	/** 分享的url头 */
	final String shareUrl = "https://www.reviewsite.example/h5/share_company/companyId/";

	/** 是否执行handler的标志 */
	boolean hFlag = false;

	/** 消息类型 */
	final int OK = 0, FAIL = 1, ERROR = 2, UPDATA = 3, UPDATACOMPANY = 4,
			UPDATAEXECUTIVE = 5;
	private int mListViewFirstItem = 0;
	private int mScreenY = 0;

	/**
	 * Built in a field initializer, so it is bound to the thread that creates the activity and the
	 * views are updated from here; the what code selects the update and arg1 usually carries the
	 * server status.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// hFlag turns true in finish(), so replies that arrive after the page starts closing
			// are dropped instead of touching its views or opening dialogs.
			if (!hFlag) {
				// Any processed message dismisses the loading spinner, even when other requests
				// started by the same load are still pending.
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				switch (msg.what) {
				case OK:
					setDetail();
					break;
				// FAIL carries a server status in arg1: -1 sends the user to log in, and any other
				// status shows the server message.
				case FAIL:
					if (listView.isRefreshing())
						listView.onRefreshComplete();
					if (msg.arg1 == -1)
						startActivity(new Intent(CompanyActivity.this,
								LoginActivity.class));
					else {
						// Repaints the favorite icon from isFavorite, which store() updates just
						// before it sends FAIL for its reply.
						setStore();
						new ToastDialog(CompanyActivity.this,
								R.style.Translucent_NoTitle, (String) msg.obj)
								.show();
						// Example: a send() reply with status 1 empties the input box, shows the
						// spinner and refetches detail, comments and posts.
						if (msg.arg1 == 1) {
							content.setText("");
							loadingDialog.show();
							getDetail();
							getCommentList();
							getPostList();
						}
					}
					break;
				// Requests that report server or network failures land here, which shows the HTTP
				// error dialog and ends any pull refresh.
				case ERROR:
					if (listView.isRefreshing())
						listView.onRefreshComplete();
					new HttpErrorDialog(CompanyActivity.this).show();
					break;
				case UPDATA:
					if (listView.isRefreshing())
						listView.onRefreshComplete();
					// Replaces the comment list with the freshly parsed page from getCommentList;
					// the field and the adapter then share that list object, which onItemClick
					// indexes.
					commentList = (List<Map<String, String>>) msg.obj;
					companyAdapter.setCommentList(commentList);
					companyAdapter.notifyDataSetChanged();
					break;
				case UPDATACOMPANY:
					// Uses the photo list built by getCompanyList; noPicture is shown only when
					// that list has entries.
					companyImageAdapter.setList(gridCompanyList);
					if (gridCompanyList == null || gridCompanyList.size() == 0)
						noPicture.setVisibility(View.GONE);
					else
						noPicture.setVisibility(View.VISIBLE);
					companyImageAdapter.notifyDataSetChanged();
					companyAdapter.notifyDataSetChanged();
					// The photo count label is made visible once four or more photos are listed;
					// with fewer, its visibility stays as it was.
					if (gridCompanyList.size() >= 4)
						count.setVisibility(View.VISIBLE);
					break;
				case UPDATAEXECUTIVE:
					executiveImageAdapter.setList(gridExecutiveList);
					if (gridExecutiveList == null
							|| gridExecutiveList.size() == 0) {
						noExecutive.setVisibility(View.VISIBLE);
					} else {
						noExecutive.setVisibility(View.GONE);
					}
					Util.setGridViewWidth(executive);
					executiveImageAdapter.notifyDataSetChanged();
					companyAdapter.notifyDataSetChanged();
					break;
				// Code 6 is the reply to a rating operation, with arg2 holding 1, 2 or 3 from
				// startOperation, or a store() reply with status -1. arg1 is the server status: 0
				// shows the message, -1 opens login, -2 opens the recharge dialog with the
				// message, and 1 is success.
				case 6:
					switch (msg.arg1) {
					case 0:
						new ToastDialog(CompanyActivity.this,
								R.style.Translucent_NoTitle, (String) msg.obj)
								.show();
						break;
					case -1:
						startActivity(new Intent(CompanyActivity.this,
								LoginActivity.class));
						break;
					case -2:
						new RechargeDialog(CompanyActivity.this,
								(String) msg.obj).show();
						break;
					case 1:
						// On success the count in map is bumped locally so the header changes at
						// once, e.g. countAgree "12" becomes 13 and is shown as "13"; getDetail
						// below then reloads the server values. parseInt requires the stored count
						// to be a plain integer string.
						if (msg.arg2 == 1) {
							int num = Integer.parseInt(map.get("countAgree"));
							num++;
							map.put("countAgree", num + "");
							praise.setText(num + "");
							pointDialog
									.setMessage("我愿意花10个口碑币为" + map.get("name")
											+ "点赞");
							pointDialog.show();
						} else if (msg.arg2 == 2) {
							int num = Integer
									.parseInt(map.get("countDisagree"));
							num++;
							map.put("countDisagree", num + "");
							step.setText(num + "");
							pointDialog.setMessage("我不爽" + map.get("name")
									+ "很久了，10个口碑币不算啥。");
							pointDialog.show();
						} else {
							pointDialog.setMessage("爷有的是口碑币，100个口碑币拿去吧。");
							pointDialog.show();
						}
						getDetail();
						break;
					}
					break;
				// Code 7 carries the post rows parsed by jsonPostList.
				case 7:
					postList = (List<Map<String, Object>>) msg.obj;
					companyAdapter.setCompanyList(postList);
					companyAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	};

	/**
	 * Listener set on the share sheet: after a completed share it reports it to the server with
	 * the user token through a request whose reply is not handled; errors and cancels are only
	 * logged.
	 */
	PlatformActionListener platformActionListener = new PlatformActionListener() {
		@Override
		public void onComplete(Platform platform, int i,
				HashMap<String, Object> hashMap) {
			List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
			valuePairs.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
			new ConnectionPostThread(
					"https://www.reviewsite.example/api/common/web_share",
					valuePairs, false, null).start();
		}

		@Override
		public void onError(Platform platform, int i, Throwable throwable) {
			Log.i("debug", "share error");
		}

		@Override
		public void onCancel(Platform platform, int i) {
			Log.i("debug", "share cancel");
		}
	};

	/**
	 * Each time the page returns to the foreground, including after a detail or login screen
	 * closes, all three sections are refetched; loadingDialog already exists because onCreate
	 * builds it in initView.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Bugtags.onResume(this);
		if (!loadingDialog.isShowing())
			loadingDialog.show();
		getDetail();
		getCommentList();
		getPostList();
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

	@Override
	public void finish() {
		// Setting hFlag before super.finish() is what silences the handler for replies still in
		// flight.
		hFlag = true;
		super.finish();
	}

	/** 初始化评论和帖子列表 */
	private void getData() {
		// Creates the empty lists passed into CompanyAdapter; initView calls this before building
		// the adapter, so the adapter starts with empty comment and post lists rather than null.
		commentList = new ArrayList<Map<String, String>>();
		postList = new ArrayList<Map<String, Object>>();
	}

	/**
	 * 填充公司的详细信息
	 */
	private void setDetail() {
		// Runs on OK, after getDetail has filled map; the header starts INVISIBLE in initView and
		// is revealed here, so its labels are not shown before they hold data.
		head.setVisibility(View.VISIBLE);
		imageLoader.displayImage(map.get("logoSmall"), logo, options, null);
		name.setText(map.get("name"));
		companyAdapter.setCompanyName(map.get("name"));
		rank.setText(map.get("rank") + "%好评率");
		sequence.setText("NO." + map.get("sequence"));
		comment.setText(map.get("countComment"));
		praise.setText(map.get("countAgree"));
		step.setText(map.get("countDisagree"));
		cover.setText("罩");
		money.setText("注册资本：" + map.get("registeredCapital"));
		time.setText("注册时间：" + map.get("registeredTime"));
		people.setText("法定代表人：" + map.get("legalPerson"));
		// The photo count label is also the entry to the album page, handled in onClick; its
		// listener is attached only once details exist.
		count.setText(map.get("countPicture") + "张");
		count.setOnClickListener(this);

		setStore();

		// The listener is replaced on each detail refresh; it reads gridCompanyList at click time
		// and opens the full-size "path" of every photo.
		company.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				List<String> path = new ArrayList<String>();
				for (int i = 0; i < gridCompanyList.size(); i++) {
					path.add(gridCompanyList.get(i).get("path"));
				}
				ImageDialog dialog = new ImageDialog(CompanyActivity.this,
						R.style.Dialog_Fullscreen, path);
				dialog.show();
				// setPosition is called after show(), with the tapped grid index, which matches
				// the order of the path list.
				dialog.setPosition(position);
			}
		});
	}

	/** 开始赞吐槽等操作 */
	private void startOperation(final int operation) {
		// Does nothing until details are loaded. Operations are 1, 2 and 3, sent by the praise,
		// step and cover labels.
		if (map != null) {
			SharedPreferences preferences = getSharedPreferences("settings",
					MODE_PRIVATE);
			// The "showOperation" setting defaults to true, and while it is true only
			// MessageTowDialog is shown and no request is sent; the request runs only when the
			// setting is false.
			boolean show = preferences.getBoolean("showOperation", true);
			if (show)
				new MessageTowDialog(CompanyActivity.this, null).show();
			else {
				if (!loadingDialog.isShowing())
					loadingDialog.show();
				ConnectionHelper.startCompanyOperation(operation, companyId,
						new HttpComplete() {
							/** 返回数据 */
							@Override
							public void clientOk(String json) {
								try {
									JSONObject jsonObject = new JSONObject(json);
									Message message = new Message();
									message.what = 6;
									message.obj = jsonObject
											.getString("message");
									message.arg1 = jsonObject.getInt("status");
									// arg2 echoes the operation so the handler knows which counter
									// to bump; if the reply cannot be parsed, no message is sent.
									message.arg2 = operation;
									handler.sendMessage(message);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							/** 服务器错误 */
							@Override
							public void clientError() {
								handler.sendEmptyMessage(ERROR);
							}

							/** 网络错误 */
							@Override
							public void clientFailed() {
								handler.sendEmptyMessage(ERROR);
							}
						});
			}
		}
	}

	/**
	 * 是否已经收藏
	 */
	private void setStore() {
		// Chooses the icon from the isFavorite flag set by getDetail or store().
		if (isFavorite)
			store.setImageResource(R.mipmap.stored);
		else
			store.setImageResource(R.mipmap.company_store);
	}

	/**
	 * 初始化控件集合
	 */
	private void initView() {
		// Must run after setContentView. It finds the page views, inflates the list header
		// separately (setView adds it to the list) and builds the adapters, dialogs and refresh
		// listener.
		listView = (PullToRefreshListView) findViewById(R.id.company_listview);
		linearLayout = (LinearLayout) findViewById(R.id.company_save_edit);
		top = (LinearLayout) findViewById(R.id.company_linearlayout);
		content = (EditText) findViewById(R.id.post_detail_reply);
		save = (Button) findViewById(R.id.post_detail_send);

		head = View.inflate(CompanyActivity.this, R.layout.company_listview_head,
				null);
		// Kept invisible until setDetail fills it.
		head.setVisibility(View.INVISIBLE);
		company = (GridView) head
				.findViewById(R.id.company_listview_head_company);
		executive = (GridView) head
				.findViewById(R.id.company_listview_head_executive);

		initHeadView();
		getData();

		// CompanyAdapter receives the lists from getData; the handler later swaps in new lists
		// through setCommentList and setCompanyList.
		companyAdapter = new CompanyAdapter(CompanyActivity.this,
				commentList, postList, companyId);
		// When a row asks to write a comment, the input bar appears, takes focus and the soft
		// keyboard is forced open.
		companyAdapter.setSaveComment(new CompanyAdapter.SaveComment() {
			@Override
			public void saveComment() {
				linearLayout.setVisibility(View.VISIBLE);
				content.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(content, InputMethodManager.SHOW_FORCED);
			}
		});
		// The grid adapters start with the grid lists as they are now, null on first creation; the
		// handler passes the parsed lists in with setList.
		companyImageAdapter = new CompanyImageAdapter(CompanyActivity.this,
				gridCompanyList);
		executiveImageAdapter = new ExecutiveImageAdapter(CompanyActivity.this,
				gridExecutiveList);

		share = (ImageView) findViewById(R.id.company_share);
		store = (ImageView) findViewById(R.id.company_store);

		// ShareSDK is initialized here, before showOnekeyshare builds any share sheet.
		ShareSDK.initSDK(this);
		pointDialog = new PointDialog(CompanyActivity.this,
				R.style.add_dialog);
		loadingDialog = new LoadingDialog(CompanyActivity.this,
				R.style.Translucent_NoTitle, true);

		// Pull-down reloads the three sections; the FAIL, ERROR and UPDATA branches end the
		// refresh with onRefreshComplete. Pull-up does nothing.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getDetail();
				getCommentList();
				getPostList();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}
		});
	}

	/**
	 * 初始化头部的控件
	 */

	private void initHeadView() {
		logo = (CircleImageView) head.findViewById(R.id.company_icon);
		name = (TextView) head.findViewById(R.id.company_name);
		rank = (TextView) head.findViewById(R.id.company_rank);
		sequence = (TextView) head.findViewById(R.id.company_sequence);
		comment = (TextView) head.findViewById(R.id.company_comment);
		praise = (TextView) head.findViewById(R.id.company_praise);
		step = (TextView) head.findViewById(R.id.company_step);
		cover = (TextView) head.findViewById(R.id.company_cover);
		noExecutive = (TextView) head.findViewById(R.id.company_no_executive);
		noPicture = (RelativeLayout) head.findViewById(R.id.company_no_picture);

		money = (TextView) head.findViewById(R.id.company_register_money);
		time = (TextView) head.findViewById(R.id.company_register_time);
		people = (TextView) head.findViewById(R.id.company_register_people);
		count = (TextView) head.findViewById(R.id.company_register_count);

		// Loading, empty URI and failure all show the same default company image, and loaded
		// images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.company_default)
				.showImageForEmptyUri(R.drawable.company_default)
				.showImageOnFail(R.drawable.company_default).cacheInMemory(true)
				.cacheOnDisc(true).build();// 设置图片下载期间显示的图片
		imageLoader = ImageLoader.getInstance();
		// Initializes the shared Universal Image Loader instance with its default configuration,
		// using this activity as context.
		imageLoader.init(ImageLoaderConfiguration
				.createDefault(CompanyActivity.this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// API 19 and later switch to a different theme before the content view is set.
		if (Build.VERSION.SDK_INT >= 19) {
			setTheme(R.style.Theme_Timetodo);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_company);
		Intent intent = getIntent();
		if (intent != null) {
			// companyId is used by every request; goMain records whether going back must first
			// open MainActivity.
			companyId = intent.getStringExtra("companyId");
			goMain = intent.getBooleanExtra("goMain", false);
		}

		// Order matters: initView creates the views, adapters and loadingDialog that setView and
		// onResume use.
		initView();

		// The activity registers itself with the application object after calling its init.
		application = (MyApplication) getApplication();
		application.init();
		application.addActivity(this);

		setView();
	}

	MyApplication application;

	/**
	 * Wires click targets and attaches the header and adapters to the list; share, store, comment
	 * and the other header labels were found in initView, so this must follow it.
	 */
	private void setView() {
		back = (ImageView) findViewById(R.id.company_back);
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		store.setOnClickListener(this);
		comment.setOnClickListener(this);
		praise.setOnClickListener(this);
		step.setOnClickListener(this);
		cover.setOnClickListener(this);
		save.setOnClickListener(this);

		// The Done action on the comment box discards the typed text, hides the input bar and
		// closes the keyboard; only the send button submits.
		content.setImeOptions(EditorInfo.IME_ACTION_DONE);
		content.setImeActionLabel("完成", EditorInfo.IME_ACTION_DONE);
		content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					content.setText("");
					linearLayout.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		// Adds the header as a list row ahead of the adapter rows; onItemClick offsets clicked
		// positions to account for it.
		listView.getRefreshableView().addHeaderView(head);
		listView.setAdapter(companyAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		company.setAdapter(companyImageAdapter);
		executive.setAdapter(executiveImageAdapter);
		// Tapping an executive opens the person page with that entry's managerId from
		// gridExecutiveList.
		executive.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CompanyActivity.this,
						PersonActivity.class);
				intent.putExtra("managerId",
						gridExecutiveList.get(position).get("managerId"));
				startActivity(intent);
			}
		});
	}

	/**
	 * 返回键监听
	 */
	@Override
	public void onBackPressed() {
		// The hardware back key behaves like the on-screen back button.
		goBack();
	}

	/**
	 * 返回
	 */
	private void goBack() {
		// When the page was opened with goMain, back first starts MainActivity and then finishes
		// this page.
		if (goMain)
			startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/**
	 * 收藏
	 */
	private void store() {
		// Sends the favorite request for this company (objectType "1") and takes the new state
		// from data.isFavorite in the reply.
		if (!loadingDialog.isShowing())
			loadingDialog.show();
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		nameValuePairs.add(new BasicNameValuePair("objectId", companyId));
		nameValuePairs.add(new BasicNameValuePair("objectType", "1"));
		new ConnectionPostThread("https://www.reviewsite.example/api/common/favorite",
				nameValuePairs, false, new HttpComplete() {
					/** 返回数据 */
					@Override
					public void clientOk(String json) {
						Message message = new Message();
						try {
							JSONObject jsonObject = new JSONObject(json);
							// Status -1 goes out as code 6 so the handler opens login; every other
							// status goes out as FAIL, whose branch repaints the icon and shows
							// the message.
							if (jsonObject.getInt("status") == -1) {
								message.what = 6;
								message.arg1 = -1;
							} else
								message.what = FAIL;
							message.obj = jsonObject.getString("message");
							JSONObject data = jsonObject.getJSONObject("data");
							// isFavorite is written here before the message is sent, so the
							// handler's setStore sees the new value.
							isFavorite = data.getBoolean("isFavorite");
							handler.sendMessage(message);
						} catch (JSONException e) {
							// On a parse error the partly filled message is still sent; if what
							// was never set it stays 0, which the handler treats as OK.
							handler.sendMessage(message);
							e.printStackTrace();
						}
					}

					/** 服务器错误 */
					@Override
					public void clientError() {
						handler.sendEmptyMessage(ERROR);
					}

					/** 网络错误 */
					@Override
					public void clientFailed() {
						handler.sendEmptyMessage(ERROR);
					}
				}).start();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.post_detail_send:
			send();
			break;
		/** 返回 */
		case R.id.company_back:
			goBack();
			break;
		/** 收藏 */
		case R.id.company_store:
			// Favorite, share and album actions wait until details are loaded, that is until map
			// is non-null.
			if (map != null)
				store();
			break;
		/** 分享 */
		case R.id.company_share:
			if (map != null)
				showOnekeyshare(null, false);
			break;
		case R.id.company_register_count:
			if (map != null) {// 点击图集，对应图集id进入图集页面
				intent = new Intent(CompanyActivity.this,
						AlbumActivity.class);
				intent.putExtra("objectId", companyId);
				intent.putExtra("objectType", "1");
				startActivity(intent);
			}
			break;
		case R.id.company_comment:
			// Scrolls the list to the row index the adapter reports from getCompanyStartIndex.
			listView.getRefreshableView().smoothScrollToPosition(
					companyAdapter.getCompanyStartIndex()
			);
			break;
		// Rating operations: 1 praise, 2 step, 3 cover; the same number comes back as arg2 in the
		// code-6 reply.
		case R.id.company_praise:
			startOperation(1);
			break;
		case R.id.company_step:
			startOperation(2);
			break;
		case R.id.company_cover:
			startOperation(3);
			break;
		}
	}

	/**
	 * Builds the one-click share sheet: the title from the company name, text with rating and
	 * rank, the link shareUrl + companyId, and an image made from the launcher icon. A non-null
	 * platform limits the share to that platform, and silent is passed through.
	 */
	public void showOnekeyshare(String platform, boolean silent) {// 分享
		if (map != null) {
			OnekeyShare oks = new OnekeyShare();
			oks.setTitle(map.get("name") + "口碑");
			oks.setTitleUrl(shareUrl + companyId);
			oks.setText("好评度为" + map.get("rank") + "%,直销口碑排名第"
					+ map.get("sequence") + "。");
			// The icon is written fresh to a fixed external-storage file each time, after deleting
			// any previous copy, and that path is given as the share image; an IOException is only
			// printed and the path is still set.
			File f = new File("/mnt/sdcard/share.jpg");
			if (f.exists()) {
				f.delete();
			}
			try {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(f));
				// Encoded as JPEG at quality 100.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			oks.setImagePath("/mnt/sdcard/share.jpg");
			oks.setUrl(shareUrl + companyId);
			oks.setComment(getString(R.string.share));
			oks.setSite(getString(R.string.app_name));
			oks.setSiteUrl(shareUrl + companyId);
			oks.setSilent(silent);
			if (platform != null)
				oks.setPlatform(platform);
			oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
				@Override
				public void onShare(Platform platform,
						Platform.ShareParams paramsToShare) {
					// For one platform, matched by its name string, the title is replaced by a
					// single string holding the name, rating and rank.
					if ("WechatMoments".equals(platform.getName())) {
						paramsToShare.setTitle(map.get("name") + "口碑:好评度为"
								+ map.get("rank") + "%,直销口碑排名第"
								+ map.get("sequence") + "。");
					}
				}
			});
			// Completed shares are reported through platformActionListener.
			oks.setCallback(platformActionListener);

			oks.show(CompanyActivity.this);
		}
	}

	/** 发送 */
	private void send() {
		// Only an exactly empty box is refused; text made only of whitespace is sent.
		if ("".equals(content.getText().toString())) {
			new ToastDialog(CompanyActivity.this,
					R.style.Translucent_NoTitle, "请输入你要发表的评论").show();
		} else {
			if (!loadingDialog.isShowing())
				loadingDialog.show();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("objectId", companyId));
			nameValuePairs.add(new BasicNameValuePair("objectType", "1"));
			nameValuePairs.add(new BasicNameValuePair("content", content
					.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
			new ConnectionPostThread(
					"https://www.reviewsite.example/api/comment/topic_save",
					nameValuePairs, false, new HttpComplete() {
						@Override
						public void clientOk(String json) {
							try {
								JSONObject jsonObject = new JSONObject(json);
								Message message = new Message();
								// The reply is routed as FAIL with the server status in arg1; the
								// handler shows the message and, on status 1, clears the box and
								// reloads.
								message.what = FAIL;
								message.arg1 = jsonObject.getInt("status");
								message.obj = jsonObject.getString("message");
								handler.sendMessage(message);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						/** 服务器错误 */
						@Override
						public void clientError() {
							handler.sendEmptyMessage(ERROR);
						}

						/** 网络错误 */
						@Override
						public void clientFailed() {
							handler.sendEmptyMessage(ERROR);
						}
					}).start();
		}
	}

	/**
	 * 获取公司详细信息
	 */
	public void getDetail() {
		// Fetches the company record. On status 0 it sends FAIL with the message, and arg1 stays
		// 0. Otherwise it fills pictures, executives and map, records isFavorite and sends OK.
		// Server and network errors are ignored here.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
		nameValuePairs.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		new ConnectionPostThread("https://www.reviewsite.example/api/company/detail",
				nameValuePairs, true, new HttpComplete() {
					/** 返回数据 */
					@Override
					public void clientOk(String json) {
						try {
							JSONObject jsonObject = new JSONObject(json);
							if (jsonObject.getInt("status") == 0) {
								Message message = new Message();
								message.what = FAIL;
								message.obj = jsonObject.getString("message");
								handler.sendMessage(message);
							} else {
								JSONObject jsonObject1 = jsonObject
										.getJSONObject("data");
								JSONObject company = jsonObject1
										.getJSONObject("company");
								// A missing pictureList or managerList is tolerated: each is read
								// in its own try, so the rest of the record still loads.
								try {
									getCompanyList(company
											.getJSONArray("pictureList"));
								} catch (JSONException e) {
								}
								try {
									getExecutiveList(company
											.getJSONArray("managerList"));
								} catch (JSONException e) {
								}

								// A new map replaces the old one on each reply; until the first
								// reply map is null, which keeps the favorite, share, album and
								// rating clicks inactive.
								map = new HashMap<String, String>();
								map.put("name", company.getString("name"));
								map.put("logo", company.getString("logo"));
								map.put("logoSmall",
										company.getString("logoSmall"));
								map.put("registeredCapital",
										company.getString("registeredCapital"));
								map.put("registeredTime",
										company.getString("registeredTime"));
								map.put("legalPerson",
										company.getString("legalPerson"));
								map.put("introduction",
										company.getString("introduction"));
								map.put("countAgree",
										company.getString("countAgree"));
								map.put("countDisagree",
										company.getString("countDisagree"));
								map.put("countProtect",
										company.getString("countProtect"));
								map.put("countComment",
										company.getString("countComment"));
								map.put("countPicture",
										company.getString("countPicture"));
								map.put("rank", company.getString("rank"));
								map.put("sequence", company.getString("sequence"));
								isFavorite = company.getBoolean("isFavorite");
								handler.sendEmptyMessage(OK);
							}
						} catch (JSONException e) {
							// Any missing field in the company object ends here, and no message is
							// sent for this reply.
							Log.i("debug", "ERROR");
							e.printStackTrace();
						}
					}

					/** 服务器错误 */
					@Override
					public void clientError() {

					}

					/** 网络错误 */
					@Override
					public void clientFailed() {

					}
				}).start();
	}

	/**
	 * 获取图片列表的数据
	 * 
	 * @param jsonArray
	 */
	private void getCompanyList(JSONArray jsonArray) {
		try {
			// Builds the list only when none exists yet, so photos come from the first successful
			// detail reply and later refreshes keep that list; e.g. a first reply with 5 entries
			// fills 5 rows, and a later reply with 6 changes nothing.
			if (gridCompanyList == null || gridCompanyList.size() == 0) {
				gridCompanyList = new ArrayList<Map<String, String>>();
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					JSONObject object = jsonArray.getJSONObject(i);
					map.put("pictureId", object.getString("pictureId"));
					map.put("path", object.getString("path"));
					map.put("thumbnail", object.getString("thumbnail"));
					gridCompanyList.add(map);
				}
				// UPDATACOMPANY is sent only after the whole array has parsed; a bad entry jumps
				// to the catch with a partly filled list, and since that list is non-empty, later
				// replies do not rebuild it.
				handler.sendEmptyMessage(UPDATACOMPANY);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取董监高的列表数据
	 * 
	 * @param jsonArray
	 */
	private void getExecutiveList(JSONArray jsonArray) {
		try {
			// Same build-once rule as getCompanyList; each executive map holds eight string
			// fields, and the person page uses managerId.
			if (gridExecutiveList == null || gridExecutiveList.size() == 0) {
				gridExecutiveList = new ArrayList<Map<String, String>>();
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					JSONObject object = jsonArray.getJSONObject(i);
					map.put("managerId", object.getString("managerId"));
					map.put("realName", object.getString("realName"));
					map.put("avatar", object.getString("avatar"));
					map.put("title", object.getString("title"));
					map.put("introduction", object.getString("introduction"));
					map.put("companyId", object.getString("companyId"));
					map.put("logTime", object.getString("logTime"));
					map.put("editorId", object.getString("editorId"));
					gridExecutiveList.add(map);
				}
				handler.sendEmptyMessage(UPDATAEXECUTIVE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * listview的点击监听
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
		// Offsets the ListView position by one for the header row. While the adapter's comment
		// flag is set, positions 2 to commentList.size()+1 are comments; e.g. with 3 comments,
		// positions 2, 3 and 4 map to comments 0, 1 and 2.
		int position = i - 1;
		if (companyAdapter.isCommentFlag() && position > 1
				&& position < commentList.size() + 2) {
			// 点击评论
			Intent intent = new Intent(CompanyActivity.this,
					CommentDetailActivity.class);
			intent.putExtra("commentId",
					commentList.get(position-2).get("commentId"));
			startActivity(intent);
		} else if (companyAdapter.isCompanyFlag()
				&& position > companyAdapter.getCompanyStartIndex() + 1
				&& position < postList.size()
				+ companyAdapter.getCompanyStartIndex() + 2) {
			// 点击反馈
			Intent intent = new Intent(CompanyActivity.this,
					PostDetailActivity.class);
			// Post rows start two after getCompanyStartIndex and count only while the adapter's
			// company flag is set; e.g. with a start index of 5 and 3 posts, positions 7, 8 and 9
			// map to posts 0, 1 and 2. canEnter is set true for the detail page.
			intent.putExtra("commentId",
					(String) postList.get(
							position
							- companyAdapter.getCompanyStartIndex()
							- 2).get("commentId"));
			intent.putExtra("canEnter", true);
			startActivity(intent);
		}
	}

	/** 获取评论列表 */
	private void getCommentList() {
		// Requests page 1 with 3 comments and order "1". Status 0 becomes FAIL, and any other
		// status becomes UPDATA with the parsed rows; each row flattens the nested user object
		// into userId, username and avatar.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("objectId", companyId));
		nameValuePairs.add(new BasicNameValuePair("objectType", "1"));
		nameValuePairs.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		nameValuePairs.add(new BasicNameValuePair("order", "1"));
		nameValuePairs.add(new BasicNameValuePair("pageNo", "1"));
		nameValuePairs.add(new BasicNameValuePair("pageSize", "3"));
		new ConnectionPostThread(
				"https://www.reviewsite.example/api/comment/comment_list",
				nameValuePairs, false, new HttpComplete() {
					@Override
					public void clientOk(String json) {
						try {
							JSONObject jsonObject = new JSONObject(json);
							Message message = new Message();
							if (jsonObject.getInt("status") == 0) {
								message.what = FAIL;
								message.obj = jsonObject.getString("message");
								handler.sendMessage(message);
							} else {
								JSONObject jsonObject1 = jsonObject
										.getJSONObject("data");
								JSONArray array = jsonObject1
										.getJSONArray("commentList");
								List<Map<String, String>> list = new ArrayList<Map<String, String>>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject jsonObject2 = array
											.getJSONObject(i);
									Map<String, String> map = new HashMap<String, String>();
									map.put("commentId",
											jsonObject2.getString("commentId"));
									map.put("content",
											jsonObject2.getString("content"));
									map.put("commentTime", jsonObject2
											.getString("commentTime"));
									map.put("countAgree", jsonObject2.
											getString("countAgree"));
									map.put("countDisagree", jsonObject2.
											getString("countDisagree"));
									map.put("countReply", jsonObject2.
											getString("countReply"));
									JSONObject jsonObject3 = jsonObject2
											.getJSONObject("user");
									map.put("userId",
											jsonObject3.getString("userId"));
									map.put("username",
											jsonObject3.getString("username"));
									map.put("avatar",
											jsonObject3.getString("avatar"));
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

					/** 服务器错误 */
					@Override
					public void clientError() {
						handler.sendEmptyMessage(ERROR);
					}

					/** 网络错误 */
					@Override
					public void clientFailed() {
						handler.sendEmptyMessage(ERROR);
					}
				}).start();
	}

	/**
	 * 获取帖子简略信息列表
	 */
	private void getPostList() {
		// Requests page 1 of 3 posts with order "0" and no token; errors are ignored, and
		// jsonPostList does the parsing.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
		nameValuePairs.add(new BasicNameValuePair("order", "0"));
		nameValuePairs.add(new BasicNameValuePair("pageSize", "3"));
		nameValuePairs.add(new BasicNameValuePair("pageNo", "1"));
		new ConnectionPostThread(
				"https://www.reviewsite.example/api/comment/topic_list",
				nameValuePairs, false, new HttpComplete() {
					@Override
					public void clientOk(String json) {
						jsonPostList(json);
					}

					/** 服务器错误 */
					@Override
					public void clientError() {

					}

					/** 网络错误 */
					@Override
					public void clientFailed() {

					}
				}).start();
	}

	/**
	 * 解析帖子数据组
	 * 
	 * @param json
	 */
	private void jsonPostList(String json) {
		try {
			// Reads data.topicList without checking status; any missing field drops the whole
			// page, and no message is sent.
			List<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
			JSONObject jsonObject = new JSONObject(json);
			JSONObject object = jsonObject.getJSONObject("data");
			JSONArray array = object.getJSONArray("topicList");
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject1 = array.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("commentId", jsonObject1.getString("commentId"));
				map.put("title", jsonObject1.getString("title"));
				map.put("content", jsonObject1.getString("content"));
				map.put("commentTime", jsonObject1.getString("commentTime"));
				map.put("countAgree", jsonObject1.getString("countAgree"));
				map.put("countDisagree", jsonObject1.getString("countDisagree"));
				map.put("countReply", jsonObject1.getString("countReply"));
				// These three flags are stored as Boolean objects, unlike the string fields around
				// them.
				map.put("isHot", jsonObject1.getBoolean("isHot"));
				map.put("isElite", jsonObject1.getBoolean("isElite"));
				map.put("isTop", jsonObject1.getBoolean("isTop"));
				map.put("objectId", jsonObject1.getString("objectId"));
				map.put("objectType", jsonObject1.getString("objectType"));

				JSONObject jsonObject2 = jsonObject1.getJSONObject("user");
				map.put("userId", jsonObject2.getString("userId"));
				map.put("username", jsonObject2.getString("username"));
				map.put("avatar", jsonObject2.getString("avatar"));

				// Each post gets its own list of path and thumbnail maps, stored under
				// "pictureList".
				List<Map<String, String>> pictureList = new ArrayList<Map<String, String>>();
				JSONArray pictureArray = jsonObject1
						.getJSONArray("pictureList");
				for (int j = 0; j < pictureArray.length(); j++) {
					Map<String, String> pictureItem = new HashMap<String, String>();
					pictureItem.put("path", pictureArray.getJSONObject(j)
							.getString("path"));
					pictureItem.put("thumbnail", pictureArray.getJSONObject(j)
							.getString("thumbnail"));
					pictureList.add(pictureItem);
				}
				map.put("pictureList", pictureList);
				arrayList.add(map);
			}
			Message message = new Message();
			message.what = 7;
			message.obj = arrayList;
			handler.sendMessage(message);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 根据头部滚出的距离渐变标题栏背景
		int high = head.getTop();
		// head.getTop() turns negative as the header scrolls up. Above -200 the bar is fully
		// transparent, below -400 its alpha is fixed at 85, and between them the alpha is blended
		// from 0 to 85; exactly -200 or -400 match no branch, so the last color stays.
		if (high > -200) {
			top.setBackgroundColor(Color.argb(0, 23, 123, 239));
		} else if (high < -200 && high > -400) {
			// Example: high = -300 gives (-300 + 200) / -200.0 = 0.5, so the alpha lands about
			// midway between 0 and 85.
			float prencent = (float) ((high + 200) / (-200.0));
			ArgbEvaluator evaluator = new ArgbEvaluator();
			// ArgbEvaluator blends per channel; since 0 and 85 both sit in the lowest byte, the
			// result is a value from 0 to 85, which is used here as the alpha.
			int color = (Integer) evaluator.evaluate(prencent, 0, 85);
			top.setBackgroundColor(Color.argb(color, 23, 123, 239));
		} else if (high < -400) {
			top.setBackgroundColor(Color.argb(85, 23, 123, 239));
		}
	}
}
