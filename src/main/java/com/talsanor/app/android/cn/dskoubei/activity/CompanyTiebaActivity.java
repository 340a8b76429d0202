/*
 * Shows a company's discussion board: a header with the company's details and its agree, disagree
 * and comment counts, above a pull-to-refresh list of posts that pages through either a "latest"
 * or a "hot" order. Each request runs on a ConnectionPostThread whose callback parses or forwards
 * the JSON and posts a message to the single handler. The handler dismisses the loading dialog and
 * updates views and the adapter on the main thread. The fields order, newPage, hotPage and updata
 * are shared by the refresh listener, getNor, jsonPost and the handler, and decide which page is
 * requested and whether a response replaces or extends the list. A companyId of "-1" switches to a
 * general chat board, with a different header, no share or favorite buttons and no detail request.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.talsanor.app.android.cn.dskoubei.adapter.CompanyTiebaAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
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
 * 公司口碑的贴吧界面
 *
 */
public class CompanyTiebaActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	LoadingDialog loadingDialog;// 加载提示框
	ImageView back, share, store;// 返回、分享、收藏
	TextView send;// 发帖
	
	CompanyTiebaAdapter companyTiebaAdapter;// 贴吧adpater
	PullToRefreshListView listView;// 下拉刷新listview
	View head,footer;// header,footer
	DisplayImageOptions options;// imageloader
	ImageLoader imageLoader;// imageloader
	CircleImageView logo;// 公司logo
	TextView praise;// 赞
	TextView step;// 踩
	TextView comment;// 评论
	TextView cover;// 盖楼
	TextView name, rank, sequence;// 名字、好评率、直销排名
	/**
	 * Stays null until the first successful detail response; setDetail, startOperation and the
	 * share code all read it, so actions that need it check for null first.
	 */
	Map<String, String> map;// 公司详情
	PointDialog pointDialog;// 赞踩
	
	List<Map<String, String>> topList;// 公司置顶的帖子的
	/**
	 * norList is the list the adapter shows; newList and hotList keep the other order's posts when
	 * the user switches between orders.
	 */
	List<Map<String, Object>> norList, newList, hotList;// 公司普通的、最新、热门的
	
	String companyId;// 公司的id
	boolean isFavorite; // 收藏标识
	
	MyApplication application;// application
	LinearLayout top;
	
	/**
	 * The company id is appended to this prefix to build the title, content and site links of a
	 * share.
	 */
	final String shareUrl = "https://www.review-site.example/h5/share_company_topics/companyId/";// 分享的链接
	
	@Override
	public void finish() {
		// Marks the screen as ending before the activity is finished.
		hFlag = true;
		super.finish();
	};
	
	protected void onResume() {
		super.onResume();
		Bugtags.onResume(this);
		// Runs on every return to the screen, so details, counts and the favorite icon are
		// reloaded after login, posting or commenting; any handler message dismisses this dialog
		// again.
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		getDetail();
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
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 当SDK>=19时，设置透明状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			setTheme(R.style.Theme_Timetodo);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_company_tieba);
		// 得到intent的信息
		Intent intent = getIntent();
		if (intent != null) {
			// 得到公司id
			companyId = intent.getStringExtra("companyId");
		}
		// 初始化布局
		initView();
		//添加到activity队列
		application = (MyApplication) getApplication();
		// The activity is registered with the application object after it is initialised.
		application.init();
		application.addActivity(this);
		// 设置布局
		setView();
		//初始化sharesdk
		ShareSDK.initSDK(this);
		// Dialog shown after a successful agree, disagree or cover action.
		pointDialog = new PointDialog(this, R.style.add_dialog);
		//设置listView滑动监听
		listView.getRefreshableView().setOnScrollListener(this);
		//得到普通的帖子列表
		getNor();
	}

	/**
	 * 得到热门的帖子列表
	 */
	private void getElite() {
		// Requests five topics with order "1" and turns each into a map of string fields, handing
		// the list over as UPDATATOP so topList is only replaced on the main thread.
		if (topList == null) {
			topList = new ArrayList<Map<String, String>>();
		}
		// 设置上传的参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 公司id
		params.add(new BasicNameValuePair("companyId", companyId));
		// 用户的token
		params.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		// 按热门的排序
		params.add(new BasicNameValuePair("order", "1"));
		// maxsize为5条
		params.add(new BasicNameValuePair("pageSize", "5"));
		// 请求网络操作
		new ConnectionPostThread("https://www.review-site.example/api/comment/topic_list",
				params, true, new HttpComplete() {
					public void clientOk(String result) {
						try {
							// 解析结果
							JSONArray array = new JSONObject(result).getJSONObject("data")
									.getJSONArray("topicList");
							// A new list is built on the worker thread rather than filling
							// topList, which the adapter may be reading at the same time.
							List<Map<String, String>> newTop = new ArrayList<Map<String, String>>();
							for (int i = 0; i < array.length(); i++) {
								Map<String, String> map = new HashMap<String, String>();
								JSONObject topic = array.getJSONObject(i);
								map.put("commentId",
										topic.getString("commentId"));
								map.put("title", topic.getString("title"));
								map.put("isHot", topic.getString("isHot"));
								map.put("isElite",
										topic.getString("isElite"));
								map.put("isTop", topic.getString("isTop"));
								newTop.add(map);
							}
							Message message = new Message();
							message.what = UPDATATOP;
							message.obj = newTop;
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					};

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
	 * 收藏公司
	 */
	private void store() {
		// Toggles or records the favorite on the server with objectType "1" (company); the
		// response carries the new isFavorite value.
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		// 设置上传参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 用户的token
		params.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		// 所收藏的公司的id
		params.add(new BasicNameValuePair("objectId", companyId));
		// 0帖子1公司
		params.add(new BasicNameValuePair("objectType", "1"));
		// 请求网络操作
		new ConnectionPostThread("https://www.review-site.example/api/common/favorite",
				params, false, new HttpComplete() {
					public void clientOk(String result) {
						Message message = new Message();
						try {
							// 解析得到的json
							JSONObject json = new JSONObject(result);
							// 判断是否登录
							if (json.getInt("status") == -1) {
								message.what = DIALOG;
								// 跳转到登录界面
								message.arg1 = -1;
							} else {
								message.what = FAIL;
							}
							// 得到信息
							message.obj = json.getString("message");
							// 是否已经收藏
							isFavorite = json.getJSONObject("data").getBoolean(
									"isFavorite");
							handler.sendMessage(message);
						} catch (JSONException e) {
							handler.sendMessage(message);
							e.printStackTrace();
						}
					};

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
	 * 得到普通的帖子列表
	 */
	private void getNor() {
		// Created on first use so the handler's addAll never meets a null list.
		if (norList == null) {
			norList = new ArrayList<Map<String, Object>>();
		}
		// 设置上传参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 公司id
		params.add(new BasicNameValuePair("companyId", companyId));
		// 用户token
		params.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		// 排序方式
		params.add(new BasicNameValuePair("order", order + ""));
		// 列表大小为10
		params.add(new BasicNameValuePair("pageSize", "10"));
		// 页码 
		switch (order) {
		case 0:
			params.add(new BasicNameValuePair("pageNo", newPage + ""));
			break;

		case 1:
			params.add(new BasicNameValuePair("pageNo", hotPage + ""));
			break;
		}
		// 请求网络操作
		new ConnectionPostThread("https://www.review-site.example/api/comment/topic_list",
				params, true, new HttpComplete() {
					public void clientOk(String result) {
						Message message = new Message();
						// 判断刷新还是加载
						if (updata) {
							message.what = NEW;
							updata = false;
						} else {
							message.what = UPDATANOR;
						}
						// The raw JSON is handed over and parsed by jsonPost inside the handler,
						// on the main thread.
						message.obj = result;
						handler.sendMessage(message);
					};

					@Override
					public void clientError() {
						// Both failure kinds go to NORERROR, which steps the page counter back.
						handler.sendEmptyMessage(NORERROR);
					}

					@Override
					public void clientFailed() {
						handler.sendEmptyMessage(NORERROR);
					}
				}).start();
	}

	/**
	 * 解析json
	 * @param result
	 * @return
	 */
	private List<Map<String, Object>> jsonPost(String result) {
		// 初始化变量
		List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();
		// Turns one page of topics into maps; user fields are flattened into the topic map and
		// pictures become a nested list. It also adjusts the page counter, so it must be called
		// for the same order that was requested.
		try {
			// 初始化json对象
			JSONObject jObject;
			jObject = new JSONObject(result);
			JSONArray array = jObject.getJSONObject("data").getJSONArray("topicList");
			// An empty page means the end of the list: the counter of the current order is stepped
			// back so the next pull-up asks for the same page again. For example, a pull-up from
			// page 2 raises newPage to 3; an empty reply lowers it to 2.
			if (array == null || array.length() == 0) {
				switch (order) {
				case 0:
					newPage--;
					break;
				case 1:
					hotPage--;
					break;
				}
				// The refresh indicator is closed here because nothing new will be shown.
				handler.sendEmptyMessage(CLOSE);
			} else {
				for (int i = 0; i < array.length(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					JSONObject news = array.getJSONObject(i);
					map.put("commentId", news.getString("commentId"));
					map.put("title", news.getString("title"));
					map.put("content", news.getString("content"));
					// The three flags are stored as Boolean objects, unlike the string values
					// written by getElite.
					map.put("isHot", news.getBoolean("isHot"));
					map.put("isElite", news.getBoolean("isElite"));
					map.put("isTop", news.getBoolean("isTop"));
					map.put("countAgree", news.getString("countAgree"));
					map.put("countDisagree", news.getString("countDisagree"));
					map.put("countReply", news.getString("countReply"));
					JSONObject user = news.getJSONObject("user");
					map.put("userId", user.getString("userId"));
					map.put("username", user.getString("username"));
					map.put("avatar", user.getString("avatar"));
					// Each picture entry becomes a map with "path" and "thumbnail"; the list is
					// stored under "pictureList" even when it is empty.
					List<Map<String, String>> pictureList = new ArrayList<Map<String, String>>();
					JSONArray picture = news.getJSONArray("pictureList");
					for (int j = 0; j < picture.length(); j++) {
						Map<String, String> pic = new HashMap<String, String>();
						pic.put("path", picture.getJSONObject(j)
								.getString("path"));
						pic.put("thumbnail",
								picture.getJSONObject(j).getString("thumbnail"));
						pictureList.add(pic);
					}
					map.put("pictureList", pictureList);
					newList.add(map);
				}
			}
		} catch (JSONException e) {
			// On a parse error the maps built before the failing entry are still returned.
			e.printStackTrace();
		}
		return newList;
	}

	/**
	 * 得到公司详情
	 */
	public void getDetail() {
		//判断是否是闲聊口碑
		if ("-1".equals(companyId)) {
			// The chat board has no company details, so only this favorite request is sent and the
			// loading dialog is closed.
			getZaTanStore();
			// 无对应处理，仅关闭加载框
			handler.sendEmptyMessage(8);
		} else {
			// 上传参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// 公司的id
			params.add(new BasicNameValuePair("companyId", companyId));
			// 用户的token
			params.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
			// 请求网络操作
			new ConnectionPostThread("https://www.review-site.example/api/company/detail",
					params, true, new HttpComplete() {
						public void clientOk(String result) {
							try {
								// 解析得到的json
								JSONObject jObject = new JSONObject(result);
								// 得到status
								if (jObject.getInt("status") == 0) {
									Message message = new Message();
									message.what = FAIL;
									// 得到信息
									message.obj = jObject.getString("message");
									handler.sendMessage(message);
								} else {
									// 解析得到公司信息
									JSONObject company = jObject.getJSONObject(
											"data").getJSONObject("company");
									// 将公司信息存入集合
									map = new HashMap<String, String>();
									map.clear();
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
									map.put("countDisagree", company
											.getString("countDisagree"));
									map.put("countProtect",
											company.getString("countProtect"));
									map.put("countComment",
											company.getString("countComment"));
									map.put("countReply",
											company.getString("countReply"));
									map.put("rank", company.getString("rank"));
									map.put("sequence",
											company.getString("sequence"));
									// 是否收藏
									isFavorite = company
											.getBoolean("isFavorite");
									handler.sendEmptyMessage(OK);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						};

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
	 * 设置布局
	 */
	private void setDetail() {
		// 设置收藏图标
		setStore();
		//设置公司信息
		if (!"-1".equals(companyId)) {
			// The header stays INVISIBLE from initHeadView until details first arrive, so empty
			// labels are never shown.
			head.setVisibility(View.VISIBLE);
			// adapter
			companyTiebaAdapter.setCompany(companyId, map == null ? "" : map
					.get("name"));
			// 加载网图
			imageLoader.displayImage(map.get("logoSmall"), logo, options, null);
			// 设置公司名字
			name.setText(map.get("name"));
			// 好评率
			rank.setText(map.get("rank") + "%好评率");
			// 排名
			sequence.setText("NO." + map.get("sequence"));
			// 评论数
			comment.setText(map.get("countComment"));
			// 赞
			praise.setText(map.get("countAgree"));
			// 踩
			step.setText(map.get("countDisagree"));
			// 盖楼
			cover.setText("罩");
		}
	}
	
	/**
	 * 盖楼、赞、踩操作
	 * @param type  赞1、踩2、盖楼3 
	 */
	private void startOperation(final int type) {
		// Nothing happens before the details have loaded, because the success branch in the
		// handler updates counts read from map.
		if (map != null) {
			SharedPreferences sPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
			// The "showOperation" preference defaults to true; while it is true a MessageTowDialog
			// is shown instead of sending the request.
			boolean showOperation = sPreferences.getBoolean("showOperation", true);
			if (showOperation) {
				new MessageTowDialog(this, null).show();
			} else {
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
				ConnectionHelper.startCompanyOperation(type, companyId,
						new HttpComplete() {
							@Override
							public void clientOk(String result) {
								try {
									// 初始化json对象
									JSONObject jsonObject = new JSONObject(
											result);

									Message message = new Message();
									message.what = DIALOG;
									// Only status 0 carries a message text; arg1 routes the reply
									// in the DIALOG case: -2 recharge, -1 login, 0 toast, 1
									// success.
									if (jsonObject.getInt("status") == 0) {
										message.obj = jsonObject
												.getString("message");
									}
									// 存入状态码
									message.arg1 = jsonObject.getInt("status");
									// 存入选项  1、赞 2、踩 3、盖楼
									message.arg2 = type;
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
						});
			}
		}
	}

	
	/**
	 * 初始化头部
	 */
	private void initHeadView() {
		// The footer is inflated for both kinds of board and later placed after the posts.
		footer = View.inflate(this, R.layout.footer, null);
		if ("-1".equals(companyId)) {
			// The chat header binds none of the company views, so logo, name and the count views
			// stay null; setDetail skips them and their click ids never arrive.
			head = View.inflate(this, R.layout.activity_new_head, null);
		}else{
			head = View.inflate(this, R.layout.company_tieba_head, null);
			// Hidden until setDetail makes it visible.
			head.setVisibility(View.INVISIBLE);
			logo = (CircleImageView) head.findViewById(R.id.company_icon);
			name = (TextView) head.findViewById(R.id.company_name);
			rank = (TextView) head.findViewById(R.id.company_rank);
			sequence = (TextView) head.findViewById(R.id.company_sequence);
			comment = (TextView) head.findViewById(R.id.company_comment);
			comment.setOnClickListener(this);
			praise = (TextView) head.findViewById(R.id.company_praise);
			praise.setOnClickListener(this);
			step = (TextView) head.findViewById(R.id.company_step);
			step.setOnClickListener(this);
			cover = (TextView) head.findViewById(R.id.company_cover);
			cover.setOnClickListener(this);
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.company_default)
					.showImageForEmptyUri(R.drawable.company_default)
					.showImageOnFail(R.drawable.company_default)
					.cacheInMemory(true).cacheOnDisc(true).build();
			imageLoader = ImageLoader.getInstance();
			// The image loader is set up with its default configuration before any logo is
			// displayed.
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
	}

	/**
	 * 设置布局
	 */
	private void initView() {
		back = (ImageView) findViewById(R.id.company_tieba_back);
		share = (ImageView) findViewById(R.id.company_tieba_share);
		store = (ImageView) findViewById(R.id.company_tieba_store);
		send = (TextView) findViewById(R.id.company_tieba_send);
		// topList and norList are still null when passed here; the adapter receives the real lists
		// later through setTopList and setNorList.
		companyTiebaAdapter = new CompanyTiebaAdapter(this, topList, norList);
		listView = (PullToRefreshListView) findViewById(R.id.company_tieba_listview);
		// The header must exist before it is added to the list.
		initHeadView();
		// The header, plus any rows the adapter places before the posts, shift list positions;
		// onItemClick subtracts this offset.
		listView.getRefreshableView().addHeaderView(head);
		listView.getRefreshableView().addFooterView(footer);
		listView.getRefreshableView().setOnItemClickListener(this);
		top = (LinearLayout) findViewById(R.id.company_tieba_linerlayout_top);
		// The loading dialog is created last and is first shown in onResume.
		loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle,
				true);
	}

	
	/**
	 * 设置各种监听事件
	 */
	private void setView() {
		// The chat board hides share and favorite; only the company board gets their click
		// listeners.
		if ("-1".equals(companyId)) {
			share.setVisibility(View.GONE);
			store.setVisibility(View.GONE);
		}else{
			share.setOnClickListener(this);
			store.setOnClickListener(this);
		}
		back.setOnClickListener(this);
		send.setOnClickListener(this);
		listView.getRefreshableView().setAdapter(companyTiebaAdapter);
		// The adapter calls these callbacks when the user switches between the latest and hot
		// order.
		companyTiebaAdapter.setUpdataList(updataList);
		// 刷新监听
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull-down resets the current order's page to 1, sets updata so the reply
				// replaces the list, and reloads the details as well.
				switch (order) {
				case 0:
					newPage = 1;
					break;

				case 1:
					hotPage = 1;
					break;
				}
				updata = true;
				getDetail();
				getNor();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull-up moves the current order to its next page; jsonPost or the NORERROR
				// case steps it back if the page is empty or the request fails.
				switch (order) {
				case 0:
					newPage++;
					break;

				case 1:
					hotPage++;
					break;
				}
				getNor();
			}
		});

		
	}
	
	
	/**
	 * These values are message "what" codes shared by the network callbacks and the handler.
	 */
	static final int OK = 0;// 网络访问OK,设置界面
	static final int FAIL = 1;// 访问失败 
	static final int ERROR = 2; // 网络访问ERROR,提示网络错误
	static final int UPDATATOP = 3;// 更新热门帖子
	static final int UPDATANOR = 4;// 更新普通帖子
	static final int CLOSE = 5;// 关闭刷新
	static final int DIALOG = 6; // 提示
	static final int NEW = 7;// 最新的帖子
	static final int NORERROR = 9;// 帖子列表请求失败
	
	/**
	 * Set by a pull-down and cleared when its reply is handled or when CLOSE runs.
	 */
	boolean updata;// 是否为下拉刷新
	
	/**
	 * 处理消息的类
	 */
	Handler handler = new Handler() {
		// Created on the main thread during construction, so every case runs there and may touch
		// views and the adapter.
		public void handleMessage(android.os.Message msg) {
			// 关闭加载框
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// 判断消息类型
			switch (msg.what) {
			case OK:
				setDetail();
				break;
			case FAIL:
				setStore();
				// 提示信息
				new ToastDialog(CompanyTiebaActivity.this,
						R.style.Translucent_NoTitle, (String) msg.obj).show();
				break;
			case ERROR:
				// 提示网络错误
				new HttpErrorDialog(CompanyTiebaActivity.this).show();
				break;
			case UPDATATOP:
				// 更新公司的热门帖子列表，并关闭刷新
				topList = (List<Map<String, String>>) msg.obj;
				companyTiebaAdapter.setTopList(topList);
				companyTiebaAdapter.notifyDataSetChanged();
				// Closing the refresh is posted as a separate message so the list is updated
				// first.
				handler.sendEmptyMessage(CLOSE);
				break;
			case UPDATANOR:
				// 更新公司普通贴列表，并关闭刷新
				norList.addAll(jsonPost((String) msg.obj));
				companyTiebaAdapter.setNorList(norList);
				companyTiebaAdapter.notifyDataSetChanged();
				handler.sendEmptyMessage(CLOSE);
				break;
			case CLOSE:
				if (listView.isRefreshing()) {
					listView.onRefreshComplete();
				}
				updata = false;
				break;
			case DIALOG:
				// 判断结果码  -2为需要充值，-1为未登录，0为提示信息，1为成功
				switch (msg.arg1) {
				case -1:
					//跳转到登录界面
					startActivity(new Intent(CompanyTiebaActivity.this, LoginActivity.class));
					break;
				case 0:
					// 提示信息
					new ToastDialog(CompanyTiebaActivity.this, R.style.Translucent_NoTitle,
							(String) msg.obj).show();
					break;
				case 1:
					// 判断盖楼、赞、踩操作
					if(msg.arg2 == 1){
						// 更新赞数
						int praises = Integer.parseInt(map.get("countAgree"));
						praises++;
						map.put("countAgree", praises+"");
						praise.setText("" + praises);
						pointDialog.setMessage("我愿意花10个口碑币为"+map.get("name")+"点赞");
						pointDialog.show();
					}else if(msg.arg2 == 2){
						// 更新踩数
						int steps = Integer.parseInt(map.get("countDisagree"));
						steps++;
						map.put("countDisagree", steps+"");
						step.setText("" + steps);
						pointDialog.setMessage("我不爽"+map.get("name")+"很久了，10个口碑币不算啥。");
						pointDialog.show();
					}else{
						pointDialog.setMessage("爷有的是口碑币，100个口碑币拿去吧。");
						pointDialog.show();
					}
					// Reloads the details so counts and favorite state match the server after a
					// successful action.
					getDetail();
					break;
				case -2:
					//提示需要充值
					new RechargeDialog(
							CompanyTiebaActivity.this, (String) msg.obj).show();
					break;
				}
				break;
			case NEW:
				// 设置普通的帖子
				norList = jsonPost((String) msg.obj);
				companyTiebaAdapter.setNorList(norList);
				companyTiebaAdapter.notifyDataSetChanged();
				// 关闭刷新
				handler.sendEmptyMessage(CLOSE);
				break;
			case NORERROR:
				// 回退上拉加载的页码，提示网络错误，并关闭刷新
				switch (order) {
				case 0:
					// The counter is never lowered below 1: a failed pull-up that raised hotPage
					// from 2 to 3 brings it back to 2, while a failed first page stays at 1.
					if (newPage > 1) {
						newPage--;
					}
					break;
				case 1:
					if (hotPage > 1) {
						hotPage--;
					}
					break;
				}
				new HttpErrorDialog(CompanyTiebaActivity.this).show();
				handler.sendEmptyMessage(CLOSE);
				break;
			}
		}
	};
	/**
	 * Each order keeps its own page counter so switching orders doesn't lose the other's position.
	 */
	int hotPage = 1;// 热门的页码数
	int newPage = 1;// 最新的页码数
	/**
	 * 0 asks for the latest posts, 1 for hot posts; getNor, jsonPost and the refresh listener all
	 * branch on it.
	 */
	int order = 0;// 排序方式
	/**
	 * Switches the shown list between orders, saving the current posts under the other order's
	 * list and reusing a cached list when one exists.
	 */
	CompanyTiebaAdapter.UpdataList updataList = new CompanyTiebaAdapter.UpdataList() {

		@Override
		public void updataNew() {
			// The last visible position is read before the list changes, to decide whether to
			// scroll back afterwards.
			int position = listView.getRefreshableView().getLastVisiblePosition();
			order = 0;
			// On the first switch the current posts are copied into a new hotList; later switches
			// keep a reference to norList instead.
			if (hotList != null) {
				hotList = norList;
			}else{
				hotList = new ArrayList<Map<String,Object>>();
				hotList.addAll(norList);
			}
			// With no cached latest posts, norList becomes newList and getNor requests the page;
			// getNor creates a new list if that value is null, and the reply is appended because
			// updata is false.
			if (newList == null || newList.size() == 0) {
				norList = newList;
				companyTiebaAdapter.setNorList(norList);
				companyTiebaAdapter.notifyDataSetChanged();
				listView.getRefreshableView().smoothScrollToPosition(companyTiebaAdapter.getStart());
				getNor();
			}else{
				norList = newList;
				companyTiebaAdapter.setNorList(norList);
				companyTiebaAdapter.notifyDataSetChanged();
				listView.getRefreshableView().smoothScrollToPosition(companyTiebaAdapter.getStart());
				// If the new list ends before the previously last visible row, the list is
				// scrolled back to where the posts start.
				if (companyTiebaAdapter.getStart()+norList.size() <= position) {
					listView.getRefreshableView().smoothScrollToPosition(companyTiebaAdapter.getStart());
				}
			}
			
		}

		
		@Override
		public void updataHot() {
			// Mirror of updataNew for order 1, swapping the roles of newList and hotList.
			order = 1;
			int position = listView.getRefreshableView().getLastVisiblePosition();
			if (newList != null) {
				newList = norList;
			}else{
				newList = new ArrayList<Map<String,Object>>();
				newList.addAll(norList);
			}
			// With no cached hot posts, a request is made for the page in hotPage, which keeps its
			// last value.
			if (hotList == null || hotList.size() == 0) {
				norList = hotList;
				companyTiebaAdapter.setNorList(norList);
				companyTiebaAdapter.notifyDataSetChanged();
				listView.getRefreshableView().smoothScrollToPosition(companyTiebaAdapter.getStart());
				getNor();
			}else{
				norList = hotList;
				companyTiebaAdapter.setNorList(norList);
				companyTiebaAdapter.notifyDataSetChanged();
				// Scrolls back only when the shorter list would leave the view past its end.
				if (companyTiebaAdapter.getStart()+norList.size() <= position) {
					listView.getRefreshableView().smoothScrollToPosition(companyTiebaAdapter.getStart());
				}
			}
			
		}
	};
	boolean hFlag = false;// 界面结束的标识

	@Override
	public void onClick(View v) {
		Intent intent;
		// The comment, praise, step and cover ids come from the company header and are only bound
		// when companyId is not "-1".
		switch (v.getId()) {
		case R.id.company_tieba_back:
			finish();
			break;
		case R.id.company_tieba_store:
			// 收藏公司
			store();
			break;
		case R.id.company_tieba_share:
			//分享
			if ("-1".equals(companyId)) {
				showOnekeyshare(null, false);
			}else if (null != map) {
				showOnekeyshare(null, false);
			}
			break;
		case R.id.company_tieba_send:
			// 跳转到发帖界面
			intent = new Intent(this, SendPostAcitvity.class);
			intent.putExtra("companyId", companyId);
			startActivity(intent);
			break;
		case R.id.company_comment:
			// 跳转到评论界面
			Intent intentc = new Intent(this, CommentListActivity.class);
			intentc.putExtra("objectId", companyId);
			intentc.putExtra("objectType", "1");
			startActivity(intentc);
			break;
		case R.id.company_praise:
			// 赞
			startOperation(1);
			break;
		case R.id.company_step:
			// 踩
			startOperation(2);
			break;
		case R.id.company_cover:
			// 盖楼
			startOperation(3);
			break;
		}
	}

	/**
	 * 分享
	 * @param platformToShare 请求的平台
	 * @param showContentEditPage 是否静默分享
	 */
	public void showOnekeyshare(String platformToShare,
			boolean showContentEditPage) {
		// Builds the share from the company details; the second argument is passed as is to
		// setSilent.
		if (!"-1".equals(companyId)) {
			// 初始化sharesdk对象
			OnekeyShare oks = new OnekeyShare();
			// 标题
			oks.setTitle(map.get("name")+"口碑");
			// 分享文本
			oks.setText(map.get("countReply")+"位网友参与讨论，看看他们怎么说。");
			// 网络图片的url
			oks.setImageUrl(map.get("logoSmall"));
			// 标题的链接
			oks.setTitleUrl(shareUrl+companyId);
			// 判断文件是否存在，存在将其删除
			File file = new File("/mnt/sdcard/share.jpg");
			if (file.exists()) {
				file.delete();
			}
			// 将图片写入sd卡
			try {
				Bitmap bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(file));
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
			} catch (IOException e) {
				// On a write failure the path is still passed to the share.
				e.printStackTrace();
			}
			oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
				@Override
				public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
					// Only the platform named "WechatMoments" gets a longer title that includes
					// the approval rate and the ranking.
					if ("WechatMoments".equals(platform.getName())) {
						paramsToShare.setTitle(map.get("name")+"口碑:好评度为"+map.get("rank")+"%,直销口碑排名第"+map.get("sequence")+"。");
					}
				}
			});
			oks.setCallback(platformActionListener);
			// 本地的图片路径
			oks.setImagePath(file.getPath());
			oks.setUrl(shareUrl+companyId);
			// 对这条分享的评论
			oks.setComment(getString(R.string.share));
			// 分享此内容的网站名称
			oks.setSite(getString(R.string.app_name));
			// 分享此内容的网站地址
			oks.setSiteUrl(shareUrl+companyId);
			// 是否静默分享
			oks.setSilent(showContentEditPage);
			// With a platform name the share goes straight to that platform; with null the
			// platform chooser is shown.
			if (platformToShare != null) {
				// 直接选择指定的平台来分享
				oks.setPlatform(platformToShare);
			}
			//设置弹框
			oks.show(this);
		}
	}
	
	/**
	 * Only a completed share is reported to the server, with the user's token; errors and cancels
	 * are just logged.
	 */
	PlatformActionListener platformActionListener = new PlatformActionListener() {
		
		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			Log.i("dev", "share error");
		}
		
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			Log.i("dev", "share ok");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
			// Sent without a callback, so the reply is not handled.
			new ConnectionPostThread("https://www.review-site.example/api/common/web_share", params, false, null).start();
		}
		
		@Override
		public void onCancel(Platform platform, int action) {
			Log.i("dev", "share cancel");
		}
	};

	/**
	 * Chooses the favorite icon from isFavorite, which is set by the detail and favorite
	 * responses.
	 */
	private void setStore() {
		if (isFavorite) {
			store.setImageResource(R.mipmap.stored);
		} else {
			store.setImageResource(R.mipmap.company_store);
		}
	}

	/**
	 * 跳转到帖子详情界面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions at or before getStart() + 1 and the last row, the footer, are ignored; the
		// remaining ones map to norList. For example, with getStart() 3, position 5 opens the
		// first post.
		if (position > companyTiebaAdapter.getStart() + 1 && position < parent.getCount() - 1) {
			Intent intent = new Intent(this, PostDetailActivity.class);
			intent.putExtra("commentId",
					(String) norList.get(position - companyTiebaAdapter.getStart()- 2).get("commentId"));
			startActivity(intent);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// getTop() of the header goes negative as it scrolls up, and that distance drives the
		// title bar's transparency.
		int high = head.getTop();
		// Down to 200 pixels the bar is fully transparent; past 400 its alpha is fixed at 85; a
		// value of exactly -200 or -400 matches no branch and leaves the color unchanged.
		if (high > -200) {
			top.setBackgroundColor(Color.argb(0, 23, 123, 239));
		}else if(high < -200 && high > -400){
			// Maps the range between -200 and -400 onto 0 to 1, for example a top of -300 gives
			// 0.5.
			float p = (float) ((high+200)/-200.0);
			ArgbEvaluator argbEvaluator = new ArgbEvaluator();
			// The evaluator blends 0 and 85 as colors, and the result is used as the alpha, moving
			// from 0 at the start of the range toward 85 at its end.
			int c =  (int) argbEvaluator.evaluate(p, 0, 85);
			top.setBackgroundColor(Color.argb(c, 23, 123, 239));
		}else if (high < -400) {
			top.setBackgroundColor(Color.argb(85, 23, 123, 239));
		}
	}

	/**
	 * 闲聊口碑的收藏操作
	 */
	private void getZaTanStore() {
		// 设置上传参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Only companyId is sent, without the user token, and the reply is only logged.
		params.add(new BasicNameValuePair("companyId", companyId));
		// 请求网络操作
		new ConnectionPostThread("https://www.review-site.example/api/common/test_favorite",
				params, false, new HttpComplete() {
					
					@Override
					public void clientOk(String result) {
						Log.i("dev", result);
					}
					
					@Override
					public void clientFailed() {
						
					}
					
					@Override
					public void clientError() {
						
					}
				}).start();
	}
}
