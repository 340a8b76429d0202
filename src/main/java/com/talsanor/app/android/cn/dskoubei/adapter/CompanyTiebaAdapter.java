/*
 * Feeds a list view three kinds of rows in order: title rows from topList, one sort row holding a
 * newest/hottest radio group, then post rows from norList. getCount adds one for the sort row to
 * both list sizes, and getStart gives the first post position, which getView subtracts to index
 * norList. Post rows keep a ViewTag on the recycled view, and its setView reads the adapter's
 * shared map field, which getView assigns just before the call. Agree and disagree taps post to a
 * comment-operation endpoint on a background thread, and the reply returns through the tag's
 * Handler. Radio changes reach the owner through the UpdataList callback.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.HeDetailActivity;
import com.talsanor.app.android.cn.dskoubei.activity.LoginActivity;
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

public class CompanyTiebaAdapter extends BaseAdapter {

	/**
	 * Top rows carry string values, so their flags arrive as text and go through
	 * Boolean.parseBoolean; post rows carry objects, with Boolean flags and a picture list.
	 */
	List<Map<String, String>> topList;
	List<Map<String, Object>> norList;
	/**
	 * The post being bound. getView overwrites it for every post row, and ViewTag.setView reads
	 * it, so the assignment must come before setView.
	 */
	Map<String, Object> map;
	Context context;

	public CompanyTiebaAdapter(Context context,
			List<Map<String, String>> topList,
			List<Map<String, Object>> norList) {
		this.context = context;
		this.topList = topList;
		this.norList = norList;
		// The company_default drawable shows while loading, for an empty URI and on failure;
		// images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.company_default)
				.showImageForEmptyUri(R.drawable.company_default)
				.showImageOnFail(R.drawable.company_default).cacheInMemory(true)
				.cacheOnDisc(true).build();
		imageLoader = ImageLoader.getInstance();
		// Calls init on the process-wide ImageLoader singleton with a default configuration each
		// time an adapter is built.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	public void setCompany(String id, String name) {
		this.companyId = id;
		this.companyName = name;
	}
	
	public void setUpdataList(UpdataList updataList){
		this.updataList = updataList;
	}

	public void setTopList(List<Map<String, String>> topList) {
		this.topList = topList;
	}

	public void setNorList(List<Map<String, Object>> norList) {
		this.norList = norList;
	}

	@Override
	public int getCount() {
		// Starts at 1 for the sort row. With 2 top rows and 5 posts this gives 8.
		int count = 1;
		if (topList != null) {
			count = count + topList.size();
		}
		if (norList != null) {
			count = count + norList.size();
		}
		return count;
	}

	public int getStart() {
		// Position of the first post row. With 2 top rows the sort row sits at 2 and posts start
		// at 3; with no topList they start at 1.
		return topList == null ? 1 : topList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	String companyName = "安利制药";
	/**
	 * Label texts put before a title. An image span of the same length later covers each one, so
	 * the characters only reserve room for the icon.
	 */
	final String ELITE = "精 华";
	final String HOT = "热 门";
	final String TOP = "置 顶";

	/**
	 * Views of one post row, found once by initView and rebound by setView on each reuse.
	 */
	class ViewTag {
		CircleImageView avatar;
		TextView name;
		TextView comment;
		TextView praise;
		TextView step;
		LinearLayout gridView;
		LinearLayout linearLayout;
		TextView content;
		TextView textView;
		/**
		 * msg.what carries the server status: -1 opens the login screen, 0 only shows the message,
		 * and 1 shows it and raises the count named by arg1.
		 */
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case -1:
					context.startActivity(new Intent(context,
							LoginActivity.class));
					break;
				case 0:
					new ToastDialog(context, R.style.Translucent_NoTitle,
							(String) msg.obj).show();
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

		private void countOp(int opCode) {
			switch (opCode) {
			case 0: {
				// Parses the displayed count. The text must be an integer, so "12" becomes "13";
				// opCode 0 raises agree, 1 raises disagree.
				int count = Integer.parseInt(praise.getText().toString());
				praise.setText(count + 1 + "");
			}
				break;
			case 1: {
				int count = Integer.parseInt(step.getText().toString());
				step.setText(count + 1 + "");
			}
				break;

			default:
				break;
			}
		}

		/**
		 * Sends commentId, the user token and type (0 agree, 1 disagree). A reply becomes a
		 * handler message with the status, the op type in arg1 and the text in obj; bad JSON is
		 * only printed, and failure and error give no feedback.
		 */
		private void startPS(int type, String commentId) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("commentId", commentId));
			params.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
			params.add(new BasicNameValuePair("type", type + ""));
			new ConnectionPostThread("https://www.review-site.example/api/comment/op",
					params, false, new HttpComplete() {

						@Override
						public void clientOk(String result) {
							Message message = new Message();
							try {
								JSONObject jsonObject = new JSONObject(result);
								message.what = jsonObject.getInt("status");
								message.arg1 = type;
								message.obj = jsonObject.getString("message");
								handler.sendMessage(message);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void clientFailed() {

						}

						@Override
						public void clientError() {

						}
					}).start();
		}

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
			content = (TextView) view
					.findViewById(R.id.company_post_item_content);
		}

		/**
		 * isElite and isTop must be present, because casting null to boolean throws. ELITE goes on
		 * first and TOP before it, so with both flags the text reads TOP, ELITE, title.
		 */
		private void setView() {
			String dataString = (String) map.get("title");
			if ((boolean) map.get("isElite")) {
				dataString = ELITE + " " + dataString;
			}
			if (((boolean) map.get("isTop"))) {
				dataString = TOP + " " + dataString;
			}
			SpannableString spannableString = new SpannableString(dataString);
			// Icon height is the line height minus the extra spacing; if that call throws, 2dp is
			// taken off instead.
			int lineHeight = textView.getLineHeight();
			try {
				lineHeight = lineHeight
						- (int) textView.getLineSpacingExtra();
			} catch (Exception e) {
				lineHeight = lineHeight - dip2px(2f);
			}
			if ((boolean) map.get("isElite")) {
				Drawable drawable = context.getResources().getDrawable(
						R.mipmap.jing_t);
				// Keeps the aspect ratio. A 60x30 icon at line height 40 gets bounds 80x40.
				drawable.setBounds(0, 0, lineHeight
						* drawable.getIntrinsicWidth()
						/ drawable.getIntrinsicHeight(), lineHeight);
				// 给 drawable 指定边界来设定 ImageSpan 中图片的宽高
				ImageSpan imageSpan = new ImageSpan(drawable,
						ImageSpan.ALIGN_BOTTOM);
				// The label sits at the start of the text, so indexOf finds the prefix and the
				// icon replaces exactly those characters.
				spannableString.setSpan(imageSpan,
						dataString.indexOf(ELITE), dataString.indexOf(ELITE)
								+ ELITE.length(),
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			if (((boolean) map.get("isTop"))) {
				Drawable drawable = context.getResources().getDrawable(
						R.mipmap.zhiding_t);
				drawable.setBounds(0, 0, lineHeight
						* drawable.getIntrinsicWidth()
						/ drawable.getIntrinsicHeight(), lineHeight);
				// 给 drawable 指定边界来设定 ImageSpan 中图片的宽高
				ImageSpan imageSpan = new ImageSpan(drawable,
						ImageSpan.ALIGN_BOTTOM);
				spannableString.setSpan(imageSpan,
						dataString.indexOf(TOP), dataString.indexOf(TOP)
								+ TOP.length(),
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			textView.setText(spannableString);

			name.setText((String) map.get("username"));
			comment.setText((String) map.get("countReply"));
			praise.setText((String) map.get("countAgree"));
			// Captured per bind, so a recycled row's listeners act on the post now shown.
			final String commentId = (String) map.get("commentId");
			praise.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startPS(0, commentId);
				}
			});

			step.setText((String) map.get("countDisagree"));
			step.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startPS(1, commentId);
				}
			});
			imageLoader.displayImage((String) map.get("avatar"), avatar,
					options, null);
			final String userId = (String) map.get("userId");
			linearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, HeDetailActivity.class);
					intent.putExtra("userId", userId);
					context.startActivity(intent);
				}
			});
			List<Map<String, String>> list = (List<Map<String, String>>) map
					.get("pictureList");
			// The row may be recycled, so the old thumbnails are cleared before at most three new
			// ones are added.
			gridView.removeAllViews();
			if (list != null) {
				for (int i = 0; i < Math.min(3, list.size()); i++) {
					View view = View.inflate(context,
							R.layout.imageview_send_post, null);
					RoundAngleImageView imageView = (RoundAngleImageView) view
							.findViewById(R.id.send_post_imageview);
					imageLoader.displayImage(list.get(i).get("thumbnail"),
							imageView, options, null);
					gridView.addView(view);
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (topList != null) {
			if (position < topList.size()) {
				// Title rows are inflated fresh every time and never recycled; a missing flag
				// parses as false.
				Map<String, String> map = topList.get(position);
				convertView = View.inflate(context, R.layout.textview_he, null);
				TextView textView = (TextView) convertView
						.findViewById(R.id.textview_he_textview);
				textView.setTextSize(16f);
				int lineHeight = textView.getLineHeight();
				try {
					lineHeight = lineHeight - dip2px(2f);
				} catch (Exception e) {
					lineHeight = lineHeight - dip2px(2f);
				}
				StringBuilder builder = new StringBuilder() ;
				String dataString = map.get("title");
				// The same order as setView gives: TOP first, then ELITE, then the title.
				if (Boolean.parseBoolean(map.get("isTop"))){
         			builder.append("置 顶" + " ");
				}
				if (Boolean.parseBoolean(map.get("isElite"))){
					builder.append("精 华" + " ");
				}
				builder.append(dataString) ;
				SpannableString spannableString = new SpannableString(builder);
				if (Boolean.parseBoolean(map.get("isElite"))) {
					Drawable drawable = context.getResources().getDrawable(
							R.mipmap.jing_t);
					drawable.setBounds(0, 0, lineHeight
							* drawable.getIntrinsicWidth()
							/ drawable.getIntrinsicHeight(), lineHeight);
					// 给 drawable 指定边界来设定 ImageSpan 中图片的宽高
					ImageSpan imageSpan = new ImageSpan(drawable,
							ImageSpan.ALIGN_BOTTOM);
					spannableString.setSpan(imageSpan,
							builder.indexOf("精 华"), builder.indexOf("精 华")
									+ ("精 华").length(),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}

				if (Boolean.parseBoolean(map.get("isTop"))) {
					Drawable drawable = context.getResources().getDrawable(
							R.mipmap.zhiding_t);
					drawable.setBounds(0, 0, lineHeight
							* drawable.getIntrinsicWidth()
							/ drawable.getIntrinsicHeight(), lineHeight);
					// 给 drawable 指定边界来设定 ImageSpan 中图片的宽高
					ImageSpan imageSpan = new ImageSpan(drawable,
							ImageSpan.ALIGN_BOTTOM);
					spannableString.setSpan(imageSpan, builder.indexOf("置 顶"),
							builder.indexOf("置 顶") + ("置 顶").length(),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				textView.setText(spannableString);
				return convertView;
			} else if (position == topList.size()) {
				return getRadioGroup(convertView);
			}
		} else {
			if (position == 0) {
				return getRadioGroup(convertView);
			}
		}
		// Example: with start 3, position 5 binds norList index 2.
		map = norList.get(position - getStart());
		ViewTag tag = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.company_post_item,
					null);
			tag = new ViewTag();
			tag.initView(convertView);
			convertView.setTag(tag);
		} else {
			tag = (ViewTag) convertView.getTag();
		}
		// A recycled title or sort row carries no tag, so a post row is inflated in its place.
		if (tag == null) {
			convertView = View.inflate(context, R.layout.company_post_item,
					null);
			tag = new ViewTag();
			tag.initView(convertView);
			convertView.setTag(tag);
		}
		tag.setView();
		return convertView;
	}

	/**
	 * Always inflates a new view and ignores the one passed in. The checked state is set before
	 * the listener is attached, so restoring it does not call updataList.
	 */
	private View getRadioGroup(View view) {
		View convertView = View.inflate(context, R.layout.company_tieba_choose,
				null);
		RadioGroup radioGroup = (RadioGroup) convertView
				.findViewById(R.id.fragment_me_my_post_radiogroup);
		RadioButton newButton = (RadioButton) convertView
				.findViewById(R.id.company_tieba_newest);
		RadioButton hotButton = (RadioButton) convertView
				.findViewById(R.id.company_tieba_hotest);
		if (flag) {
			newButton.setChecked(true);
		} else {
			hotButton.setChecked(true);
		}
		// flag is updated so the next rebuild shows the same choice. updataList must be set before
		// the user taps a button.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.company_tieba_newest:
					flag = true;
					updataList.updataNew();
					break;
				case R.id.company_tieba_hotest:
					flag = false;
					updataList.updataHot();
					break;
				default:
					break;
				}
			}
		});
		return convertView;
	}
	
	public interface UpdataList {
		public void updataNew();

		public void updataHot();
	}

	/**
	 * true means the newest button is selected, false the hottest.
	 */
	boolean flag = true;

	String companyId = "-1";
	UpdataList updataList;
	DisplayImageOptions options;
	ImageLoader imageLoader;
	
	/**
	 * Rounds dp to pixels. 2dp at density 3 gives (int) 6.5 = 6.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
