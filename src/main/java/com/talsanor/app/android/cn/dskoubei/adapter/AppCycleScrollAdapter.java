/*
 * Supplies the pages of a CycleScrollView: getView inflates each page from the ads item layout and
 * gives it the launcher icon as its background. bindView refreshes an existing page the same way,
 * so every page looks the same whatever its map holds.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.view.CycleScrollAdapter;
import com.talsanor.app.android.cn.dskoubei.view.CycleScrollView;

import java.util.List;
import java.util.Map;

public class AppCycleScrollAdapter extends CycleScrollAdapter<Map<String, String>>{

	public AppCycleScrollAdapter(List<Map<String, String>> viewInfos,
			CycleScrollView<Map<String, String>> cycleScrollView, Context context) {
		super(viewInfos, cycleScrollView, context);
	}
	
	@Override
	protected void initView(List<Map<String, String>> viewInfos) {
		super.initView(viewInfos);
	}

	/**
	 * NewApi lint is suppressed because View.setBackground exists only from API 16.
	 */
	@SuppressLint("NewApi")
	@Override
	public void bindView(View view, Map<String, String> info) {
		ImageView image = (ImageView) view.findViewById(R.id.praise_ads_img);
		image.setBackground(mContext.getResources().getDrawable(R.drawable.ic_launcher));
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(Map<String, String> info) {
		View view = View.inflate(mContext, R.layout.praise_ads_viewpager_item, null);
		ImageView image = (ImageView) view.findViewById(R.id.praise_ads_img);
		image.setBackground(mContext.getResources().getDrawable(R.drawable.ic_launcher));
		return view;
	}

}
