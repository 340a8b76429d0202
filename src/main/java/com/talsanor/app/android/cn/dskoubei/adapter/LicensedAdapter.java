/*
 * Fills company rows from string maps, using the same item layout as the company praise list. Each
 * row shows a logo, a name, a "rank" percentage with enlarged digits, comment, agree and disagree
 * counts, and the "sequence" position number. The first three positions are colored red and the
 * rest gray. getView reuses or inflates a row, then the row's ViewTag looks up its views and binds
 * the map at that position. setList replaces the list without notifying the list view.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.PointDialog;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;

import java.util.List;
import java.util.Map;

public class LicensedAdapter extends BaseAdapter {
	Context context;
	List<Map<String, String>> list;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	HttpComplete httpComplete;
	PointDialog pointDialog;
	public LicensedAdapter(Context context,List<Map<String, String>> list,HttpComplete httpComplete){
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
		// The image loader singleton is initialised from this context with default settings. The
		// placeholder image covers loading, an empty URI and load failures.
		imageLoader=ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		this.httpComplete=httpComplete;
		pointDialog=new PointDialog(context, R.style.add_dialog);
	}

	public void setList(List<Map<String, String>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View tempView, ViewGroup viewGroup) {
		ViewTag vTag;
		// A new ViewTag is created and attached only when there is no recycled row to reuse.
		if (tempView==null) {
			vTag=new ViewTag();
			tempView=View.inflate(context, R.layout.fragment_me_praise_company_item, null);
			tempView.setTag(vTag);
		}else {
			vTag=(ViewTag) tempView.getTag();
		}
		// The views are looked up again on every bind, then filled from the map at this position.
		vTag.initView(tempView);
		vTag.setView(position);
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
		}
		public void setView(int position){
			// The map must hold "rank" and a numeric "sequence", or the calls below throw.
			map=list.get(position);
			String rankStr =  map.get("rank");
			// Everything from the first dot onward is dropped, then "%" is added: "62.0" becomes
			// "62%".
			if(rankStr.contains(".")){
				rankStr = rankStr.substring(0,rankStr.indexOf("."));
			}
			rankStr+="%";
			// Positions above three get light gray (#cccccc), which is darker than the company
			// praise adapter's gray. The first three get red; "3" is red and "10" is gray.
			if(Integer.parseInt(map.get("sequence"))>3){
				rank.setTextColor(Color.rgb(0xcc, 0xcc, 0xcc));
			}else{
				rank.setTextColor(Color.rgb(0xfd, 0x68, 0x62));
			}
			SpannableString ss = new SpannableString(rankStr);
			// Only the digits before "%" are drawn at 1.5 times normal size.
			ss.setSpan(new RelativeSizeSpan(1.5f),0,rankStr.indexOf("%"),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			opinion.setText(ss);
			imageLoader.displayImage(map.get("logoSmall"),icon,options,null);
			name.setText(map.get("name"));
			comment.setText("评论"+map.get("countComment"));
			praise.setText("赞"+map.get("countAgree"));
			step.setText("踩"+map.get("countDisagree"));
			rank.setText(map.get("sequence"));
		}
	}

}
