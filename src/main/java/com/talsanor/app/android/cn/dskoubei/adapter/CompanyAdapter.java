/*
 * Builds a two-section list for a company page: a comments section followed by a posts section.
 * Each section has a header row, followed either by item rows and a closing row or by a single
 * empty-message row. getCount and getView share one position layout, derived from commentFlag,
 * companyFlag and getCompanyStartIndex, so a change to one must be mirrored in the other. Item
 * rows are reused through the CommentTag and ViewTag holders, which read the shared mapComment or
 * mapPost field that getView sets just before binding. Agree and disagree taps post to the comment
 * operation endpoint on a background thread, and a holder's Handler then closes the shared loading
 * dialog and updates the counter.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.talsanor.app.android.cn.dskoubei.activity.CompanyTiebaActivity;
import com.talsanor.app.android.cn.dskoubei.activity.HeDetailActivity;
import com.talsanor.app.android.cn.dskoubei.activity.LoginActivity;
import com.talsanor.app.android.cn.dskoubei.activity.SendPostAcitvity;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.view.CircleImageView;
import com.talsanor.app.android.cn.dskoubei.view.RoundAngleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 企业详情 适配器
 * 
 */
public class CompanyAdapter extends BaseAdapter {
	Context context;

	/**
	 * Comment rows; a null or empty list makes the section show only its header and an
	 * empty-message row.
	 */
	List<Map<String, String>> commentList;

	List<Map<String, Object>> companyList;

	/**
	 * Comment being bound; getView sets it immediately before CommentTag.setView reads it, so it
	 * is only valid during that call.
	 */
	Map<String, String> mapComment;

	/**
	 * Post being bound, set by getView for ViewTag.setView; click handlers copy the ids they need
	 * because later rows overwrite this field.
	 */
	Map<String, Object> mapPost;

	// 头像的option
	DisplayImageOptions options;

	// 获取的网络图片加载器
	ImageLoader imageLoader;

	/**
	 * One dialog shared by every row's agree and disagree request; each holder's Handler dismisses
	 * it when a reply or network error arrives.
	 */
	LoadingDialog loadingDialog;

	boolean commentFlag = false;

	boolean companyFlag = false;

	/**
	 * Prefixed to the posts header title.
	 */
	String companyName;

	/**
	 * Receives taps on the header of the comments section; a null callback makes those taps do
	 * nothing.
	 */
	SaveComment saveComment;

	public void setSaveComment(SaveComment saveComment) {
		this.saveComment = saveComment;
	}

	@Override
	public int getCount() {
		// Each section adds its item count plus 2 when it has data (header and closing row), else
		// 2 (header and empty-message row). Example: 3 comments and 2 posts give 5 + 4 = 9 rows.
		int count = 0;
		if(commentFlag){
			count += (commentList.size()+2);
		}else{
			count +=2;
		}
		
		if (companyFlag) {
			count += (companyList.size()+2);
		}else{
			count+=2;
		}

		return count;
	}
	
	

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The setters only recompute the flags; the caller still has to refresh the list for the new
	 * row count to show.
	 */
	public void setCommentList(List<Map<String, String>> commentList) {
		this.commentList = commentList;
		setFlag();
	}

	public void setCompanyList(List<Map<String, Object>> companyList) {
		this.companyList = companyList;
		setFlag();
	}

	/**
	 * Labels are prefixed to a post title and then covered by image spans in ViewTag.setView.
	 */
	final String ELITE = "精 华";

	final String HOT = "热 门";

	final String TOP = "置 顶";
	
	/**
	 * Passed to the comment list, send-post and company post screens opened from this adapter.
	 */
	String companyId;

	public CompanyAdapter(Context context,
			List<Map<String, String>> commentList,
			List<Map<String, Object>> companyList,String companyId) {
		super();
		this.context = context;
		this.commentList = commentList;
		this.companyList = companyList;
		this.companyId = companyId;
		setFlag();
		// The company_default drawable is shown while loading, for an empty URI and on failure;
		// images are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.company_default)
				.showImageForEmptyUri(R.drawable.company_default)
				.showImageOnFail(R.drawable.company_default).cacheInMemory(true)
				.cacheOnDisc(true).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		loadingDialog = new LoadingDialog(context,
				R.style.Translucent_NoTitle, true);
	}
	
	public boolean isCommentFlag(){
		return commentFlag;
	}
	
	public boolean isCompanyFlag(){
		return companyFlag;
	}
	
	/**
	 * Position of the posts header. For example, 3 comments give 3 + 2 = 5 (header 0, comments 1
	 * to 3, closing row 4); no comments give 2.
	 */
	public int getCompanyStartIndex(){
		return isCommentFlag()?commentList.size()+2:2;
	}

	private void setFlag() {
		// A list counts as present only when it is non-null and non-empty, which also keeps
		// getCount from calling size() on null.
		if (commentList != null && commentList.size() > 0) {
			commentFlag = true;
		} else {
			commentFlag = false;
		}

		if (companyList != null && companyList.size() > 0) {
			companyFlag = true;
		} else {
			companyFlag = false;
		}
	}


	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Header, divider and message rows ignore convertView and are always inflated; only
		// comment and post rows are reused.
		View view = null;

		if (position == 0) {// 添加高度评论标题
			view = View.inflate(context,
					R.layout.activity_executive_comment_listview_item_head,
					null);
			TextView commet = (TextView) view.findViewById(R.id.head_comment);
			commet.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (saveComment != null) {
						saveComment.saveComment();
					}
				}
			});
		} else {
			if (commentFlag) {
				// Comment rows occupy positions 1 to size, so position 1 binds list index 0.
				if (position <= commentList.size()) {
					mapComment = commentList.get(position - 1);
					CommentTag commentTag = null;
					if (convertView == null) {
						view = View.inflate(context,
								R.layout.comment_listview_item, null);
						commentTag = new CommentTag();
						commentTag.initView(view);
						view.setTag(commentTag);
					} else {
						// A recycled view may belong to another row type, so it is reused only if
						// its tag is a CommentTag; otherwise the block below inflates a new one.
						if (convertView.getTag() instanceof CommentTag) {
							commentTag = (CommentTag) convertView.getTag();
							view = convertView;
						}
					}

					if (commentTag == null) {
						view = View.inflate(context,
								R.layout.comment_listview_item, null);
						commentTag = new CommentTag();
						commentTag.initView(view);
						view.setTag(commentTag);
					}
					commentTag.setView();
					return view;
				} else if (commentList.size() == 3
						&& position == commentList.size() + 1) {
					view = View.inflate(context,
							R.layout.activity_company_listview_center_item,
							null);
					TextView textView = (TextView) view
							.findViewById(R.id.head_name);
					textView.setText("浏览更多评论");
					textView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(context,
									CommentListActivity.class);
							intent.putExtra("objectId", companyId);
							
							// Object type "1" is sent together with the company id to the comment
							// list screen.
							intent.putExtra("objectType", "1");
							context.startActivity(intent);
						}
					});
					return view;
				}else if(position==commentList.size()+1){
					view = View.inflate(context, R.layout.divider_view, null);
					return view;
				}
			} else {
				if (position == 1) {
					view = View.inflate(context,
							R.layout.activity_company_listview_center_item,
							null);
					TextView textView = (TextView) view
							.findViewById(R.id.head_name);
					textView.setText("该企业暂无评论");
					return view;
				}
			}
			
			// Positions past the comments section fall through to here, and the posts section is
			// laid out relative to this index.
			if (position == getCompanyStartIndex()) {// 添加企业贴吧标题
				view = View.inflate(context,
						R.layout.activity_executive_comment_listview_item_head,
						null);
				TextView textView = (TextView) view
						.findViewById(R.id.head_comment);
				textView.setText("我要发帖");
				textView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.putExtra("companyId", companyId);
						intent.setClass(context, SendPostAcitvity.class);
						context.startActivity(intent);
					}
				});
				TextView first = (TextView) view.findViewById(R.id.head_name);
				first.setText(companyName + "热帖");
			} else {
				if (companyFlag) {
					int startIndex = getCompanyStartIndex();
					// Post rows occupy startIndex + 1 through startIndex + size. With startIndex 5
					// and 2 posts, positions 6 and 7 bind indexes 0 and 1, and position 8 is the
					// closing row.
					if (position <= companyList.size()+startIndex) {
						mapPost = companyList.get(position - startIndex-1);
						ViewTag viewTag = null;
						if (convertView == null) {
							view = View.inflate(context,
									R.layout.company_post_item, null);
							viewTag = new ViewTag();
							viewTag.initView(view);
							view.setTag(viewTag);
						} else {
							if (convertView.getTag() instanceof ViewTag) {
								viewTag = (ViewTag) convertView.getTag();
								view = convertView;
							}
						}

						if (viewTag == null) {
							view = View.inflate(context,
									R.layout.company_post_item, null);
							viewTag = new ViewTag();
							viewTag.initView(view);
							view.setTag(viewTag);
						}
						viewTag.setView();
					} else if (position == companyList.size()+1+startIndex) {// 添加"浏览更多热帖"按钮
						view = View.inflate(context,
								R.layout.activity_company_listview_center_item,
								null);
						TextView textView = (TextView) view
								.findViewById(R.id.head_name);
						// The browse-more label and its click only take effect with at least 3
						// posts; with fewer posts the row shows the no-more text and a tap does
						// nothing.
						textView.setText(companyList.size()>=3?"浏览更多热帖":"没有更多热帖");
						textView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								if (companyList.size() >= 3) {
									Intent intent = new Intent(context,
											CompanyTiebaActivity.class);
									intent.putExtra("companyId", companyId);
									context.startActivity(intent);
								}
							}
						});
					}
				}else{ //该企业暂无热帖
					// Without posts, the only position left after the header is startIndex + 1,
					// which shows the empty message.
					view = View.inflate(context,
							R.layout.activity_company_listview_center_item,
							null);
					TextView textView = (TextView) view
							.findViewById(R.id.head_name);
					textView.setText("该企业暂无热帖");
				}
			}
		}
		return view;
	}

	/**
	 * Holds the views of one post row so a recycled row can be rebound without further
	 * findViewById calls.
	 */
	class ViewTag {
		TextView textView;

		CircleImageView avatar;

		TextView name;

		TextView content;

		TextView comment;

		TextView praise;

		TextView step;

		LinearLayout gridView;

		LinearLayout linearLayout;

		/**
		 * Created together with the holder, so it runs on that thread's looper. msg.what carries
		 * the server status: 0 shows the message, -1 opens the login screen, and 1 shows the
		 * message and updates the counter named by arg1. Network errors arrive as what 0.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				switch (msg.what) {
				case 0:
					new ToastDialog(context, R.style.Translucent_NoTitle,
							(String) msg.obj).show();
					break;
				case -1:
					context.startActivity(new Intent(context,
							LoginActivity.class));
					break;
				case 1:
					new ToastDialog(context, R.style.Translucent_NoTitle,
							(String) msg.obj).show();

					countOp(msg.arg1);

					break;
				default:
					break;
				}
			}
		};

		/**
		 * The counter label must hold a decimal integer, as it does after setView copies
		 * countAgree or countDisagree, or parseInt throws.
		 */
		private void countOp(int flag) {
			switch (flag) {
			case 0:
				int agree = Integer.parseInt(praise.getText().toString());
				praise.setText((agree + 1) + "");
				break;
			case 1:
				int disAgree = Integer.parseInt(step.getText().toString());
				step.setText((disAgree + 1) + "");
				break;
			default:
				break;
			}
		}

		/**
		 * The operation type (0 agree, 1 disagree) is sent as type and also copied into arg1 of the
		 * reply, so the handler knows which counter to change.
		 */
		private void startPS(final int type, String commentId) {
			loadingDialog.show();
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("commentId", commentId));
			pairs.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
			pairs.add(new BasicNameValuePair("type", type + ""));
			new ConnectionPostThread("https://www.review-platform.example/api/comment/op", pairs,
					false, new HttpComplete() {

						@Override
						public void clientOk(String result) {
							Message message = new Message();
							// If the reply isn't valid JSON no message is sent, so the loading
							// dialog shown above stays open; network errors and failures show
							// the network message.
							try {
								JSONObject object = new JSONObject(result);
								message.what = object.getInt("status");
								message.arg1 = type;
								message.obj = object.getString("message");
								handler.sendMessage(message);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						@Override
						public void clientError() {
							handler.sendMessage(handler.obtainMessage(0, "请检查网络设置"));
						}

						@Override
						public void clientFailed() {
							handler.sendMessage(handler.obtainMessage(0, "请检查网络设置"));
						}
					}).start();
		}

		/**
		 * All ids must exist in company_post_item; setView uses every field without null checks.
		 */
		private void initView(View view) {
			textView = (TextView) view
					.findViewById(R.id.company_post_item_title);
			avatar = (CircleImageView) view
					.findViewById(R.id.company_post_avatar);
			name = (TextView) view.findViewById(R.id.comapny_post_user);
			comment = (TextView) view.findViewById(R.id.comapny_post_comment);
			praise = (TextView) view.findViewById(R.id.company_post_praise);
			step = (TextView) view.findViewById(R.id.company_post_step);
			gridView = (LinearLayout) view
					.findViewById(R.id.company_post_item_gridview);
			linearLayout = (LinearLayout) view
					.findViewById(R.id.comapny_post_hisdetail);
			content = (TextView) view.findViewById(R.id.company_post_item_content);
		}

		private void setView() {
			// mapPost must hold non-null Boolean values under isElite and isTop; a missing key
			// fails the cast or the unboxing.
			String title = (String) mapPost.get("title");
			if ((Boolean) mapPost.get("isElite")) {
				title = ELITE + " " + title;
			}
			// The top label is added last, so it comes first: with both flags set the title reads
			// TOP, space, ELITE, space, title, and ELITE begins at index 4.
			if ((Boolean) mapPost.get("isTop")) {
				title = TOP + " " + title;
			}

			SpannableString spannableString = new SpannableString(title);

			// Icons are scaled to the line height minus 2dp. For example, a 60px line at density 3
			// gives p = 54, and a 90x45 drawable becomes 108x54.
			int p = textView.getLineHeight();
			try {
				p = p - CompanyAdapter.this.dip2px(2);
			} catch (Exception e) {
				p = p - CompanyAdapter.this.dip2px(2.0f);
			}

			if ((Boolean) mapPost.get("isElite")) {
				Drawable drawable = context.getResources().getDrawable(
						R.mipmap.jing_t);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * p
						/ drawable.getIntrinsicHeight(), p);
				ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				// indexOf finds the prefix that was just added, since it sits ahead of the title
				// text; the icon replaces the label characters.
				spannableString.setSpan(span, title.indexOf(ELITE), title
						.indexOf(ELITE) + ELITE.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			if ((Boolean) mapPost.get("isTop")) {
				Drawable drawable = context.getResources().getDrawable(
						R.mipmap.zhiding_t);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * p
						/ drawable.getIntrinsicHeight(), p);
				ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BOTTOM);
				spannableString.setSpan(span, title.indexOf(TOP), title
						.indexOf(TOP) + TOP.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			textView.setText(spannableString);
					
			name.setText((String) mapPost.get("username"));
			content.setText((String)mapPost.get("content"));
			comment.setText((String) mapPost.get("countReply"));
			praise.setText((String) mapPost.get("countAgree"));
			step.setText((String) mapPost.get("countDisagree"));
			// Copied into a final local so each click posts the id of this row, not whatever
			// mapPost holds later.
			final String commentId = (String) mapPost.get("commentId");
			praise.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					startPS(0, commentId);
				}
			});

			step.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					startPS(1, commentId);
				}
			});
			imageLoader.displayImage((String) mapPost.get("avatar"), avatar,
					options, null);
			final String userId = (String) mapPost.get("userId");
			linearLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, HeDetailActivity.class);
					intent.putExtra("userId", userId);
					context.startActivity(intent);
				}
			});
			@SuppressWarnings("unchecked")
			List<Map<String, String>> pictuerList = (List<Map<String, String>>) mapPost
					.get("pictureList");
			// Cleared first because a recycled row may still hold thumbnails from the post it
			// showed before.
			gridView.removeAllViews();
			// A missing pictureList leaves the strip empty; otherwise at most the first three
			// thumbnails are added.
			if (pictuerList != null) {
				int shownCount = Math.min(pictuerList.size(), 3);
				for (int i = 0; i < shownCount; i++) { // 最多显示3张图片
					View view = View.inflate(context,
							R.layout.imageview_send_post, null);
					RoundAngleImageView imageView = (RoundAngleImageView) view
							.findViewById(R.id.send_post_imageview);
					imageLoader.displayImage(pictuerList.get(i).get("thumbnail"),
							imageView, options, null);
					gridView.addView(view);
				}
			}
		};
	}

	/**
	 * Rounds to the nearest pixel. For example, 2dp at density 3 is 6.5, which truncates to 6.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Holds the views of one comment row; it binds from mapComment and sends agree and disagree
	 * operations through its own Handler.
	 */
	class CommentTag {
		TextView time;

		TextView name;

		TextView text;

		TextView comment;

		TextView praise;

		TextView step;

		ImageView avatar;
		
		LinearLayout linearLayout;

		/**
		 * Every reply uses what 7 and carries the server status in arg1 and the operation type in
		 * arg2. The counter changes only when the status is 1; network errors send arg1 0, so only
		 * the message is shown, and no status opens the login screen.
		 */
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				new ToastDialog(context, R.style.Translucent_NoTitle,
						(String) msg.obj).show();
				// 操作成功，对应计数加一
				if (msg.arg1 == 1) {
					if (msg.arg2 == 0) {
						int count = Integer.parseInt(praise.getText()
								.toString());
						praise.setText((++count) + "");
					} else {
						int count = Integer.parseInt(step.getText().toString());
						step.setText((++count) + "");
					}

				}
			}
		};

		private void startOpration(final int type, String commentId) {
			// Requests are sent only if initView has bound the views; the dialog is shown only if
			// it is not already open from another row's request.
			if (comment != null) {
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("commentId", commentId));
				pairs.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
				pairs.add(new BasicNameValuePair("type", type + ""));
				new ConnectionPostThread("https://www.review-platform.example/api/comment/op", pairs,
						false, new HttpComplete() {

							@Override
							public void clientOk(String result) {
								// On JSON failure no message reaches the handler, so the dialog
								// stays open; error and failed callbacks show the network message.
								try {
									JSONObject jsonObject = new JSONObject(
											result);
									Message message = new Message();
									message.what = 7;
									message.obj = jsonObject
											.getString("message");
									message.arg1 = jsonObject.getInt("status");
									message.arg2 = type;
									handler.sendMessage(message);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void clientError() {
								handler.sendMessage(handler.obtainMessage(7, "请检查网络设置"));
							}

							@Override
							public void clientFailed() {
								handler.sendMessage(handler.obtainMessage(7, "请检查网络设置"));
							}
						}).start();
			}
		}

		public void setView() {
			time.setText(mapComment.get("commentTime"));
			text.setText(mapComment.get("content"));
			comment.setText(mapComment.get("countReply"));
			praise.setText(mapComment.get("countAgree"));
			// Taken as a final local because mapComment is replaced as soon as the next row is
			// bound.
			final String commentId = mapComment.get("commentId");
			praise.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					startOpration(0, commentId);
				}
			});
			step.setText(mapComment.get("countDisagree"));
			step.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					startOpration(1, commentId);
				}
			});
			name.setText(mapComment.get("username"));
			final String userId = mapComment.get("userId");
			linearLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, HeDetailActivity.class);
					intent.putExtra("userId", userId);
					context.startActivity(intent);
				}
			});
			
			imageLoader.displayImage(mapComment.get("avatar"), avatar, options,
					null);
		}

		/**
		 * Must run before setView on a newly inflated row; getView calls it once per holder and
		 * stores the holder as the view's tag.
		 */
		public void initView(View convertView) {
			time = (TextView) convertView.findViewById(R.id.comment_listview_time);
			text = (TextView) convertView.findViewById(R.id.comment_listview_context);
			comment = (TextView) convertView
					.findViewById(R.id.comment_listview_comment);
			praise = (TextView) convertView
					.findViewById(R.id.comment_listview_praise);
			step = (TextView) convertView.findViewById(R.id.comment_listview_step);
			name = (TextView) convertView
					.findViewById(R.id.comment_listview_username);
			avatar = (ImageView) convertView
					.findViewById(R.id.comment_listview_avatar);
			linearLayout = (LinearLayout) convertView.findViewById(R.id.comment_listview_user);
		}
	};

	/**
	 * Implemented by the hosting screen to handle taps on the comments header; it is installed
	 * with setSaveComment.
	 */
	public interface SaveComment {
		public void saveComment();
	}
}
