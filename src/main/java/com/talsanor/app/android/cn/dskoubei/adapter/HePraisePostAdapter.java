/*
 * Fills list rows with posts, each held as a map of Objects. A row shows a title with picture
 * badges for the top and elite flags, the author's avatar and name, the content, reply and vote
 * counts, up to three thumbnails and the last operation time. Tapping the agree or disagree count
 * posts a vote with the comment id, token and type on a ConnectionPostThread. The reply comes back
 * through the row's Handler, which hides the loading dialog, shows the server message and adds one
 * to the shown count on success. On status -1 it opens the login screen instead. getView must
 * store the row's map in the shared map field before post runs, because setView reads only that
 * field.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.HeDetailActivity;
import com.talsanor.app.android.cn.dskoubei.activity.LoginActivity;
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

public class HePraisePostAdapter extends BaseAdapter {
	Context context;
	List<Map<String, Object>> list;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Holds the post being bound right now and is shared by every ViewTag; it is valid only during
	 * the getView call that set it.
	 */
	Map<String, Object> map;
	LoadingDialog loadingDialog;
	/**
	 * Each label is two characters with a space between them, length 3. setView puts these labels
	 * in front of the title and then covers exactly those characters with an image.
	 */
	final String TOP = "置 顶";
    final String HOT = "热 门";
	final String ELITE = "精 华";
	String op = "点赞";
	/**
	 * Holds the id of the viewing user; a tap on the author area compares it against the row's
	 * author.
	 */
	String userId = "";
	public HePraisePostAdapter(Context context,List<Map<String, Object>> list,String userId){
		this.context=context;
		this.list=list;
		this.userId=userId;
		//-----------------图片下载组件---------------------------------------------
		options=new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.company_default)
		.showImageForEmptyUri(R.drawable.company_default)
		.showImageOnFail(R.drawable.company_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		imageLoader=ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		//loading--------------------------------------
		loadingDialog=new LoadingDialog(context, R.style.Translucent_NoTitle, true);
	}

	public void setList(List<Map<String, Object>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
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
		map=list.get(i);
		return post(tempView);
	}
	
	private View post(View tempView){
		ViewTag vTag;
		if(tempView==null){
			tempView=View.inflate(context, R.layout.company_post_item, null);
			vTag=new ViewTag();
			vTag.initView(tempView);
			tempView.setTag(vTag);
		}else{
			vTag=(ViewTag) tempView.getTag();
		}
		// If a recycled row has no tag, it is thrown away and a fresh row is inflated, so setView
		// always has its views looked up.
		if(vTag==null){
			tempView=View.inflate(context, R.layout.company_post_item, null);
			vTag=new ViewTag();
			vTag.initView(tempView);
			tempView.setTag(vTag);
		}
		// Unlike the company adapter, child views are looked up once at inflation and then read
		// from the tag.
		vTag.setView();
		return tempView;
	}

	class ViewTag {
		TextView textView;
		CircleImageView avatar;
		TextView name;
	    TextView comment;
	    TextView praise;
	    TextView step;
		LinearLayout op;
		TextView opTime;
		LinearLayout gridView;
	    LinearLayout linearLayout;
	    TextView content;
	    public ViewTag(){
	    }
	    
	    private void initView(View view){
			textView=(TextView) view.findViewById(R.id.company_post_item_title);
			avatar = (CircleImageView) view.findViewById(R.id.company_post_avatar);
			name=(TextView) view.findViewById(R.id.comapny_post_user);
			comment=(TextView) view.findViewById(R.id.comapny_post_comment);
			praise=(TextView) view.findViewById(R.id.company_post_praise);
			step=(TextView) view.findViewById(R.id.company_post_step);
			gridView=(LinearLayout) view.findViewById(R.id.company_post_item_gridview);
			linearLayout = (LinearLayout) view.findViewById(R.id.comapny_post_hisdetail);
			content = (TextView) view.findViewById(R.id.company_post_item_content);
			op = (LinearLayout)view.findViewById(R.id.me_praise_company_op);
			opTime=(TextView)view.findViewById(R.id.op_time);
		}
	    
	    private void setView(){
			String title=(String)map.get("title");
			// "isElite" and "isTop" must be non-null Booleans, because unboxing null throws. The
			// elite label is added first and the top label in front of it, so a post with both
			// reads "置 顶 精 华 title".
			if((Boolean)map.get("isElite")) title=ELITE+" "+title;
			if((Boolean)map.get("isTop"))  title=TOP+" "+title;
			SpannableString ss=new SpannableString(title);
			//获取行高
			int lineHeight = textView.getLineHeight();
			try{
				lineHeight -= dip2px(2.0f);
			}catch(Exception e){
				lineHeight -= dip2px(2.0f);
			}
	    	if((Boolean)map.get("isElite")){
				Drawable ele=context.getResources().getDrawable(R.mipmap.jing_t);
				// The width keeps the image's aspect ratio at the new height. For example, a 60x30
				// image with a 44px line gives 60*44/30 = 88px, using integer arithmetic.
				ele.setBounds(0,0,ele.getIntrinsicWidth()*lineHeight/ele.getIntrinsicHeight(),lineHeight);
				ImageSpan imageSpan=new ImageSpan(ele, ImageSpan.ALIGN_BOTTOM);
				ss.setSpan(imageSpan, title.indexOf(ELITE), title.indexOf(ELITE)+ELITE.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			if((Boolean)map.get("isTop")){
				Drawable top=context.getResources().getDrawable(R.mipmap.zhiding_t);
				top.setBounds(0,0,top.getIntrinsicWidth()*lineHeight/top.getIntrinsicHeight(),lineHeight);
				ImageSpan imageSpan=new ImageSpan(top, ImageSpan.ALIGN_BOTTOM);
				ss.setSpan(imageSpan, title.indexOf(TOP), title.indexOf(TOP)+TOP.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			textView.setText(ss);
			name.setText((String)map.get("username"));
			content.setText((String)map.get("content"));
			// The counts are shown as bare numbers because countOp later parses this text back
			// into an int.
			comment.setText((String)map.get("countReply"));
			praise.setText((String)map.get("countAgree"));
			// The listeners below are set again on every bind, so a recycled row votes for and
			// opens the post it now shows.
			final String commentId = (String)map.get("commentId");
			step.setText((String)map.get("countDisagree"));

			op.setVisibility(View.VISIBLE);
			opTime.setText((String)map.get("lastOpTime"));

			praise.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startPS(0,commentId);
				}
			});
			step.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					startPS(1,commentId);
				}
			});
			imageLoader.displayImage((String)map.get("avatar"), avatar, options, null);

			final String heId = (String)map.get("userId");
			linearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// userId must not be null. Tapping your own author area does nothing.
					if(!userId.equals(heId)){
						Intent intent = new Intent(context, HeDetailActivity.class);
						intent.putExtra("userId",heId);
						context.startActivity(intent);
					}
				}
			});
            //动态加载图片
			List<Map<String,String>> pictureList = (List<Map<String,String>>)map.get("pictureList");
			// Thumbnails from the post this row showed before are cleared before the new ones are
			// added.
			gridView.removeAllViews();
			if (pictureList != null){

				// At most three thumbnails are shown; a post with five pictures shows its first
				// three.
				for(int i=0;i<Math.min(pictureList.size(),3);i++) {
					View view = View.inflate(context, R.layout.imageview_send_post, null);
					RoundAngleImageView imageView = (RoundAngleImageView) view.findViewById(R.id.send_post_imageview);
					imageLoader.displayImage(pictureList.get(i).get("thumbnail"), imageView, options, null);
					gridView.addView(view);
				}
			}
		}

        /**
         * Increases the shown count by one by parsing the current text. For example, "12" becomes
         * "13". Any type other than 0 or 1 leaves both counts unchanged.
         */
        private void countOp(int type){
            switch (type){
                //0是点赞，1是踩
                case 0:
                    int tempCount1 = Integer.parseInt(praise.getText().toString());
                    praise.setText((tempCount1+1)+"");
                    break;
                case 1:
                    int tempCount2 = Integer.parseInt(step.getText().toString());
                    step.setText((tempCount2+1)+"");
                    break;
            }
        }

		/**
		 * Shows the loading dialog, then sends commentId, the stored user token and the type as
		 * form pairs on a new thread. The reply reaches the Handler as a Message.
		 */
		private void startPS(final int type, String commentId){
			loadingDialog.show();
            List<NameValuePair> params1 = new ArrayList<>();
			params1.add(new BasicNameValuePair("commentId", commentId));
			params1.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
			params1.add(new BasicNameValuePair("type",type+""));
			ConnectionPostThread post = new ConnectionPostThread("https://www.reviews-app.example/api/comment/op",params1, false, new HttpComplete() {
				@Override
				public void clientOk(String result) {
					// The Message carries the status in what, the vote type in arg1 and the server
					// text in obj, so the Handler knows which count to increase.
					Message msg=new Message();
					try {
						JSONObject j = new JSONObject(result);
						msg.what=j.getInt("status");
						msg.arg1 = type;
						msg.obj=j.getString("message");
						handler.sendMessage(msg);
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
			});
			post.start();

		}

		/**
		 * A Handler built without a Looper is bound to the thread that created it; a ViewTag is
		 * created in getView, which runs on the main thread.
		 */
		Handler handler=new Handler(){
			public void handleMessage(Message msg) {
				// The dialog is dismissed for every status before the message is acted on.
				if(loadingDialog.isShowing()) loadingDialog.dismiss();
				Intent i;
				switch (msg.what) {
				// Status 1 shows the message and increases the count. Status -1 opens login.
				// Status 0 shows the message only. Any other status is ignored.
				case 1:
					new ToastDialog(context, R.style.Translucent_NoTitle, (String)msg.obj).show();
                    countOp(msg.arg1);
					break;
				case -1:
					i=new Intent(context, LoginActivity.class);
					context.startActivity(i);
					break;
				case 0:
					new ToastDialog(context, R.style.Translucent_NoTitle, (String)msg.obj).show();
					break;
				default:
					break;
				}
			}
		};
	}
	/**
	 * Converts dp to pixels by multiplying by the screen density and rounding. For example, 2.0 at
	 * density 2.75 gives 5.5 + 0.5 = 6.0, which becomes 6.
	 */
	public  int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);  
	}

}
