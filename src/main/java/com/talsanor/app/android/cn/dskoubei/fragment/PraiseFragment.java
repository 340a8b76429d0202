/*
 * Builds the praise tab screen: a category tab strip bound to a ViewPager whose pages come from
 * PraiseAdapter, plus a search icon that opens SearchActivity. initView finds the views and builds
 * the adapter and prefs, and setView then binds the pager, strip and adapter. onClick also has a
 * praise_avatar case that opens LoginActivity or MeDetailActivity depending on whether a token is
 * saved, but only the search icon gets this listener here.
 */
package com.talsanor.app.android.cn.dskoubei.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.LoginActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MeDetailActivity;
import com.talsanor.app.android.cn.dskoubei.activity.SearchActivity;
import com.talsanor.app.android.cn.dskoubei.adapter.PraiseAdapter;
import com.talsanor.app.android.cn.dskoubei.view.CategoryTabStrip;

public class PraiseFragment extends Fragment implements View.OnClickListener{
	private CategoryTabStrip tabs;
	private ViewPager pager;
	private PraiseAdapter adapter;
	private ImageView search;
	private TextView textView;
	private SharedPreferences sp;
	
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_praise, null);
		// initView has to run first, because setView uses the adapter, pager and tabs that it
		// creates.
		initView(view);
		setView();
		return view;
	}

	private void setView(){
		search.setOnClickListener(this);
		pager.setAdapter(adapter);
		// The strip is given both the pager and the adapter, after the adapter is set on the
		// pager.
		tabs.setViewPager(pager, adapter);
		adapter.show(0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void initView(View view){
		tabs = (CategoryTabStrip) view.findViewById(R.id.category_strip);
		pager = (ViewPager) view.findViewById(R.id.view_pager);
		search = (ImageView) view.findViewById(R.id.praise_search);
		textView = (TextView) view.findViewById(R.id.praise_praise);
		// Thickens the title text through its Paint instead of through a bold typeface.
		textView.getPaint().setFakeBoldText(true);
		// Uses the child fragment manager because the pager's pages are nested inside this
		// fragment.
		adapter = new PraiseAdapter(getChildFragmentManager(), getActivity(), pager);
		sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.praise_avatar:
			// A missing or empty token counts as signed out and routes to LoginActivity.
			if(sp.getString("token", "").equals("")){
				intent.setClass(getActivity(), LoginActivity.class);
			}else {
				intent.putExtra("isLogin", true);
				intent.setClass(getActivity(), MeDetailActivity.class);
			}
			break;
		case  R.id.praise_search:
			intent.setClass(getActivity(), SearchActivity.class);
			break;
		}
		startActivity(intent);
	}
	
}
