/*
 * Shows comments as list rows with author, text, time and reply, praise and step counts, using a
 * ViewTag holder per row. Tapping the author area opens HeDetailActivity with the row's userId.
 * Tapping praise or step posts the comment id, user token and type on a ConnectionPostThread. The
 * reply goes to that holder's handler, which closes the shared loading dialog, shows the message
 * as a toast and, on status 1, adds one to the shown count.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.HeDetailActivity;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends BaseAdapter {
	
	Context context;
	List<Map<String, String>> list;
	DisplayImageOptions options;
	ImageLoader imageLoader;
	LoadingDialog loadingDialog;
	
	public void setList(List<Map<String, String>> list) {
		this.list = list;
	}

	/**
	 * Builds the avatar display options and initialises the ImageLoader singleton with a default
	 * configuration. It also creates the single loading dialog that every row shares.
	 */
	public CommentListAdapter(Context context, 
			List<Map<String, String>> list) {
		this.context = context;
		this.list = list;
		options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.avatar_default)
        .showImageForEmptyUri(R.drawable.avatar_default)
        .showImageOnFail(R.drawable.avatar_default)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		loadingDialog = new LoadingDialog(context,R.style.Translucent_NoTitle,true);
	}
	
	@Override
	public int getCount() {
		return this.list == null ? 0 : this.list.size();
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		Map<String, String> map = list.get(pos);
		ViewTag viewTag;
		// New rows are inflated once and cache their child views in a ViewTag set as the tag;
		// recycled rows fetch that tag, so findViewById isn't repeated.
		if(view == null){
			viewTag = new ViewTag();
			view = View.inflate(context, R.layout.comment_listview_item, null);
			viewTag.initView(view);
			view.setTag(viewTag);
		}else{
			viewTag = (ViewTag) view.getTag();
		}
		// Rebinding on every call keeps recycled rows showing the current map, its ids and fresh
		// listeners.
		viewTag.setView(map);
		return view;
	}
	
	class ViewTag{
		TextView time,text,comment,praise,step,name;
		CircleImageView avatar;
		LinearLayout heDetail;
		private void initView(View view){
			time = (TextView) view.findViewById(R.id.comment_listview_time);
			text = (TextView) view.findViewById(R.id.comment_listview_context);
			comment = (TextView) view.findViewById(R.id.comment_listview_comment);
			praise = (TextView) view.findViewById(R.id.comment_listview_praise);
			step = (TextView) view.findViewById(R.id.comment_listview_step);
			name = (TextView) view.findViewById(R.id.comment_listview_username);
			avatar = (CircleImageView) view.findViewById(R.id.comment_listview_avatar);
			heDetail = (LinearLayout) view.findViewById(R.id.comment_listview_user);
		}
		private void setView(Map<String, String> map){
			time.setText(map.get("commentTime"));
			text.setText(map.get("content"));
			comment.setText(map.get("countReply"));
			praise.setText(map.get("countAgree"));
			step.setText(map.get("countDisagree"));
			
			// Captured as final, so the listeners set in this bind act on this row's comment; a
			// later rebind replaces them with listeners for the new comment.
			final String commentId = map.get("commentId");
			praise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewTag.this.startOpration(0, commentId);
				}
			});
			step.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewTag.this.startOpration(1, commentId);
				}
			});
			// Captured the same way, so the detail screen opens for the user of the row as last
			// bound.
			final String userId = map.get("userId");
			heDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, HeDetailActivity.class);
					intent.putExtra("userId", userId);
					context.startActivity(intent);
				}
			});
			name.setText(map.get("username"));
			imageLoader.displayImage(map.get("avatar"), avatar, options, null);
		}
		/**
		 * Each holder has its own handler, so a reply changes the counts in the row that sent it.
		 * arg1 carries the server status and arg2 the type. Only arg1 of 1 bumps a count: arg2 of
		 * 0 picks praise, anything else picks step.
		 */
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(loadingDialog.isShowing()) loadingDialog.dismiss();
	 			new ToastDialog(context, R.style.Translucent_NoTitle, (String)msg.obj).show();
				if(msg.arg1 == 1) {
					if(msg.arg2 == 0){
						// The count is read back from the shown text, so that text must be a plain
						// integer; e.g. praise showing 12 becomes 13.
						int num = Integer.parseInt(praise.getText().toString());
						num++;
						praise.setText("" + num);
					}else{
						int num = Integer.parseInt(step.getText().toString());
						num++;
						step.setText("" + num);
					}
				}
			}
		};
		
		// type 0 = praise, 1 = step
		private void startOpration(final int type,String commentId){
			// comment is set by initView, so a request goes out only from a holder whose views
			// were bound.
			if(comment != null){
				if(!loadingDialog.isShowing()) loadingDialog.show();
				List<NameValuePair> post = new ArrayList<NameValuePair>();
				post.add(new BasicNameValuePair("commentId", commentId));
				post.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
				// The type is sent as the text "0" or "1".
				post.add(new BasicNameValuePair("type", "" + type));
				new ConnectionPostThread("https://www.reviewapp.example/api/comment/op", post, false, new HttpComplete() {
					@Override
					public void clientOk(String string) {
						try {
							JSONObject json = new JSONObject(string);
							Message msg = new Message();
							// The handler never reads what; its choice rests on arg1 and arg2.
							msg.what = 7;
							msg.obj = json.getString("message");
							msg.arg1 = json.getInt("status");
							msg.arg2 = type;
							handler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply that isn't the expected JSON is reported like a network
							// failure. obtainMessage leaves arg1 at 0, so no count changes.
							handler.sendMessage(handler.obtainMessage(7, "请检查网络设置"));
						}
					}
					
					@Override
					public void clientFailed() {
						// Same path with arg1 at 0: the dialog closes, the toast shows, and the
						// counts stay.
						handler.sendMessage(handler.obtainMessage(7, "请检查网络设置"));
					}
					
					@Override
					public void clientError() {
						handler.sendMessage(handler.obtainMessage(7, "请检查网络设置"));
					}
				}).start();
			}
		}
	}
}
