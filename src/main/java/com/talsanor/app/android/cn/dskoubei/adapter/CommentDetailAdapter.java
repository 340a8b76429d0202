/*
 * Binds a list of comment maps to rows showing avatar, author name, time and text, with the reply
 * area always hidden. Avatars load through the ImageLoader passed to setImageLoader. That call
 * also builds the display options, which use the default avatar for stub, empty and failed images.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.view.CircleImageView;

import java.util.List;
import java.util.Map;

public class CommentDetailAdapter extends BaseAdapter {
	
	Context context;
	List<Map<String, String>> list;
	Map<String, String> map;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	/**
	 * Must be called before the first getView, since getView uses both imageLoader and options
	 * without checking them.
	 */
	public void setImageLoader(ImageLoader imageLoader){
		this.imageLoader = imageLoader;
		options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.avatar_default)
        .showImageForEmptyUri(R.drawable.avatar_default)
        .showImageOnFail(R.drawable.avatar_default)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();
	}
	
	/**
	 * Only swaps the reference; rows show the new data on the adapter's next refresh.
	 */
	public void setList(List<Map<String, String>> list) {
		this.list = list;
	}

	public CommentDetailAdapter(Context context, 
			List<Map<String, String>> list) {
		this.list = list;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be built before data arrives.
		return this.list == null ? 0 : this.list.size();
	}

	@Override
	public Object getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		// Overwrites the shared map field on every row drawn, so it holds only the latest row's
		// data.
		map = list.get(pos);
		// A recycled row is reused, but its child views are looked up again on each call.
		if(view == null){
			view = View.inflate(context, R.layout.comment_comment_listview_item, null);
		}
		CircleImageView user = (CircleImageView) view.findViewById(R.id.comment_comment_listview_useravatar);
		TextView userName = (TextView) view.findViewById(R.id.comment_comment_listview_username);
		TextView time = (TextView) view.findViewById(R.id.comment_comment_listview_time);
		TextView content = (TextView) view.findViewById(R.id.comment_comment_listview_context);
		LinearLayout reply = (LinearLayout) view.findViewById(R.id.comment_comment_listview_reply);
		// A missing avatar key gives null, which the options turn into the default avatar.
		imageLoader.displayImage(map.get("ownerAvatar"), user, options, null);
		userName.setText(map.get("ownerName"));
		time.setText(map.get("commentTime"));
		content.setText(map.get("content"));
		
		reply.setVisibility(View.GONE);
		return view;
	}
	
	
}
