/*
 * Shows a paged, pull-to-refresh list of topics with a header that holds an auto-advancing banner
 * carousel and a search entry. Topics and banners come from POST requests on background threads,
 * and every result reaches the UI through the single handler as a message code. Each code means
 * append, replace, stop refreshing, report failure, load the cached list or advance the banner.
 * The fragment's page, updata and delayTime fields carry state between the refresh callbacks, the
 * network replies and AdsThread, which ticks every 100 ms and advances the banner after about 3000
 * ms.
 */
package com.talsanor.app.android.cn.dskoubei.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.ActActivity;
import com.talsanor.app.android.cn.dskoubei.activity.CompanyActivity;
import com.talsanor.app.android.cn.dskoubei.activity.PostDetailActivity;
import com.talsanor.app.android.cn.dskoubei.activity.SearchPostActivity;
import com.talsanor.app.android.cn.dskoubei.adapter.CommentPostListAdapter;
import com.talsanor.app.android.cn.dskoubei.adapter.PraiseAdsAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshBase;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;
import com.talsanor.app.android.cn.dskoubei.tool.FileSave;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.view.SearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class CommentFragment extends Fragment implements AdapterView.OnItemClickListener,ViewPager.OnPageChangeListener,View.OnTouchListener,View.OnClickListener {
	LoadingDialog loadingDialog;
	PullToRefreshListView listView;
	CommentPostListAdapter commentPostListAdapter;
	ViewPager viewPager;
	PraiseAdsAdapter praiseAdsAdapter;
	LinearLayout linearLayout;
	SearchView search;

	List<Map<String, Object>> topicList;
	List<Map<String, String>> adlist;

	/**
	 * Message codes for the handler; codes 5 to 8 are sent as bare numbers: 5 stops refreshing, 6
	 * replaces the list, 7 reports a failed topic request, 8 loads the cached list.
	 */
	final int OK = 0;
	final int ADSOK = 1;
	final int ERROR = 2;
	final int FAIL = 3;
	final int NEXT = 4;
	/**
	 * Position in the banner ViewPager; it is set to 100 once banners arrive and grows by one on
	 * each NEXT.
	 */
	private int currentIndex = 0;
	
	/**
	 * Milliseconds since the banner last moved; AdsThread adds to it, and page changes and
	 * pull-down reset it to 0.
	 */
	int delayTime;
	/**
	 * One-based page number sent as pageNo; pull-up raises it first, and the failure and
	 * empty-reply paths lower it again.
	 */
	int page = 1;
	
	CheckBox currentCheckBox;
	
	int downX, downY;
	
	boolean hFlag = false;
	/**
	 * True while a pull-down refresh is in flight, so the reply replaces the list (code 6) instead
	 * of appending (OK); code 5 clears it.
	 */
	boolean updata;
	/**
	 * Volatile because the thread's loop compares itself against this field to decide when to
	 * stop, while onResume and onDestroy write it on the UI thread.
	 */
	volatile AdsThread adsThread;
	/**
	 * True between onResume and onPause; while false, AdsThread sleeps without counting, so the
	 * banner does not advance.
	 */
	boolean flag;

	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comment, null);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.fragment_comment_listview);
		View header = inflater.inflate(R.layout.fragment_comment_listview_head,
				null);
		viewPager = (ViewPager) header.findViewById(R.id.praise_viewpager);
		linearLayout = (LinearLayout) header
				.findViewById(R.id.praise_ads_indicator);
		praiseAdsAdapter = new PraiseAdsAdapter(getActivity(), adlist,
				viewPager);
		viewPager.setAdapter(praiseAdsAdapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setOnTouchListener(this);

		search = (SearchView) header
				.findViewById(R.id.comment_listview_head_button);
		// Taps on the search view go to onClick, which opens SearchPostActivity.
		search.setFocusable(false);
		search.setOnClickListener(this);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(layoutParams);
		ListView lv = listView.getRefreshableView();
		lv.addHeaderView(header);
		loadingDialog = new LoadingDialog(getActivity(),
				R.style.Translucent_NoTitle, true);

		commentPostListAdapter = new CommentPostListAdapter(getActivity(),
				topicList);
		listView.getRefreshableView().setAdapter(commentPostListAdapter);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down starts again from page 1 and marks the request as a replacement, so
				// code 6 swaps in the new list.
				page = 1;
				delayTime = 0;
				updata = true;
				getList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up asks for the next page; if that request fails or returns no topics, page
				// is lowered again.
				page ++;
				getList();
			}
		});
		// Both requests start at once and finish in any order, because each reply goes to the
		// handler with its own code.
		getAdsList();
		getList();
		return view;
	}
	
	/**
	 * Rebuilds the topic list from the cached "commentpost.txt", whose entries keep userId,
	 * username and avatar at the top level rather than in a nested user object. A null read gives
	 * an empty list; a parse error keeps the topics read before it. Either way the result goes to
	 * the handler as code 8.
	 */
	private void getListFromFile(){
		List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();
		String result = FileSave.getPost(getActivity(), "commentpost.txt");
		Log.i("CommentFragment", "result = "+result);
		if (result != null) {
			JSONArray array = JSON.parseArray(result);
			try {
				for (int i = 0; i < array.size(); i++) {
					JSONObject item = array.getJSONObject(i);
					Map<String, Object> map = new HashMap<>();
					map.put("commentId", item.getString("commentId"));
					map.put("title", item.getString("title"));
					map.put("content", item.getString("content"));
					map.put("commentTime", item.getString("commentTime"));
					map.put("countAgree", item.getString("countAgree"));
					map.put("countDisagree", item.getString("countDisagree"));
					map.put("countReply", item.getString("countReply"));
					map.put("isHot", item.getBoolean("isHot"));
					map.put("isElite", item.getBoolean("isElite"));
					map.put("isHomeTop", item.getBoolean("isHomeTop"));
					map.put("objectId", item.getString("objectId"));
					map.put("objectType", item.getString("objectType"));
					map.put("userId", item.getString("userId"));
					map.put("username", item.getString("username"));
					map.put("avatar", item.getString("avatar"));

					List<Map<String, String>> pictureList = new ArrayList<Map<String, String>>();

					JSONArray newArray = item.getJSONArray("pictureList");

					for (int j = 0; j < newArray.size(); j++) {
						Map<String, String> newMap = new HashMap<>();
						newMap.put("path", newArray.getJSONObject(j).getString("path"));
						newMap.put("thumbnail",
								newArray.getJSONObject(j).getString("thumbnail"));
						pictureList.add(newMap);
					}
					map.put("pictureList", pictureList);
					newList.add(map);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Message message = new Message();
		message.obj = newList;
		message.what = 8;
		handler.sendMessage(message);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the carousel count again; a thread is started only when none is running, so
		// repeated resumes do not start a second thread.
		flag = true;
		if (adsThread == null) {
			adsThread = new AdsThread();
			adsThread.start();
		}
	}

	/**
	 * Turns a topic_list reply into row maps, taking data.topicList and flattening each item's
	 * user object into userId, username and avatar. An empty array means there is no further page:
	 * page is lowered and code 5 ends the refresh. On a JSONException the topics parsed before the
	 * error are still returned.
	 */
	private List<Map<String, Object>> jsonPostList(String result) {
		List<Map<String, Object>> newList = new ArrayList<>();
		try {
			org.json.JSONObject jsonObject = new org.json.JSONObject(result).getJSONObject("data");
			org.json.JSONArray array = jsonObject.getJSONArray("topicList");
			
			if(array != null && array.length() != 0){
				for (int i = 0; i < array.length(); i++) {
					org.json.JSONObject item = array.getJSONObject(i);
					Map<String, Object> map = new HashMap<>();
					map.put("commentId", item.getString("commentId"));
					map.put("title", item.getString("title"));
					map.put("content", item.getString("content"));
					map.put("commentTime", item.getString("commentTime"));
					map.put("countAgree", item.getString("countAgree"));
					map.put("countDisagree", item.getString("countDisagree"));
					map.put("countReply", item.getString("countReply"));
					map.put("isHot", item.getBoolean("isHot"));
					map.put("isElite", item.getBoolean("isElite"));
					map.put("isHomeTop", item.getBoolean("isHomeTop"));
					map.put("objectId", item.getString("objectId"));
					map.put("objectType", item.getString("objectType"));
					
					org.json.JSONObject user = item.getJSONObject("user");
					map.put("userId", user.getString("userId"));
					map.put("username", user.getString("username"));
					map.put("avatar", user.getString("avatar"));
					
					List<Map<String, String>> pictureList = new ArrayList<Map<String, String>>();
					
					org.json.JSONArray newArray = item.getJSONArray("pictureList");
					for (int j = 0; j < newArray.length(); j++) {
						Map<String, String> newMap = new HashMap<>();
						newMap.put("path", newArray.getJSONObject(j).getString("path"));
						newMap.put("thumbnail", newArray.getJSONObject(j).getString("thumbnail"));
						pictureList.add(newMap);
					}
					map.put("pictureList", pictureList);
					newList.add(map);
				}
			}else {
				page --;
				handler.sendEmptyMessage(5);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return newList;
	}

	@SuppressWarnings("unchecked")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Replies can arrive after the fragment is detached; the handler then does nothing,
			// since getActivity() and the views are no longer usable.
			if (getActivity() == null) {
				return;
			}
			// Any message that reaches here closes the loading dialog, whether the request
			// succeeded or not.
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			switch (msg.what) {
			case OK:
				// Append path used for the first load and for pull-up: the parsed page is added to
				// the end of the current topics.
				topicList.addAll(jsonPostList((String) msg.obj));
				commentPostListAdapter.setList(topicList);
				commentPostListAdapter.notifyDataSetChanged();
				handler.sendEmptyMessage(5);
				break;

			case ADSOK:
				// Each banner reply adds one indicator view per banner, and only the first is
				// checked at this point.
				adlist = (List<Map<String, String>>) msg.obj;
				if (adlist == null || adlist.size() == 0) {
					viewPager.setVisibility(View.GONE);
					linearLayout.setVisibility(View.GONE);
					break;
				}
				viewPager.setVisibility(View.VISIBLE);
				linearLayout.setVisibility(View.VISIBLE);
				praiseAdsAdapter.setList(adlist);
				praiseAdsAdapter.notifyDataSetChanged();
				commentPostListAdapter.notifyDataSetChanged();
				for (int i = 0; i < adlist.size(); i++) {
					View view = View.inflate(getActivity(),
							R.layout.ads_indicator, null);
					if (i == 0) {
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.indicator_checkBox);
						currentCheckBox = checkBox;
						currentCheckBox.setChecked(true);
					}
					linearLayout.addView(view, i);
				}
				// Starting at item 100 leaves earlier items to swipe back to; banners are picked
				// by position modulo the count, so with 3 banners item 100 shows banner 1. The
				// resulting onPageSelected moves the checked indicator to match.
				viewPager.setCurrentItem(100, true);
				currentIndex = 100;
				break;

			case ERROR:
				break;

			case FAIL:
				break;

			case NEXT:
				// NEXT is sent by AdsThread every 3000 ms; with no banners loaded the pager is
				// left alone.
				if (adlist != null) {
					currentIndex++;
					viewPager.setCurrentItem(currentIndex);
				}
				break;
				
			case 5:
				updata = false;
				// 停止刷新
				if (listView.isRefreshing()) {
					listView.onRefreshComplete();
				}
				break;
				
			case 6:
				// Replace path for pull-down: the freshly parsed page 1 becomes the whole list.
				List<Map<String, Object>> list = jsonPostList((String) msg.obj);
				topicList.clear();
				topicList = list;
				commentPostListAdapter.setList(topicList);
				commentPostListAdapter.notifyDataSetChanged();
				handler.sendEmptyMessage(5);
				break;
			case 7:
				// 话题列表请求失败：回退上拉加载的页码，提示网络错误并停止刷新
				if (page > 1) {
					page--;
				}
				new ToastDialog(getActivity(), R.style.Translucent_NoTitle, "请检查网络设置").show();
				handler.sendEmptyMessage(5);
				break;
			case 8:
				// Cached topics from getListFromFile. If there are none, the network list is
				// fetched behind the loading dialog. Otherwise the list scrolls near its end and
				// page continues after the cached rows, for example 45 cached topics give 45/20+1
				// = 3.
				topicList = (List<Map<String, Object>>) msg.obj;
				commentPostListAdapter.setList(topicList);
				commentPostListAdapter.notifyDataSetChanged();
				if (topicList == null || topicList.size() == 0) {
					getList();
					loadingDialog.show();
				}else {
					listView.getRefreshableView().setSelection(topicList.size() - 10);
					page = topicList.size()/20 + 1;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 获取话题列表
	 */
	private void getList() {
		// Created here if still null, so the append path has a list to add to.
		if(topicList == null){
			topicList = new ArrayList<Map<String, Object>>();
		}
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// Asks for 20 topics per page in order 2, at the current page.
		list.add(new BasicNameValuePair("order", "2"));
		list.add(new BasicNameValuePair("pageSize", "20"));
		list.add(new BasicNameValuePair("pageNo", page+""));
		new ConnectionPostThread("https://www.reviews.example/api/comment/topic_list", list, false, new HttpComplete() {
			@Override
			public void clientOk(String result) {
				Message message = new Message();
				// updata was set by pull-down, so a reply to that request is sent as code 6
				// (replace) and any other reply as OK (append).
				if (updata) {
					message.what = 6;
				}else {
					message.what = OK;
				}
				message.obj = result;
				handler.sendMessage(message);
			}

			@Override
			public void clientError() {
				// Both error callbacks send code 7, which lowers page and shows a network toast.
				handler.sendEmptyMessage(7);
			}

			@Override
			public void clientFailed() {
				handler.sendEmptyMessage(7);
			}
		}).start();
	}

	/**
	 * Ticks every 100 ms and adds to delayTime, sending NEXT once the total reaches 3000, which is
	 * about 30 ticks. The loop ends once adsThread no longer refers to this thread, as after
	 * onDestroy. While flag is false it only sleeps, so the count freezes while the fragment is
	 * paused.
	 */
	class AdsThread extends Thread {
		@Override
		public void run() {
			while (adsThread == this) {
				if (flag) {
					try {
						Thread.sleep(100);
						delayTime += 100;
						if (delayTime >= 3000) {
							handler.sendEmptyMessage(NEXT);
							delayTime = 0;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the carousel counting while paused; the thread keeps running and onResume switches
		// counting back on.
		flag = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 结束广告轮播线程
		adsThread = null;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// List positions count the header rows, so topics start at position 2: position 2 opens
		// topicList entry 0, and the last topic is at topicList.size()+1.
		if (topicList != null && position > 1 && position <= topicList.size()+1) {
			Intent intent = new Intent(getActivity(), PostDetailActivity.class);
			intent.putExtra("commentId", (String) topicList.get(position - 2).get("commentId"));
			intent.putExtra("canEnter", true);
			intent.putExtra("companyId", (String) topicList.get(position - 2).get("objectId"));
			startActivity(intent);
		}
	}

	public void getAdsList() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		//广告
		list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		new ConnectionPostThread("https://www.reviews.example/api/common/banners", list, false, new HttpComplete() {
			@Override
			public void clientOk(String result) {
				List<Map<String, String>> newList = new ArrayList<>();

				org.json.JSONObject jsonObject;
				try {
					// Each banner keeps objectId, objectType, outerUrl, image and advImageUrl as
					// strings; if the reply cannot be parsed, no ADSOK is sent and the carousel
					// stays as it was.
					jsonObject = new org.json.JSONObject(result).getJSONObject("data");
					org.json.JSONArray array = jsonObject.getJSONArray("banners");
					for (int i = 0; i < array.length(); i++) {
						Map<String, String> map = new HashMap<>();
						org.json.JSONObject item = array.getJSONObject(i);

						map.put("objectId", item.getString("objectId"));
						map.put("objectType", item.getString("objectType"));
						map.put("outerUrl", item.getString("outerUrl"));
						map.put("image", item.getString("image"));
						map.put("advImageUrl", item.getString("advImageUrl"));

						newList.add(map);
					}

					Message message = new Message();
					message.what = ADSOK;
					message.obj = newList;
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
				handler.sendEmptyMessage(FAIL);
			}
		}).start();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			downY = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP:
			int upX = (int) event.getX();
			int upY = (int) event.getY();

			// A touch counts as a tap only if it moved less than 10 px on both axes between down
			// and up; longer moves are left to the pager as swipes.
			if (adlist != null && Math.abs(upX - downX) < 10 && Math.abs(upY - downY) < 10) {
				// The banner under the tap is the pager position modulo the banner count, the same
				// mapping used for the indicator.
				Map<String, String> map = adlist.get(viewPager.getCurrentItem()
						% adlist.size());

				if (map.containsKey("objectType")) {
					Intent intent = new Intent();
					// objectType 0 opens outerUrl with the VIEW action, or a fixed URL when the
					// key is missing. Type 1 opens a post, type 2 a company, and type 3 an
					// activity page with its URL. Any other type returns without launching.
					switch (Integer.parseInt(map.get("objectType"))) {
					case 0:
						intent.setAction("android.intent.action.VIEW");
						Uri url;
						if (map.containsKey("outerUrl")) {
							url = Uri.parse(map.get("outerUrl"));
						} else {
							url = Uri.parse("http://www.baidu.com");
						}
						intent.setData(url);
						break;
					case 1:// 帖子
						intent.putExtra("commentId", map.get("objectId"));
						intent.setClass(getActivity(), PostDetailActivity.class);
						intent.putExtra("goMain", false);
						break;
					case 2:// 公司
						intent.putExtra("companyId", map.get("objectId"));
						intent.setClass(getActivity(), CompanyActivity.class);
						intent.putExtra("goMain", false);
						break;
					case 3:// 活动
						if (map.containsKey("outerUrl")) {
							intent.putExtra("url", map.get("outerUrl"));
						} else {
							intent.putExtra("url",
									"https://www.reviews.example/fyb/guide");
						}
						intent.setClass(getActivity(),
								ActActivity.class);
						break;
					default:
						return false;
					}
					try {
						// Any exception from startActivity is swallowed, so a link that no
						// installed app can open just does nothing.
						startActivity(intent);
					} catch (Exception e) {
					}
				}
			}
			break;

		default:
			break;
		}

		// Returning false lets the ViewPager handle every touch too, so swiping still works after
		// a tap.
		return false;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Any page change, manual or automatic, restarts the 3000 ms countdown and moves the
		// checked state to the indicator at the position modulo the banner count.
		currentIndex = viewPager.getCurrentItem();
		delayTime = 0;
		currentCheckBox.setChecked(false);
		View view = linearLayout.getChildAt(currentIndex % adlist.size());
		if (view != null) {
			CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.indicator_checkBox);
			currentCheckBox = checkBox;
			currentCheckBox.setChecked(true);
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(getActivity(), SearchPostActivity.class);
		startActivity(intent);
	}
}
