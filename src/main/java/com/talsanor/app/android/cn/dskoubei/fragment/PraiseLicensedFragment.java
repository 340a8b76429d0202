/*
 * Shows a pull-to-refresh list of companies, twenty per page, under a header holding an
 * auto-advancing banner pager with one checkbox indicator per banner. onCreateView wires the views
 * and starts two background POSTs through ConnectionPostThread: getList for the company page and
 * getAdsList for the banners. Their callbacks parse the JSON into string maps and post them to
 * handler, which updates the adapters and dialogs on the thread that built the fragment. page,
 * updata and list are shared between the pull gestures, the network callbacks and handler. Banner
 * auto-advance runs on adsHandler, which onResume, onPause and setFlag start and stop.
 */
package com.talsanor.app.android.cn.dskoubei.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.RelativeLayout;

import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.ActActivity;
import com.talsanor.app.android.cn.dskoubei.activity.CompanyActivity;
import com.talsanor.app.android.cn.dskoubei.activity.PostDetailActivity;
import com.talsanor.app.android.cn.dskoubei.adapter.LicensedAdapter;
import com.talsanor.app.android.cn.dskoubei.adapter.PraiseAdsAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshBase;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ValidFragment", "InflateParams" })
public class PraiseLicensedFragment extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener,View.OnTouchListener,ViewPager.OnPageChangeListener,AbsListView.OnScrollListener{
	// Indicator that is checked now; onPageSelected unchecks it before checking the next one.
	CheckBox currentCheckBox;
	// Pager position of the banner, not an index into adlist: it is set to 100 when banners arrive
	// and raised by NEXT, and position modulo adlist.size() gives the banner, e.g. 101 with 3
	// banners is banner 2.
	private int currentIndex = 0;
	SharedPreferences sp;
	LicensedAdapter licensedAdapter;
	List<Map<String, String>> list;
	PullToRefreshListView listView;
	View head;
	RelativeLayout relativeLayout;//头部
	ViewPager ads;
	LinearLayout linearLayout;
	// Position of this fragment in the outer pager; getList also sends it as 2 - type, so type 0
	// sends "2" and type 1 sends "1".
	int type;
	PraiseAdsAdapter praiseAdsAdapter;
	List<Map<String, String>> adlist;
	// handler also takes the literal codes 5 (no more data toast) and 6 (replace the whole list
	// after a pull-down).
	final int OK = 0,ADSOK = 1,ERROR = 2,FAIL = 3,NEXT = 4;
	LoadingDialog loadingDialog;
	// Set by pull-down and cleared by the next successful list response, which then sends 6
	// (replace) instead of OK (append).
	boolean updata = false;
	// One-based page number; pull-up raises it before loading, and an empty or failed page lowers
	// it again.
	int page = 1;
	boolean canNext = false;
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// A reply can arrive after the view is gone or the fragment is detached, so it is
			// dropped then.
			if(listView==null || getActivity() == null){
				return;
			}
			// Any reply ends the pull-to-refresh spinner, whichever request it belongs to.
			if(listView.isRefreshing()){
				listView.onRefreshComplete();
			}
			switch (msg.what) {
			case ADSOK:
				adlist = (List<Map<String, String>>) msg.obj;
				if(adlist == null || adlist.size()==0){
					ads.setVisibility(View.GONE);
					linearLayout.setVisibility(View.GONE);
					canNext = false;
				}else{
					ads.setVisibility(View.VISIBLE);
					linearLayout.setVisibility(View.VISIBLE);
					canNext = true;
				}
				praiseAdsAdapter.setList(adlist);
				praiseAdsAdapter.notifyDataSetChanged();
				licensedAdapter.notifyDataSetChanged();
				// Indicators are rebuilt from scratch, one per banner, with the first one checked.
				linearLayout.removeAllViews();
				for(int i=0;i<adlist.size();i++){
					View view = View.inflate(getActivity(), R.layout.ads_indicator, null);
					if(i==0){
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.indicator_checkBox);
						currentCheckBox = checkBox;
						currentCheckBox.setChecked(true);
					}
					linearLayout.addView(view,i);
				}
				// Starting at 100 rather than 0 leaves room to swipe backwards; the banner shown
				// is found by modulo.
				ads.setCurrentItem(100,false);
				currentIndex = 100;
				break;
			case OK:
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				// Appends the new page; the list may be empty when the server had no more rows.
				list.addAll((List<Map<String,String>>)msg.obj);
				licensedAdapter.setList(list);
				licensedAdapter.notifyDataSetChanged();
				break;
			case ERROR:
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				break;
			case FAIL:
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				new ToastDialog(getActivity(), R.style.Translucent_NoTitle, (String)msg.obj).show();
				break;
			case 5:
				new ToastDialog(getActivity(), R.style.Translucent_NoTitle, "没有更多数据，请稍后重试...").show();
				break;
			case 6:
				// Refresh result replaces the list instead of appending to it.
				list = (List<Map<String, String>>) msg.obj;
				licensedAdapter.setList(list);
				licensedAdapter.notifyDataSetChanged();
				break;
			case NEXT:
				// Advances only once banners have loaded; the animated page change then calls
				// onPageSelected.
				if(adlist!=null){
					currentIndex++;
					ads.setCurrentItem(currentIndex);
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * 获取广告列表
	 */
	public void getAdsList(){
		// Posts the user token, reads data.banners and maps each entry to five string keys; a
		// missing key throws, which stops the loop and sends no message.
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		valuePairs.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		new ConnectionPostThread("https://www.praise-board.example/api/common/banners", valuePairs, false, new HttpComplete() {
			@Override
			public void clientOk(String returnStr) {
				Log.i("praise", returnStr);
				Message msg = new Message();
				List<Map<String, String>> list = new ArrayList<Map<String,String>>();
				Map<String, String> map;
				try {
					JSONObject jsonObject = new JSONObject(returnStr);
					jsonObject = jsonObject.getJSONObject("data");
					JSONArray jsonArray = jsonObject.getJSONArray("banners");
					JSONObject object;
					for(int i=0;i<jsonArray.length();i++){
						map = new HashMap<String, String>();
						object = jsonArray.getJSONObject(i);
						map.put("objectId", object.getString("objectId"));
						map.put("objectType", object.getString("objectType"));
						map.put("outerUrl", object.getString("outerUrl"));
						map.put("image", object.getString("image"));
						map.put("advImageUrl", object.getString("advImageUrl"));
						list.add(map);
					}
					msg.what = ADSOK;
					msg.obj = list;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};

			@Override
			public void clientError() {
				// ERROR only closes the loading dialog.
				handler.sendEmptyMessage(ERROR);
				
			}

			@Override
			public void clientFailed() {
				// Sent without text, unlike the list request's FAIL.
				handler.sendEmptyMessage(FAIL);
				
			}
		}).start();
	}
	/**
	 * 构造函数
	 * @param type
	 * @param viewPager
	 */
	public PraiseLicensedFragment(int type,ViewPager viewPager) {
		super();
		// type and the outer pager decide whether the first load shows the loading dialog.
		this.type = type;
		this.viewPager = viewPager;
	}
	ViewPager viewPager;
	// With this constructor viewPager stays null and type is 0, so onCreateView shows no loading
	// dialog.
	public PraiseLicensedFragment() {
		super();
	}

	// Turns one companyList array into maps of ten string fields each; a bad entry is skipped and
	// the rest are kept.
	private List<Map<String, String>> jsonCompany(JSONArray jsonArray){
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		JSONObject jsonObject = null;
		Map<String, String> map = null;
		// An empty array means the requested page is past the end: page is stepped back so the
		// next pull-up asks for it again, and message 5 is sent before the empty result.
		if(jsonArray.length()==0){
			//最后一页没有数据，page--
			page--;
			handler.sendEmptyMessage(5);
		}
		for(int i=0;i<jsonArray.length();i++){
			try {
				jsonObject =jsonArray.getJSONObject(i);
				map = new HashMap<String, String>();
				map.put("companyId", jsonObject.getString("companyId"));
				map.put("logo", jsonObject.getString("logo"));
				map.put("logoSmall", jsonObject.getString("logoSmall"));
				map.put("name", jsonObject.getString("name"));
				map.put("rank", jsonObject.getString("rank"));
				map.put("countAgree", jsonObject.getString("countAgree"));
				map.put("countDisagree", jsonObject.getString("countDisagree"));
				map.put("countProtect", jsonObject.getString("countProtect"));
				map.put("countComment", jsonObject.getString("countComment"));
				map.put("sequence", jsonObject.getString("sequence"));
				list.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	private void getList(){
		if(list==null){
			list = new ArrayList<Map<String,String>>();
		}
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		// Page 3, for example, is sent as pageNo "3" with pageSize "20".
		valuePairs.add(new BasicNameValuePair("pageNo", "" + page));		
		valuePairs.add(new BasicNameValuePair("pageSize", "20"));		
		valuePairs.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
		valuePairs.add(new BasicNameValuePair("type", "" + (2 - type)));
		new ConnectionPostThread("https://www.praise-board.example/api/company/company_list", valuePairs,true, new HttpComplete() {
			@Override
			public void clientOk(String returnStr) {

				try {
					JSONObject jsonObject = new JSONObject(returnStr);
					JSONObject data = jsonObject.getJSONObject("data");
					Message msg = new Message();
					// updata is read and cleared on the network thread, and it decides between
					// message 6 and OK.
					if(updata){
						updata = false;
						msg.what = 6;
					}else{
						msg.what = OK;
					}
					// jsonCompany may itself send message 5 before this message is sent.
					msg.obj = jsonCompany(data.getJSONArray("companyList"));
					handler.sendMessage(msg);
				} catch (JSONException e) {
					Log.i("praise", "解析异常");
					e.printStackTrace();
				}

			}
			@Override
			public void clientError() {
				// Undoes the page++ from pull-up so the same page is asked for again; a failed
				// first page stays at 1.
				if(page > 1){
					page--;
				}
				handler.sendMessage(handler.obtainMessage(FAIL, "请检查网络设置"));
			}

			@Override
			public void clientFailed() {
				if(page > 1){
					page--;
				}
				handler.sendMessage(handler.obtainMessage(FAIL, "请检查网络设置"));
			}
		}).start();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_praise_licensed, null);
		head = inflater.inflate(R.layout.fragment_ads_viewpager, null);
		relativeLayout = (RelativeLayout) head.findViewById(R.id.praise_head);
		ads = (ViewPager) head.findViewById(R.id.praise_viewpager);
		linearLayout = (LinearLayout) head.findViewById(R.id.praise_ads_indicator);
		praiseAdsAdapter = new PraiseAdsAdapter(getActivity(), adlist, ads);
		ads.setAdapter(praiseAdsAdapter);
		ads.setOnPageChangeListener(this);
		ads.setOnTouchListener(this);
		// Preferences file read here is not used further in this class.
		sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.praise_licensed_listview);
		loadingDialog = new LoadingDialog(getActivity(), R.style.Translucent_NoTitle, true);
		// list is null only on the first view creation; when the view is built again the kept rows
		// are shown without reloading.
		if(list==null){
			if(viewPager!=null){
				// The loading dialog shows only if this fragment's tab is the outer pager's
				// current page.
				if(viewPager.getCurrentItem()==type){
					if(getActivity().getWindowManager()!=null){
						loadingDialog.show();
					}
				}
			}
			getList();
		}
		// The adapter gets httpComplete, so a server status of 0 from row actions shows that
		// server message.
		licensedAdapter = new LicensedAdapter(getActivity(), list, httpComplete);
		// The banner header sits above the data rows, so onItemClick treats positions below 2 as
		// non-data rows.
		listView.getRefreshableView().addHeaderView(head);
		listView.getRefreshableView().setAdapter(licensedAdapter);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up loads the next page and appends it.
				page++;
				getList();
			}
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts at page 1 and marks the result as a replacement.
				updata = true;
				canNext = false;
				page = 1;
				getList();
			}
		});
		listView.setOnScrollListener(this);//滚动监听
		// Banners are fetched again on every view creation.
		getAdsList();
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		flag = true;//恢复自动切换开关
		startAuto();//重新启用自动切换
	}
	// Outside switch for auto-advance; turning it on while it is already on does nothing, and
	// turning it off stops the timer.
	public void setFlag(boolean flag){
		if(flag){
			if(this.flag){
				return;
			}else{
				startAuto();
			}
		}else{
			stopAuto();
		}
		this.flag = flag;
	}
	private void startAuto(){
		// The null check stops a second timer chain from starting; each tick sends NEXT and
		// schedules the next tick 3000 ms later.
		if(adsHandler==null){
			adsHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					handler.sendEmptyMessage(NEXT);
					adsHandler.sendEmptyMessageDelayed(1, 3000);
				}
			};
			adsHandler.sendEmptyMessageDelayed(1, 3000);
		}
	}
	private void stopAuto(){
		if(adsHandler!=null){
			// Removing the pending what=1 message breaks the chain, and clearing the field lets
			// startAuto build a new handler.
			adsHandler.removeMessages(1);
		}
		adsHandler = null;
	}
	@Override
	public void onPause() {
		super.onPause();
		stopAuto();
		flag = false;
	}
	Handler adsHandler;
	boolean flag = false;
	// Row-action callback: only a reply with status 0 does anything, and it is shown as a FAIL
	// toast with the server's message.
	HttpComplete httpComplete = new HttpComplete() {

		
		@Override
		public void clientOk(String returnStr) {
			try {
				JSONObject object = new JSONObject(returnStr);
				if(object.getInt("status")==0){
					Message message = new Message();
					message.what = FAIL;
					message.obj = object.getString( "message");
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		@Override
		public void clientError() {
			
		}
		
		@Override
		public void clientFailed() {
			
		}
	};

	@Override
	public void onClick(View v) {
		
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		//启动公司显示界面
		if(list==null  || position<2 || position> list.size()+1){
			return;
		}
		Intent intent = new Intent(getActivity(), CompanyActivity.class);
		intent.putExtra("companyId", list.get(position-2).get("companyId"));
		startActivity(intent);
		
	}

	//点击广告图片时触发
	
	int downX;
	int downY;
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			downY = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP:
			int upX = (int) event.getX();
			int upY = (int) event.getY();
			//发生单击事件
			if(adlist != null && Math.abs(upX-downX)<10 && Math.abs(upY-downY)<10){
				// Pager position modulo the banner count picks the banner, e.g. position 102 with
				// 4 banners is banner 2.
				Map<String, String> map = adlist.get(ads.getCurrentItem()%adlist.size());
				Log.i("praise", map.toString());
				if(!map.containsKey("objectType")){
					break;
				}
				Intent intent = new Intent();
				// objectType 0 opens a link, 1 a post, 2 a company and 3 an activity page; any
				// other value returns without starting anything.
				switch (Integer.parseInt(map.get("objectType"))) {
				case 0:
					//打开链接
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri;
					if(map.containsKey("outerUrl")){
						uri = Uri.parse(map.get("outerUrl"));
					}else{
						uri = Uri.parse("http://www.swu.edu.cn");
					}
					intent.setData(uri);
					break;
				case 1:
					//启动评论详情
					intent.putExtra("commentId", map.get("objectId"));
					intent.setClass(getActivity(), PostDetailActivity.class);
					intent.putExtra("goMain", false);
					break;
				case 2:
					//启动公司详情
					intent.putExtra("companyId", map.get("objectId"));
					intent.setClass(getActivity(), CompanyActivity.class);
					intent.putExtra("goMain", false);
					break;
				case 3:
					//启动活动页面
					if(map.containsKey("outerUrl")){
						intent.putExtra("url", map.get("outerUrl"));
					}else{
						intent.putExtra("url", "https://www.praise-board.example/fyb/guide");
					}
					intent.setClass(getActivity(), ActActivity.class);
					break;
				default:
					return false;
					
				}
				// Exceptions from startActivity, such as no app for a link, are swallowed so the
				// tap does nothing.
				try {
					startActivity(intent);
				} catch (Exception e) {
				}
				
			}
			break;
		default:
			break;
		}
		return false;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@SuppressLint("WrongViewCast")
	@Override
	public void onPageSelected(int position) {
		//获取当前选中的是哪个indicator
		currentIndex = ads.getCurrentItem();
		//将之前的indicator设置为未选中状态
		currentCheckBox.setChecked(false);
		View view = linearLayout.getChildAt(currentIndex%adlist.size());
		if(view!=null){
			currentCheckBox = (CheckBox) view.findViewById(R.id.indicator_checkBox);
			//将该indicator设置为选中状态
			currentCheckBox.setChecked(true);
		}
	}
}
