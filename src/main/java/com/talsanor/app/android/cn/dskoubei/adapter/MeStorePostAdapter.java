/*
 * Binds a list of saved posts, each a map of strings, booleans and a picture list, into recycled
 * company_post_item rows. getView stores the current row's map in the shared map field and then
 * calls ViewTag.setView, which reads that field, so the two steps must stay in that order. Tapping
 * the praise or step counter calls startPS, which posts to the comment operation endpoint on a
 * ConnectionPostThread. The per-row Handler then dismisses the loading dialog and shows the reply,
 * bumps the counter or opens login. The cancel button asks for confirmation before handing the
 * post to the inherited cancel-store object.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.HeDetailActivity;
import com.talsanor.app.android.cn.dskoubei.activity.LoginActivity;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.OutLoginDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.object.AttentionAdapter;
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

public class MeStorePostAdapter extends AttentionAdapter{
    Context context;
    DisplayImageOptions options;
    ImageLoader imageLoader;
    Map<String, Object> map;
    LoadingDialog loadingDialog;

    /**
     * Every row image, avatar or thumbnail, shares these options: company_default shows while
     * loading, for an empty URI and on failure, and loaded images are cached in memory and on
     * disk.
     */
    public MeStorePostAdapter(Context context, List<Map<String,Object>> list) {
        this.context = context;
        this.setList(list);
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.company_default)
                .showImageForEmptyUri(R.drawable.company_default)
                .showImageOnFail(R.drawable.company_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        // init is called on the process-wide ImageLoader singleton each time an adapter is built,
        // with a default configuration made from this context.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // One loading dialog is shared by every row; startPS shows it and a row's Handler
        // dismisses it when a reply message arrives.
        loadingDialog = new LoadingDialog(context,R.style.Translucent_NoTitle,true);
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewTag viewTag;
        // The row data goes into the adapter-wide field rather than a local, because setView reads
        // map instead of taking it as an argument.
        map = this.getList().get(i);
        // A null view means a new row must be inflated and its children looked up once; a recycled
        // row reuses the ViewTag kept in its tag.
        if(view==null){
            view = View.inflate(context,R.layout.company_post_item,null);
            viewTag = new ViewTag();
            viewTag.initView(view);
            view.setTag(viewTag);
        }else{
            viewTag = (ViewTag) view.getTag();
        }
        viewTag.setView(i);
        return view;
    }

    /**
     * Converts dp to pixels, rounding to nearest: at density 1.5, 2dp gives 2 * 1.5 + 0.5 = 3.5,
     * truncated by the cast to 3.
     */
    public int dip2px( float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * Holds one row's child views and the Handler that applies network replies to them; one
     * instance exists per inflated row and is kept as that row's tag.
     */
    class ViewTag {
        CircleImageView avatar;
        TextView textView;
        TextView name;
        TextView comment;
        TextView praise;
        TextView step;
        LinearLayout gridView;
        LinearLayout linearLayout;
        LinearLayout cancel;
        /**
         * Built with no Looper argument, so it is bound to the thread that creates the ViewTag,
         * the one running getView; clientOk hands replies here so dialogs and counters are changed
         * on that thread.
         */
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                // msg.what is the status field of the server reply: 1 shows the message and bumps
                // the counter named by arg1, 0 only shows the message, and -1 opens LoginActivity
                // with no toast. Any other status only dismisses the dialog.
                switch (msg.what){
                    case 1:
                        new ToastDialog(context,R.style.Translucent_NoTitle,(String)msg.obj).show();
                        countOp(msg.arg1);
                        break;
                    case 0:
                        new ToastDialog(context,R.style.Translucent_NoTitle,(String)msg.obj).show();
                        break;
                    case -1:
                        context.startActivity(new Intent(context, LoginActivity.class));
                        break;
                }
            }
        };
        // 0 = praise, 1 = step
        private void countOp(int type){
            int count;
            switch (type) {
                case 0:
                    // The counter text must hold a plain integer, as set from countAgree or
                    // countDisagree, or parseInt throws NumberFormatException; for example 12
                    // becomes 13.
                    count = Integer.parseInt(praise.getText().toString());
                    praise.setText((count+1)+"");
                    break;
                case 1:
                    count = Integer.parseInt(step.getText().toString());
                    step.setText((count+1)+"");
                    break;
            }
        }
        /**
         * ELITE and TOP are prefixed to titles as placeholder text that setView then covers with
         * icon spans, so their lengths fix the span ranges.
         */
        final String  HOT = "热 门",
                ELITE = "精 华",
                TOP = "置 顶";
        /**
         * Sends one praise or step request carrying the post id, the logged-in token from
         * KouBei.USERTOKEN and the type, 0 or 1 as in countOp.
         */
        private void startPS(int type,String commentId){
            loadingDialog.show();
            List<NameValuePair> list = new ArrayList<>();
            list.add(new BasicNameValuePair("commentId",commentId));
            list.add(new BasicNameValuePair("token",KouBei.USERTOKEN));
            list.add(new BasicNameValuePair("type",type+""));
            new ConnectionPostThread("https://www.reviews-site.example/api/comment/op", list, false, new HttpComplete() {
                @Override
                public void clientOk(String result) {
                    Message message = new Message();
                    JSONObject object = null;
                    try {
                        object = new JSONObject(result);
                        message.what = object.getInt("status");
                        // arg1 carries the request type back so handleMessage knows which counter
                        // to raise.
                        message.arg1 = type;
                        message.obj = object.getString("message");
                        // Views are changed only in handleMessage; this callback just parses
                        // status and message and forwards them.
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

        private void initView(View view){
            textView = (TextView) view.findViewById(R.id.company_post_item_title);
            avatar = (CircleImageView) view.findViewById(R.id.company_post_avatar);
            name = (TextView) view.findViewById(R.id.comapny_post_user);
            comment = (TextView) view.findViewById(R.id.comapny_post_comment);
            praise = (TextView) view.findViewById(R.id.company_post_praise);
            step = (TextView) view.findViewById(R.id.company_post_step);
            gridView = (LinearLayout) view.findViewById(R.id.company_post_item_gridview);
            linearLayout = (LinearLayout) view.findViewById(R.id.comapny_post_hisdetail);
            cancel = (LinearLayout) view.findViewById(R.id.me_praise_company_cancel);
        }
        private void setView(final int position){
            if (map!=null) {
                String title = (String)map.get("title");
                // isElite is prefixed first and isTop second, so a post with both reads TOP,
                // ELITE, then the title. Each key must hold a Boolean, since a missing value fails
                // when unboxed.
                if ((boolean)map.get("isElite"))  title = ELITE + " " + title;
                if ((boolean) map.get("isTop"))  title = TOP +" "+ title;
                SpannableString ss = new SpannableString(title);
                // Icons are sized to the title's line height less 2dp so they fit within one text
                // line.
                int height = textView.getLineHeight();
                try {
                    height -= dip2px(2);
                } catch (Exception e) {
                    height -= dip2px(2);
                }
                if ((boolean)map.get("isElite")) {
                    Drawable dra = context.getResources().getDrawable(R.mipmap.jing_t);
                    // The width keeps the icon's aspect ratio. For example, a 60x30 drawable with
                    // height 40 becomes 80x40.
                    dra.setBounds(0, 0, height * dra.getIntrinsicWidth() / dra.getIntrinsicHeight(), height);
                    ImageSpan ispan = new ImageSpan(dra, ImageSpan.ALIGN_BOTTOM);
                    // The span covers the first occurrence of the ELITE label and draws the icon
                    // in place of those characters, bottom-aligned with the text.
                    ss.setSpan(ispan, title.indexOf(ELITE), title.indexOf(ELITE) + ELITE.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                if ((boolean)map.get("isTop")) {
                    Drawable dra = context.getResources().getDrawable(R.mipmap.zhiding_t);
                    dra.setBounds(0, 0, height * dra.getIntrinsicWidth() / dra.getIntrinsicHeight(), height);
                    ImageSpan ispan = new ImageSpan(dra, ImageSpan.ALIGN_BOTTOM);
                    // The TOP label always starts at index 0 here, since it is the last prefix
                    // added.
                    ss.setSpan(ispan, title.indexOf(TOP), title.indexOf(TOP) + TOP.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                textView.setText(ss);
                name.setText((String)map.get("username"));
                comment.setText((String)map.get("countReply"));
                praise.setText((String)map.get("countAgree"));
                step.setText((String)map.get("countDisagree"));
                // commentId and userId are captured as finals on each bind, and binding replaces
                // the listeners, so a recycled row's buttons act on the post it shows now.
                final String commentId = (String)map.get("commentId");//帖子ID
                praise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPS(0,commentId);
                    }
                });
                step.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPS(1,commentId);
                    }
                });
                imageLoader.displayImage((String)map.get("avatar"), avatar, options, null);
                final String userId = (String)map.get("userId");
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, HeDetailActivity.class);
                        intent.putExtra("userId", userId);
                        context.startActivity(intent);
                    }
                });
                // The cancel button is made visible on every bind, as this layout is shared with
                // other lists.
                cancel.setVisibility(View.VISIBLE);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OutLoginDialog outLoginDialog = new OutLoginDialog(context,"是否确认取消收藏？");
                        outLoginDialog.setOnMyClick(new OutLoginDialog.OnMyClick() {
                            @Override
                            public void positive() {
                                // position is the list index captured when the row was bound; the
                                // removal itself is left to the cancel-store object from the base
                                // class.
                                getCancelStore().cancelStore(commentId, "4", position);
                            }

                            @Override
                            public void negative() {

                            }
                        });
                        outLoginDialog.show();
                    }
                });
                List<Map<String, String>> imgUrls = (List<Map<String, String>>)map.get("pictureList");
                // Clearing first is needed because a recycled row still holds the previous post's
                // thumbnails, which would otherwise pile up.
                gridView.removeAllViews();
                if (imgUrls!=null) {
                    // Each picture entry is a map whose thumbnail key gives the URL to load; one
                    // inflated image view is added per entry, in list order.
                    for (int index = 0; index < imgUrls.size(); index++) {
                        View imageview = View.inflate(context, R.layout.imageview_send_post, null);
                        RoundAngleImageView roundAngleImageView = (RoundAngleImageView) imageview.findViewById(R.id.send_post_imageview);
                        imageLoader.displayImage(imgUrls.get(index).get("thumbnail"), roundAngleImageView, options, null);
                        gridView.addView(imageview);
                    }
                }
            }
        }
    }
}
