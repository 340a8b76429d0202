/*
 * Fills the rows of a list view from a list of string maps, one map per company. Each row shows a
 * logo, a name, a percentage taken from "rank", comment, agree and disagree counts, a position
 * number from "sequence" and the last operation time. getView inflates a row or reuses a recycled
 * one. It then has the row's ViewTag look up the child views and copy values from the map at that
 * position. setList only swaps the list reference, so the list view does not redraw until its
 * caller notifies it.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;

import java.util.List;
import java.util.Map;

public class HePraiseCompanyAdapter extends BaseAdapter{
	Context context;
	/**
	 * Each map must hold "rank" and a numeric "sequence": setView calls contains on the first and
	 * Integer.parseInt on the second, so a missing key throws.
	 */
	List<Map<String, String>> list;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	HttpComplete httpComplete;
	public HePraiseCompanyAdapter(Context context,List<Map<String, String>> list,HttpComplete httpComplete){
		this.list=list;
		this.context=context;
		// -----------------图片下载组件---------------------------------------------
		options=new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.company_default)
		.showImageForEmptyUri(R.drawable.company_default)
		.showImageOnFail(R.drawable.company_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		// The shared singleton is initialised with this context's default configuration. The
		// options above show the company placeholder while loading, for an empty URI and on
		// failure.
		imageLoader=ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		this.httpComplete=httpComplete;
	}

	public void setList(List<Map<String, String>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of throwing.
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View tempView, ViewGroup viewGroup) {
		ViewTag vTag;
		// A row is inflated and tagged with a new ViewTag only when the list view has no recycled
		// row to pass in.
		if (tempView==null) {
			vTag=new ViewTag();
			tempView=View.inflate(context, R.layout.fragment_me_praise_company_item, null);
			tempView.setTag(vTag);
		}else {
			vTag=(ViewTag) tempView.getTag();
		}
		// initView runs on every bind, not only after inflation, so the child lookups are repeated
		// each time a row is reused.
		vTag.initView(tempView);
		vTag.setView(i);
		return tempView;
	}
	class ViewTag{
		ImageView icon;
		TextView rank;
		TextView name;
		TextView comment;
		TextView praise;
		TextView step;
		TextView opinion;
		TextView opTime;
        LinearLayout praiseOp;
		LinearLayout companyDivider;
		Map<String, String> map;
		public ViewTag(){
		}
		public void initView(View view){
			icon=(ImageView) view.findViewById(R.id.me_praise_company_icon);
			rank=(TextView) view.findViewById(R.id.me_praise_company_rank);
			name=(TextView) view.findViewById(R.id.me_praise_company_name);
			comment=(TextView) view.findViewById(R.id.me_praise_company_comment);
			praise=(TextView) view.findViewById(R.id.me_praise_company_praise);
			step=(TextView) view.findViewById(R.id.me_praise_company_step);
			opinion=(TextView) view.findViewById(R.id.me_praise_company_opinion);
			opTime=(TextView)view.findViewById(R.id.op_time);
            praiseOp = (LinearLayout)view.findViewById(R.id.me_praise_company_op);
			companyDivider = (LinearLayout)view.findViewById(R.id.company_divider);
		}
		public void setView(int i){
			map=list.get(i);

			String rankStr =  map.get("rank");
			// The decimal part is cut off before the percent sign is added: "87.5" becomes "87",
			// then "87%".
			if(rankStr.contains(".")){
				rankStr = rankStr.substring(0,rankStr.indexOf("."));
			}
			rankStr +="%";
			SpannableString rankSs = new SpannableString(rankStr);
			// The span runs from 0 up to the "%" index, so only the digits are drawn 1.5 times
			// larger and the percent sign stays normal size.
			rankSs.setSpan(new RelativeSizeSpan(1.5f),0,rankStr.indexOf("%"), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			opinion.setText(rankSs);
			imageLoader.displayImage(map.get("logoSmall"),icon,options,null);
			name.setText(map.get("name"));
			comment.setText("评论"+map.get("countComment"));
			praise.setText("赞"+map.get("countAgree"));
			step.setText("踩"+map.get("countDisagree"));
			// Both visibilities are set on every bind because a recycled row keeps whatever state
			// the last bind left.
			praiseOp.setVisibility(View.VISIBLE);
			companyDivider.setVisibility(View.GONE);

			// The top three positions get red digits and the rest light gray; "2" is red, "4" is
			// gray.
			if(Integer.parseInt(map.get("sequence"))>3){
				rank.setTextColor(Color.rgb(0xea, 0xea, 0xea));
			}else{
				rank.setTextColor(Color.rgb(0xfd, 0x68, 0x62));
			}
			rank.setText(map.get("sequence"));
			opTime.setText(map.get("lastOpTime"));
			Log.i("HePraiseCompany", map.get("lastOpTime"));
		}
	}

}
