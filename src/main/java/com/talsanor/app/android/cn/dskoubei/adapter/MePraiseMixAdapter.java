/*
 * Turns a mixed list of row maps into two kinds of list rows. Rows whose "historyType" is 1 show a
 * company summary; all others show a post with title badges, counts and up to three thumbnails.
 * getView stores the current map in the shared map field, and the chosen ViewTag or PostViewTag
 * reads that field while binding, so binding has to happen inside the same getView call. On post
 * rows the user can tap the agree or disagree count: startPS sends the request on a background
 * thread, and the tag's handler shows the reply on the UI thread and bumps the shown count on
 * success. The label set through setOp is the prefix of the count line in both row kinds.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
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

/**
 * getItem and getItemId return null and 0, so callers read rows from the list they passed to
 * setList rather than through the adapter.
 */
public class MePraiseMixAdapter extends BaseAdapter {

    /**
     * Holds the row being bound and is overwritten at the start of every getView call, so a
     * listener that runs later must copy what it needs into a final local, as the post row does
     * with commentId and userId.
     */
    Map<String, Object> map;
    List<Map<String, Object>> list;
    Context context;
    DisplayImageOptions options;
    ImageLoader imageLoader;
    /**
     * These badge labels are prefixed to a post title and then covered by an ImageSpan, so their
     * text only reserves room; setView finds them again with indexOf.
     */
    final String ZHIDING = "置 顶";
    final String HOT = "热 门";
    final String ELITE = "精 华";

    /**
     * The image options show company_default while loading, for an empty URI and on failure, with
     * memory and disk caching; the one loading dialog made here is shared by the requests of every
     * post row.
     */
    public MePraiseMixAdapter(Context context) {
        this.context = context;
        this.options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.company_default)
                .showImageForEmptyUri(R.drawable.company_default)
                .showImageOnFail(R.drawable.company_default).cacheInMemory(true)
                .cacheOnDisc(true).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        loadingDialog = new LoadingDialog(context, R.style.Translucent_NoTitle,
                true);
    }

    public void setList(List<Map<String, Object>> list) {
        // The list is kept by reference, not copied.
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of throwing.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        map = list.get(position);
        // The cast unboxes the value, so "historyType" must be present and stored as an Integer; a
        // missing key throws NullPointerException.
        int type = (int) map.get("historyType");
        // Only type 1 gets a company row; any other value, such as 0 or 2, gets a post row.
        if (type == 1) {
            return company(convertView);
        } else {
            return post(convertView);
        }
    }

    private View company(View convertView) {
        // A new row is inflated on every call, ignoring convertView, and no tag is stored on it.
        convertView = View.inflate(context, R.layout.fragment_me_praise_company_item, null);
        ViewTag viewTag = new ViewTag();
        viewTag.initView(convertView);
        viewTag.setView();
        return convertView;
    }

    /**
     * Binds one company row from the shared map; its views are looked up again each time because
     * company() always supplies a newly inflated row.
     */
    class ViewTag {
        ImageView icon;
        TextView rank;
        TextView name;
        TextView comment;
        TextView praise;
        TextView step;
        TextView opinion;
        LinearLayout linearLayout;
        TextView count;
        TextView time;

        public void initView(View view) {
            this.icon = (ImageView) view.findViewById(R.id.me_praise_company_icon);
            this.rank = (TextView) view.findViewById(R.id.me_praise_company_rank);
            this.name = (TextView) view.findViewById(R.id.me_praise_company_name);
            this.comment = (TextView) view.findViewById(R.id.me_praise_company_comment);
            this.praise = (TextView) view.findViewById(R.id.me_praise_company_praise);
            this.step = (TextView) view.findViewById(R.id.me_praise_company_step);
            this.opinion = (TextView) view.findViewById(R.id.me_praise_company_opinion);
            this.linearLayout = (LinearLayout) view.findViewById(R.id.me_praise_company_op);
            this.count = (TextView) view.findViewById(R.id.op_count);
            this.time = (TextView) view.findViewById(R.id.op_time);
        }

        public void setView() {

            //百分比显示
            String rank = (String) map.get("rank");
            // The fractional part is truncated, not rounded: "87.9" becomes "87", then "87%", with
            // the 1.5x size span covering just "87".
            if (rank.contains(".")) {
                rank = rank.substring(0, rank.indexOf("."));
            }
            rank += "%";
            SpannableString spannableString = new SpannableString(rank);
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.5f);
            spannableString.setSpan(relativeSizeSpan, 0, rank.indexOf("%"), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // The ranking place must be a numeric string or parseInt throws; places 1 to 3 are
            // drawn red and later places light grey.
            int sequence = Integer.parseInt((String) map.get("sequence"));
            if (sequence > 3) {
                this.rank.setTextColor(Color.rgb(234, 234, 234));
            } else {
                this.rank.setTextColor(Color.rgb(253, 104, 98));
            }
            this.opinion.setText(spannableString);
            imageLoader.displayImage((String) map.get("logoSmall"), icon, options, null);
            name.setText((String) map.get("name"));
            comment.setText("评论" + map.get("countComment"));
            praise.setText("赞" + map.get("countAgree"));
            step.setText("踩" + map.get("countDisagree"));
            this.rank.setText((String) map.get("sequence"));
            linearLayout.setVisibility(View.VISIBLE);
            // With op "点赞" and countOp 5 the text is "点赞5次"; the colour span runs from
            // op.length(), which is 2, to the index of "次", which is 3, so only the number is
            // highlighted.
            SpannableString spannableString2 = new SpannableString(op + map.get("countOp") + "次");
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.category_tab_highlight_text_dark));
            spannableString2.setSpan(foregroundColorSpan, op.length(),
                    spannableString2.toString().indexOf("次"),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            count.setText(spannableString2);
            time.setText((String) map.get("lastOpTime"));
        }
    }

    private View post(View convertView) {
        PostViewTag postViewTag = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.company_post_item, null);
            postViewTag = new PostViewTag();
            postViewTag.initView(convertView);
            convertView.setTag(postViewTag);
        } else {
            // A reused view whose tag is not a PostViewTag, such as a company row, which carries
            // no tag, leaves postViewTag null and is replaced by the fresh inflation below.
            if (convertView.getTag() instanceof PostViewTag) {
                postViewTag = (PostViewTag) convertView.getTag();
            }
        }
        if (postViewTag == null) {
            convertView = View.inflate(context, R.layout.company_post_item, null);
            postViewTag = new PostViewTag();
            postViewTag.initView(convertView);
            convertView.setTag(postViewTag);
        }
        postViewTag.setView();
        return convertView;
    }

    /**
     * Holds one post row's views together with its own handler, so the reply to a tap is handled
     * by the tag that sent the request.
     */
    class PostViewTag {
        TextView textView;
        CircleImageView avatar;

        TextView name;
        TextView comment;
        TextView praise;
        TextView step;
        LinearLayout gridView;
        LinearLayout linearLayout;
        TextView content;
        LinearLayout opLinearLayout;
        TextView count;
        TextView time;

        private void initView(View view) {
            this.textView = (TextView) view.findViewById(R.id.company_post_item_title);
            this.avatar = (CircleImageView) view.findViewById(R.id.company_post_avatar);
            this.name = (TextView) view.findViewById(R.id.comapny_post_user);
            this.comment = (TextView) view.findViewById(R.id.comapny_post_comment);
            this.praise = (TextView) view.findViewById(R.id.company_post_praise);
            this.step = (TextView) view.findViewById(R.id.company_post_step);
            this.gridView = (LinearLayout) view.findViewById(R.id.company_post_item_gridview);
            this.linearLayout = (LinearLayout) view.findViewById(R.id.comapny_post_hisdetail);
            this.content = (TextView) view.findViewById(R.id.company_post_item_content);
            this.opLinearLayout = (LinearLayout) view.findViewById(R.id.me_praise_company_op);
            this.count = (TextView) view.findViewById(R.id.op_count);
            this.time = (TextView) view.findViewById(R.id.op_time);
        }

        private void setView() {

            String title = (String) map.get("title");
            // isElite and isTop must be stored as Boolean values; the casts unbox them and throw
            // if either key is missing.
            boolean elite = (boolean) map.get("isElite");
            if (elite) {
                title = ELITE + " " + title;
            }
            // The top badge is prepended after the elite one, so a post with both reads "置 顶 精 华 "
            // followed by the title.
            boolean isTop = (boolean) map.get("isTop");
            if (isTop) {
                title = ZHIDING + " " + title;
            }
            SpannableString ss = new SpannableString(title);
            // The badge icons are sized to the title's line height minus 2dp so they fit inside
            // one text line.
            int height = textView.getLineHeight();
            try {
                height -= dip2px(2);
            } catch (Exception e) {
                height -= dip2px(2);
            }
            if (elite) {
                Drawable drawable = context.getResources().getDrawable(R.mipmap.jing_t);
                int width = drawable.getIntrinsicWidth();
                // The width is scaled to keep the icon's aspect ratio: a 60x30 drawable at height
                // 40 becomes 60*40/30 = 80 wide.
                width = width * height / drawable.getIntrinsicHeight();
                drawable.setBounds(0, 0, width, height);
                ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                // The span draws the icon in place of the label characters; indexOf takes the
                // first match, which is the prefix because the label was prepended.
                ss.setSpan(imageSpan, title.indexOf(ELITE), title.indexOf(ELITE) + ELITE.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if (isTop) {
                Drawable drawable = context.getResources().getDrawable(R.mipmap.zhiding_t);
                int width = drawable.getIntrinsicWidth();
                width = width * height / drawable.getIntrinsicHeight();
                drawable.setBounds(0, 0, width, height);
                ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                ss.setSpan(imageSpan, title.indexOf(ZHIDING), title.indexOf(ZHIDING) + ZHIDING.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            textView.setText(ss);

            name.setText((String) map.get("username"));
            content.setText((String) map.get("content"));
            // The counts are shown as bare numbers because countOp later parses these texts with
            // Integer.parseInt to add one.
            comment.setText((String) map.get("countReply"));
            praise.setText((String) map.get("countAgree"));
            // Copied into a final local because the shared map field changes with the next getView
            // call, before any click can happen.
            final String commentId = (String) map.get("commentId");
            step.setText((String) map.get("countDisagree"));
            // The praise count sends type 0 and the step count type 1; the handler hands the same
            // type back to countOp.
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
            imageLoader.displayImage((String) map.get("avatar"), avatar,
                    options, null);
            opLinearLayout.setVisibility(View.VISIBLE);
            SpannableString spannableString2 = new SpannableString(op + map.get("countOp") + "次");
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.category_tab_highlight_text_dark));
            spannableString2.setSpan(foregroundColorSpan, op.length(),
                    spannableString2.toString().indexOf("次"),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            count.setText(spannableString2);
            time.setText((String) map.get("lastOpTime"));
            final String userId = (String) map.get("userId");
            // Tapping the author area opens HeDetailActivity with this post's userId.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            HeDetailActivity.class);
                    intent.putExtra("userId", userId);
                    context.startActivity(intent);
                }
            });
            List<Map<String, String>> list = (List<Map<String, String>>) map.get("pictureList");
            // Clears thumbnails left from the item previously bound to this recycled row.
            gridView.removeAllViews();
            if (list != null) {
                // At most three pictures are shown: a list of five adds three views, and an empty
                // or null list adds none.
                for (int i = 0; i < Math.min(list.size(), 3); i++) {
                    View view = View.inflate(context, R.layout.imageview_send_post, null);
                    RoundAngleImageView imageView = (RoundAngleImageView) view.findViewById(R.id.send_post_imageview);
                    imageLoader.displayImage(list.get(i).get("thumbnail"), imageView, options, null);
                    gridView.addView(view);
                }
            }
        }


        /**
         * Shows the shared loading dialog, then posts commentId, KouBei.USERTOKEN and the type on
         * a ConnectionPostThread. Each callback turns the outcome into a Message for handler: a
         * parsed reply carries the status in what, the type in arg1 and the server text in obj,
         * while failure and error both send 100.
         */
        private void startPS(final int type, String commentId) {
            loadingDialog.show();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("commentId", commentId));
            params.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
            params.add(new BasicNameValuePair("type", type + ""));
            ConnectionPostThread connection = new ConnectionPostThread("https://www.reviews.example/api/comment/op", params, false, new HttpComplete() {

                @Override
                public void clientOk(String result) {
                    Message msg = new Message();
                    try {
                        // If the reply is not JSON or lacks status or message, the exception is
                        // printed and no message reaches handler.
                        JSONObject jsonObject = new JSONObject(result);
                        msg.what = jsonObject.getInt("status");
                        msg.arg1 = type;
                        msg.obj = jsonObject.getString("message");
                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void clientFailed() {
                    handler.sendEmptyMessage(100);
                }

                @Override
                public void clientError() {
                    handler.sendEmptyMessage(100);
                }
            });
            connection.start();
        }

        /**
         * Status 0 shows the server message only. Status 1 shows the message and bumps the local
         * count. Status -1 opens the login screen. 100, a failed request, shows the network error.
         * Any other status just closes the dialog.
         */
        Handler handler = new Handler() {
            // The handler is bound to the Looper of the thread that created this tag during
            // getView, so dialogs and text changes run there rather than on the request thread.
            public void handleMessage(Message msg) {
                // The dialog is shared by all rows, so it is closed for any reply, including
                // statuses the switch ignores.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                switch (msg.what) {
                    case 0:
                        ToastDialog toastDialog = new ToastDialog(context, R.style.Translucent_NoTitle, (String) msg.obj);
                        toastDialog.show();
                        break;
                    case 1:
                        ToastDialog toastDialog1 = new ToastDialog(context, R.style.Translucent_NoTitle, (String) msg.obj);
                        toastDialog1.show();
                        // arg1 carries the type given to startPS, so only the tapped count goes
                        // up.
                        countOp(msg.arg1);
                        break;
                    case -1:
                        context.startActivity(new Intent(context, LoginActivity.class));
                        break;
                    case 100:
                        new ToastDialog(context, R.style.Translucent_NoTitle, "请检查网络设置").show();
                        break;
                }
            }
        };

        /**
         * Adds one to the number currently shown, not to the map value; the map is not updated, so
         * rebinding the row shows the map's count again.
         */
        private void countOp(int type) {
            switch (type) {
                case 0:
                    int count = Integer.parseInt(praise.getText().toString());
                    praise.setText((count + 1) + "");
                    break;
                case 1:
                    int count1 = Integer.parseInt(step.getText().toString());
                    step.setText((count1 + 1) + "");
                    break;
            }
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before the int cast: 2dp
     * at density 2.75 is 5.5 px, which becomes 6.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Prefix of the count line on both row kinds; setOp changes it for rows bound afterwards.
     */
    String op = "点赞";

    public void setOp(String op) {
        this.op = op;
    }

    /**
     * Made once in the constructor and shared by every post row, so overlapping requests show one
     * dialog and the first reply to arrive closes it.
     */
    LoadingDialog loadingDialog;

}
