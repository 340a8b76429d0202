/*
 * Binds a list of post records, each a map of string keys, to reusable row views that show a title
 * with inline badge images, author, counters, avatar and up to three thumbnails. getView inflates
 * or recycles a row, keeps its widgets in a ViewTag holder, stores the current record in the
 * shared map field, then calls ViewTag.setView to fill the row from it. Tapping the praise or step
 * counter posts an operation on a background ConnectionPostThread. The reply is sent back through
 * the holder's Handler, which shows a toast and bumps the counter on success or opens
 * LoginActivity on status -1.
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

public class CommentPostListAdapter extends BaseAdapter {
    Context context;
    /**
     * Backing records, read by getCount and getView; may be null, in which case the list shows no
     * rows.
     */
    List<Map<String,Object>> list;
    DisplayImageOptions options;
    ImageLoader imageLoader;
    LoadingDialog loadingDialog;
    final String TOP = "置 顶";
    final String ELITE = "精 华";
    final String HOT = "热 门";
    /**
     * Record for the row currently being bound; getView sets it just before setView reads it, so
     * it only holds a meaningful value during one binding.
     */
    Map<String, Object> map;
    public CommentPostListAdapter(Context context, List<Map<String, Object>> list){
        this.context = context;
        this.list = list;
        // One options object is shared by the avatar and thumbnail loads, so both fall back to the
        // same default drawable.
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.company_default)          // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.company_default) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.company_default)       // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)     // 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)      // 设置下载的图片是否缓存在SD卡中
                .build();               // 创建配置过的DisplayImageOption对象

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        loadingDialog = new LoadingDialog(context, R.style.Translucent_NoTitle, false);
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
     */
    public void setList(List<Map<String, Object>> list){
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than throwing.
        return list == null ? 0 : list.size();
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
    public View getView(int position, View view, ViewGroup parent) {
        // Stored in the field, not a local, because ViewTag.setView reads the record through the
        // outer instance.
        map = list.get(position);
        ViewTag viewTag;
        if (view == null){
            view = View.inflate(context, R.layout.company_post_item, null);
            viewTag = new ViewTag();
            viewTag.initView(view);
            view.setTag(viewTag);
        }else {
            viewTag = (ViewTag) view.getTag();
        }
        // Covers a recycled view whose tag is not a ViewTag holder: a fresh row is inflated so
        // setView always has bound widgets.
        if (viewTag == null){
            view = View.inflate(context, R.layout.company_post_item, null);
            viewTag = new ViewTag();
            viewTag.initView(view);
            view.setTag(viewTag);
        }
        // Runs on every call, new or recycled, so every field and click listener is overwritten
        // with this position's data.
        viewTag.setView();
        return view;
    }

    class ViewTag{
        TextView textView, name, content, praise, step, comment;
        CircleImageView avatar;
        LinearLayout gridView, linearLayout;
        /**
         * Created while getView runs, so replies from the network thread are handled on that
         * thread's looper, where the widgets and dialogs may be touched.
         */
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                // what carries the server status: 0 shows the message only, 1 shows it and updates
                // a counter, -1 sends the user to log in. Any other value only dismisses the
                // dialog.
                switch (msg.what){
                    case 0:
                        new ToastDialog(CommentPostListAdapter.this.context,
                                R.style.Translucent_NoTitle,(String)msg.obj).show();
                        break;
                    case 1:
                        new ToastDialog(CommentPostListAdapter.this.context,
                                R.style.Translucent_NoTitle,(String)msg.obj).show();
                        // arg1 is the operation type that startPS stored, so the counter the user
                        // tapped is the one incremented.
                        countOp(msg.arg1);
                        break;
                    case -1:
                        context.startActivity(new Intent(context, LoginActivity.class));
                        break;
                }
            }
        };

        /**
         * Type 0 increments praise, type 1 increments step; other values change nothing. The
         * label's current text must parse as an integer, for example "12" becomes "13".
         */
        private void countOp(int type){
            switch (type){
                case 0:
                    int count = Integer.parseInt(praise.getText().toString());
                    praise.setText(""+ (count+1));
                    break;
                case 1:
                    count = Integer.parseInt(step.getText().toString());
                    step.setText("" + (count+1));
                    break;
            }
        }

        /**
         * type 0 means praise and 1 means step, matching countOp. The request also sends the
         * comment id and the current user token from KouBei.USERTOKEN.
         */
        private void startPS(int type,String commentId){
            // The dialog is shown here and dismissed only when the handler receives a message.
            loadingDialog.show();
            List<NameValuePair> list = new ArrayList<>();
            list.add(new BasicNameValuePair("commentId", commentId));
            list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
            list.add(new BasicNameValuePair("type", "" +type));
            // The request runs off the UI thread once start is called; clientOk only builds a
            // Message and hands it to the handler rather than touching views itself.
            new ConnectionPostThread("https://www.appsite.example/api/comment/op", list,false, new HttpComplete() {
                @Override
                public void clientOk(String result) {
                    Message message = new Message();
                    try {
                        JSONObject object = new JSONObject(result);
                        message.what = object.getInt("status");
                        // Keeps the operation type with the reply so the handler knows which
                        // counter to change.
                        message.arg1 = type;
                        message.obj = object.getString("message");
                        handler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void clientError() {

                }

                @Override
                public void clientFailed() {

                }
            }).start();
        }

        /**
         * Looks each widget up once per inflated row so recycled rows skip the findViewById calls.
         */
        private void initView(View view){
            textView = (TextView) view.findViewById(R.id.company_post_item_title);
            avatar = (CircleImageView) view.findViewById(R.id.company_post_avatar);
            name = (TextView) view.findViewById(R.id.comapny_post_user);
            comment = (TextView) view.findViewById(R.id.comapny_post_comment);
            praise = (TextView) view.findViewById(R.id.company_post_praise);
            step = (TextView) view.findViewById(R.id.company_post_step);
            gridView = (LinearLayout) view.findViewById(R.id.company_post_item_gridview);
            linearLayout = (LinearLayout) view.findViewById(R.id.comapny_post_hisdetail);
            content = (TextView) view.findViewById(R.id.company_post_item_content);
        }
        /**
         * Builds the title by prefixing the ELITE and TOP label texts, then covers each label's
         * characters with a badge image span.
         */
        private void setView(){
            String title = (String) map.get("title");
            // A missing isElite key unboxes null and throws, so every record needs it.
            if ((Boolean) map.get("isElite")){
                title = ELITE + " " + title;
            }
            try {
                // If isHomeTop is absent, unboxing null throws and the catch falls back to the
                // isTop key.
                if ((Boolean) map.get("isHomeTop")){
                    title = TOP + " " + title;
                }
            }catch (Exception e){
                if ((Boolean) map.get("isTop")){
                    title = TOP + " " + title;
                }
            }

            // Badge height is the title's line height minus 2dp, so the image fits inside one text
            // line.
            int height = textView.getLineHeight();
            try{
                // dip2px rounds to whole pixels: at density 2.0, 2dp gives (int)(4 + 0.5) = 4 px.
                height = height - dip2px(2);
            }catch (Exception e){
                height = height - dip2px(2);
            }
            // The spans are placed on the prefixed title, so the label characters become the
            // anchor text the images replace.
            SpannableString spannableString = new SpannableString(title);
            if ((Boolean) map.get("isElite")){
                Drawable drawable = context.getResources().getDrawable(R.mipmap.jing_t);
                // Width is scaled to keep the image's aspect ratio with integer math: a 60x30
                // drawable at height 40 gets bounds 80 by 40.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * height / drawable.getIntrinsicHeight(), height);
                ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                // indexOf finds the first occurrence of the label, which is the prefix added above
                // unless TOP was prepended ahead of it.
                spannableString.setSpan(imageSpan, title.indexOf(ELITE), title.indexOf(ELITE) + ELITE.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            try {
                if ((Boolean) map.get("isHomeTop")){
                    Drawable drawable = context.getResources().getDrawable(R.mipmap.zhiding_t);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * height / drawable.getIntrinsicHeight(), height);
                    ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                    spannableString.setSpan(imageSpan, title.indexOf(TOP), title.indexOf(TOP) + TOP.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }catch (Exception e){
                if ((Boolean) map.get("isTop")){
                    Drawable drawable = context.getResources().getDrawable(R.mipmap.zhiding_t);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * height / drawable.getIntrinsicHeight(), height);
                    ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                    spannableString.setSpan(imageSpan, title.indexOf(TOP), title.indexOf(TOP) + TOP.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            // Counter fields are cast to String, so the record must hold them as strings; countOp
            // later parses the shown text back to a number.
            textView.setText(spannableString);
            name.setText((String) map.get("username"));
            comment.setText((String) map.get("countReply"));
            praise.setText((String) map.get("countAgree"));
            step.setText((String) map.get("countDisagree"));
            // Copied to a final local so each click listener keeps the id of its own record rather
            // than reading the shared map field later.
            final String commentId = (String) map.get("commentId");
            praise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPS(0, commentId);
                }
            });
            step.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPS(1, commentId);
                }
            });

            // Loads asynchronously with the shared options; a null or bad URL shows the default
            // drawable.
            imageLoader.displayImage((String) map.get("avatar"), avatar, options, null);
            // Captured per binding, like commentId, so tapping the author area opens
            // HeDetailActivity for this row's user.
            final String userId = (String) map.get("userId");
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, HeDetailActivity.class);
                    intent.putExtra("userId", userId);
                    context.startActivity(intent);
                }
            });
            // Each entry is a map whose thumbnail key holds the image URL; a missing list simply
            // shows no pictures.
            List<Map<String, String>> pictureList = (List<Map<String, String>>) map.get("pictureList");
            // Clearing first stops a recycled row from keeping the previous record's thumbnails.
            gridView.removeAllViews();
            if (pictureList != null){
                // at most three thumbnails are shown
                for (int i = 0; i < Math.min(pictureList.size(), 3); i++){
                    View view = View.inflate(context,R.layout.imageview_send_post, null);
                    RoundAngleImageView imageView = (RoundAngleImageView) view.findViewById(R.id.send_post_imageview);
                    imageLoader.displayImage(pictureList.get(i).get("thumbnail"), imageView, options, null);
                    gridView.addView(view);
                }
            }
        }
    }
    /**
     * Converts density-independent pixels to physical pixels for the current screen.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 2dp at density 1.5 gives
        // (int)(3.5) = 3.
        return (int) (dpValue * scale + 0.5f);
    }
}
