/*
 * Backs a list with a header row, comment rows and a trailing "see more" row. getCount returns the
 * comment count plus two. getView binds position 0 as the header, whose comment text calls
 * SaveComment; positions 1 through the list size are bound from commentList through a recycled
 * CommentTag; any later position opens CommentListActivity for managerId. Agree and disagree taps
 * post to the comment-operation endpoint while a shared loading dialog shows, and the reply
 * returns through the tag's Handler.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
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
import com.talsanor.app.android.cn.dskoubei.activity.CommentListActivity;
import com.talsanor.app.android.cn.dskoubei.activity.HeDetailActivity;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecutiveAdapter extends BaseAdapter {

	Context context;
	List<Map<String, String>> commentList;
	String managerId;
	DisplayImageOptions options;
	ImageLoader imageLoader;
	/**
	 * The comment being bound. getView sets it just before CommentTag.setView reads it.
	 */
	Map<String, String> mapComment;
   
	public void setCommentList(List<Map<String, String>> commentList){
		this.commentList = commentList;
	}
  
	/**
	 * Must be set before the header's comment text is tapped.
	 */
	CompanyAdapter.SaveComment saveComment;
	public void setSaveComment(CompanyAdapter.SaveComment saveComment){
		this.saveComment = saveComment;
	}
	
	LoadingDialog loadingDialog;
	
	public ExecutiveAdapter(Context context, List<Map<String, String>> commentList ,String managerId) {
		this.context = context;
		this.commentList = commentList;
		this.managerId = managerId;
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.company_default)
		.showImageForEmptyUri(R.drawable.company_default)
		.showImageOnFail(R.drawable.company_default).cacheInMemory(true)
		.cacheOnDisc(true).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// A single dialog shared by every row, shown by startOpration and dismissed by the
		// handler.
		loadingDialog = new LoadingDialog(context, R.style.Translucent_NoTitle,true);
	}
	
	@Override
	public int getCount() {
		// Two rows are added for the header and the "see more" row, so 4 comments give 6 rows, and
		// a null list gives just those two.
		if(commentList == null){
			return 2;
		}else{
			if(commentList.size() < 10){
				return commentList.size() + 2 ;
			}else{
				return commentList.size() + 2 ;
			}
		}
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position == 0){
			convertView = View.inflate(context, R.layout.activity_executive_comment_listview_item_head, null);
			TextView comment = (TextView) convertView.findViewById(R.id.head_comment);
			comment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					saveComment.saveComment();
				}
			});
		}else if(commentList !=null && position <=commentList.size() ){
			// Header at position 0 shifts the index by one: position 1 binds comment 0.
			mapComment = commentList.get(position - 1);
			CommentTag tag = null ;
			if(convertView == null){
				convertView = View.inflate(context, R.layout.comment_listview_item, null);
				tag = new CommentTag();
				tag.initView(convertView);
				convertView.setTag(tag);
			}else{
				// A recycled header or "see more" row holds no CommentTag, so tag stays null and
				// the row is inflated anew below.
				if(convertView.getTag() instanceof CommentTag){
					tag = (CommentTag)convertView.getTag();
				}
			}
			if(tag == null){
				convertView = View.inflate(context, R.layout.comment_listview_item, null);
				tag = new CommentTag();
				tag.initView(convertView);
				convertView.setTag(tag);
			}
			tag.setView();
		}else{
			// Reached for the last position, and for position 1 when there is no list.
			convertView = View.inflate(context, R.layout.activity_company_listview_center_item, null);
			TextView textView = (TextView) convertView.findViewById(R.id.head_name);
			textView.setTextColor(Color.rgb(32, 149, 242));
			textView.setText("点击查看更多");
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CommentListActivity.class);
					intent.putExtra("objectId", managerId);
					intent.putExtra("objectType", "2");
					context.startActivity(intent);
				}
			});
		}
		
		return convertView;
	}
	
	class CommentTag{
		TextView time;
		TextView text;
		TextView comment;
		TextView praise;
		TextView step;
		TextView name;
		ImageView avatar;
		LinearLayout linearLayout;
		
		/**
		 * Any reply closes the dialog and shows obj. Only arg1 == 1, the server status, raises a
		 * count: arg2 0 raises agree, anything else disagree. Failure messages leave arg1 at 0, so
		 * counts stay.
		 */
		Handler handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				if(loadingDialog !=null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				new ToastDialog(context, R.style.Translucent_NoTitle, (String)msg.obj).show();;
				if(msg.arg1 == 1){
					if(msg.arg2 == 0){
						int count = Integer.parseInt(praise.getText().toString());
						praise.setText((count + 1) + "");
					}else{
						int count = Integer.parseInt(step.getText().toString());
						step.setText((count + 1) + "");
					}
				}
			}
		};
		
		private void startOpration(int type,String commentId){
			// comment is only non-null after initView has run. The shared loading dialog stays up
			// until a reply arrives; a failure or error callback answers with the network message.
			if(comment != null){
				if(!loadingDialog.isShowing()){
					loadingDialog.show();
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("commentId", commentId));
				params.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
				params.add(new BasicNameValuePair("type", type + ""));
				new ConnectionPostThread("https://www.review-site.example/api/comment/op", params, false, new HttpComplete() {
					
					@Override
					public void clientOk(String content) {
						try {
							JSONObject jsonObject = new JSONObject(content);
							Message message = new Message();
							// The handler does not check what, so 7 serves only as a tag on every
							// message.
							message.what = 7;
							message.obj = jsonObject.getString("message");
							message.arg1 = jsonObject.getInt("status");
							message.arg2 = type ;
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void clientFailed() {
						handler.sendMessage(handler.obtainMessage(7, "请检查网络设置"));
					}
					
					@Override
					public void clientError() {
						handler.sendMessage(handler.obtainMessage(7, "请检查网络设置"));
					}
				}).start();
			}
		}
		
		public void setView(){
			// Reads the adapter's mapComment, so getView must set it first. Counts are shown as
			// sent and later parsed by the handler.
			time.setText(mapComment.get("commentTime"));
			text.setText(mapComment.get("content"));
			comment.setText(mapComment.get("countReply"));
			praise.setText(mapComment.get("countAgree"));
			final String commentId = mapComment.get("commentId");
			praise.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					startOpration(0,commentId);
				}
			});
			step.setText(mapComment.get("countDisagree"));
			step.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startOpration(1,commentId);
				}
			});
			name.setText(mapComment.get("username"));
			final String userId =mapComment.get("userId");
			linearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context , HeDetailActivity.class) ;
					intent.putExtra("userId", userId);
					context.startActivity(intent);
				}
			});
			imageLoader.displayImage(mapComment.get("avatar"), avatar, options, null);
		}
		
		/**
		 * Binds the views of one comment row once per inflation; setView and startOpration depend
		 * on these fields.
		 */
		public void initView(View view){
			time = (TextView) view.findViewById(R.id.comment_listview_time);
			text = (TextView) view.findViewById(R.id.comment_listview_context);
			comment = (TextView) view.findViewById(R.id.comment_listview_comment);
			praise = (TextView) view.findViewById(R.id.comment_listview_praise);
			step= (TextView) view.findViewById(R.id.comment_listview_step);
			name = (TextView) view.findViewById(R.id.comment_listview_username);
			avatar = (ImageView) view.findViewById(R.id.comment_listview_avatar);
			linearLayout = (LinearLayout) view.findViewById(R.id.comment_listview_user);
		}
	}
	
}
