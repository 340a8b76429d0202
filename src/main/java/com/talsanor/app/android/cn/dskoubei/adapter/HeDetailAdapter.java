/*
 * Builds one scrolling list from three sections backed by companyList, hisList and postList. Each
 * section is a header row showing a counter, then its item rows, then a row that opens the full
 * list in another activity, so the row count is 6 plus the sizes of the non-empty lists. setFlag
 * keeps the isCompany, isHis and isPost flags in step with the lists, and getStartHis and
 * getStartPost derive the section offsets from those flags. getView stores the row's data in the
 * shared field map before company or post builds the row, because both row holders read that
 * field. Post rows send praise or step requests on a separate thread and update their counters
 * through a Handler.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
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
import com.talsanor.app.android.cn.dskoubei.activity.HePraiseCompanyActivity;
import com.talsanor.app.android.cn.dskoubei.activity.HePraisePostActivity;
import com.talsanor.app.android.cn.dskoubei.activity.HeSendPostActivity;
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

public class HeDetailAdapter extends BaseAdapter {
    /**
     * ELITE and HOT are prefixed to a post title as plain text, and setView then covers exactly
     * those characters with an image span, so each constant must match its prefix character for
     * character.
     */
    final String ELITE = "精 华";    // 加精
    final String HOT = "热 门";      // 置顶
    final String HE = "Ta";
    final String ME = "我";
    
    Context context;
    
    List<Map<String, Object>> companyList;
    List<Map<String, Object>> hisList;
    List<Map<String, Object>> postList;
    
    /**
     * Each flag is true only when its list is non-null and non-empty; getCount, getStartHis,
     * getStartPost and getView all branch on them.
     */
    boolean isCompany;      // 该用户是否赞过公司
    boolean isHis;          // 该用户是否发过帖子
    boolean isPost;         // 该用户是否赞过帖子
    
    String userId;  // 用户id
    
    /**
     * Counters shown in brackets in the three section headers; they stay "0" until the matching
     * setter is called and do not follow the list sizes.
     */
    String companyNo = "0";
    String hisNo = "0";
    String postNo = "0";
    
    /**
     * Data for the row currently being bound; getView assigns it and the holders' setView methods
     * read it, so it is only meaningful during that call.
     */
    Map<String, Object> map;
    
    ImageLoader imageLoader;
    DisplayImageOptions options; 
    
    LoadingDialog loadingDialog;
    
    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }
    
    public void setHisNo(String hisNo) {
        this.hisNo = hisNo;
    }
    
    public void setPostNo(String postNo) {
        this.postNo = postNo;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    /**
     * Position of the second section's header: it comes after header 0, the company rows and the
     * company "more" row. For example, 3 companies give 5, and no companies give 2, with the
     * "more" row at 1.
     */
    public int getStartHis() {
        return isCompany ? companyList.size() + 2 : 2;
    }
    
    /**
     * Position of the third section's header: two rows (a "more" row and a header) past the second
     * header, plus any hisList rows. For example, start 5 with 4 posts gives 11, and with no posts
     * gives 7.
     */
    public int getStartPost() {
        return isHis ? getStartHis() + 2 + hisList.size() :  getStartHis() + 2;
    }
    
    public HeDetailAdapter(Context context, List<Map<String, Object>> companyList, List<Map<String, Object>> hisList, List<Map<String, Object>> postList) {
        this.context = context;
        this.companyList = companyList;
        this.hisList = hisList;
        this.postList = postList;
        
        loadingDialog = new LoadingDialog(context, R.style.Translucent_NoTitle, true);
        
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.company_default)
                .showImageForEmptyUri(R.drawable.company_default)
                .showImageOnFail(R.drawable.company_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        
        // The flags are derived here so that getCount is correct before the first layout pass.
        setFlag();
    }
    
    /**
     * Each list setter recomputes the flags, because every row position depends on them.
     */
    public void setCompanyList(List<Map<String, Object>> companyList) {
        this.companyList = companyList;
        setFlag();
    }
    
    public void setHisList(List<Map<String, Object>> hisList) {
        this.hisList = hisList;
        setFlag();
    }
    
    public void setPostList(List<Map<String, Object>> postList) {
        this.postList = postList;
        setFlag();
    }
    
    private void setFlag() {
        if (companyList == null || companyList.size() == 0) {
            isCompany = false;
        } else {
            isCompany = true;
        }
        
        if (postList == null || postList.size() == 0) {
            isPost = false;
        } else {
            isPost = true;
        }
        
        if (hisList == null || hisList.size() == 0) {
            isHis = false;
        } else {
            isHis = true;
        }
    }

    @Override
    public int getCount() {
        // Three headers and three "more" rows are always present, even when every list is empty.
        // For example, 2 companies, no posts and 1 praised post give 9 rows: header 0, companies
        // 1-2, "more" 3, header 4, "more" 5, header 6, post 7, "more" 8.
        int i = 6;
        
        if (isCompany) {
            i += companyList.size();
        }
        
        if (isHis) {
            i += hisList.size();
        }
        
        if (isPost) {
            i += postList.size();
        }
        
        return i;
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
        View v = null;
        
        if (position == 0) {
            v = View.inflate(context,  R.layout.textview_he, null);
            TextView tv = (TextView) v.findViewById(R.id.textview_he_textview);
            // ME is used when the shown userId equals KouBei.USERID and HE otherwise; the other
            // two headers make the same choice.
            tv.setText((userId.equals(KouBei.USERID) ? ME : HE) + "赞的企业(" + companyNo + ")");
        } else if (isCompany && position <= companyList.size()) {
            map = companyList.get(position - 1);
            // map has to be assigned before company runs, because its ViewTag.setView reads the
            // field rather than taking an argument.
            v = company(convertView);
        } else if (position == getStartHis() - 1) {
            v = View.inflate(context, R.layout.activity_company_listview_center_item, null);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, HePraiseCompanyActivity.class);
                    intent.putExtra("title", 1);
                    intent.putExtra("userId", userId);
                    context.startActivity(intent);
                }
            });
        } else if (position == getStartHis()) {
            v = View.inflate(context, R.layout.textview_he, null);
            TextView tv = (TextView) v.findViewById(R.id.textview_he_textview);
            tv.setText((userId.equals(KouBei.USERID) ? ME : HE) + "的发帖(" + hisNo + ")");
        } else if (isHis && position <= hisList.size() + getStartHis()) {
            map = hisList.get(position - getStartHis() - 1);
            v = post(convertView);
        } else if (position == getStartPost() - 1) {
            v = View.inflate(context, R.layout.activity_company_listview_center_item, null);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, HeSendPostActivity.class);
                    intent.putExtra("title", 1);
                    intent.putExtra("userId", userId);
                    context.startActivity(intent);
                }
            });
        } else if (position == getStartPost()) {
            v = View.inflate(context,  R.layout.textview_he, null);
            TextView tv = (TextView) v.findViewById(R.id.textview_he_textview);
            tv.setText((userId.equals(KouBei.USERID) ? ME : HE) + "赞的发帖(" + postNo + ")");
        } else if (isPost && position <= postList.size() + getStartPost()) {
            map = postList.get(position - getStartPost() - 1);
            v = post(convertView);
        } else {
            v = View.inflate(context, R.layout.activity_company_listview_center_item, null);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, HePraisePostActivity.class);
                    intent.putExtra("title", 1);
                    intent.putExtra("userId", userId);
                    context.startActivity(intent);
                }
            });
        }

        return v;
    }
    
    /**
     * 该用户赞过的企业条目
     */
    private View company(View convertView) {
        // Company rows are always inflated fresh, and their ViewTag is not stored as a tag, so
        // convertView is ignored and these rows are never recycled.
        View v = View.inflate(context, R.layout.fragment_me_praise_company_item, null);
        ViewTag viewTag = new ViewTag();
        viewTag.initView(v);
        viewTag.setView();
        return v;
    }
    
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
        
        public void initView(View v) {
            icon = (ImageView) v.findViewById(R.id.me_praise_company_icon);
            rank = (TextView) v.findViewById(R.id.me_praise_company_rank);
            name = (TextView) v.findViewById(R.id.me_praise_company_name);
            comment = (TextView) v.findViewById(R.id.me_praise_company_comment);
            praise = (TextView) v.findViewById(R.id.me_praise_company_praise);
            step = (TextView) v.findViewById(R.id.me_praise_company_step);
            opinion = (TextView) v.findViewById(R.id.me_praise_company_opinion);
            
            linearLayout = (LinearLayout) v.findViewById(R.id.me_praise_company_op);
            count = (TextView) v.findViewById(R.id.op_count);
            time = (TextView) v.findViewById(R.id.op_time);
        }
        
        public void setView() {
            // The rank string is cut at its first dot and given a percent sign, so "87.5" becomes
            // "87%". The digits before "%" are then drawn 1.5 times larger in opinion.
            String str = (String) map.get("rank");
            if (str.contains(".")) {
                str = str.substring(0, str.indexOf("."));
            }
            
            str += "%";
        
            if (str != null) {
                // 把百分数变为较大字体
                SpannableString styledText = new SpannableString(str);
                styledText.setSpan(new RelativeSizeSpan(1.5f), 0, str.indexOf("%"), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                opinion.setText(styledText);
                
                imageLoader.displayImage((String) map.get("logoSmall"), icon, options, null);
    
                name.setText((String) map.get("name"));
    
                // These labels join a prefix to the raw count, unlike post rows, whose counters
                // hold only the number.
                comment.setText("评论" + map.get("countComment"));
                praise.setText("赞" + map.get("countAgree"));
                step.setText("踩" + map.get("countDisagree"));

                String st = (String) map.get("sequence");
                
                // With no "sequence", the rank view keeps whatever text and colour it already had,
                // and only the list size is logged.
                if (st == null) {
                    if (companyList != null) {
                        Log.i("dev", "companyList = " + companyList.size());
                    }
                } else {
                    // Sequences 1 to 3 get a red rank and anything above 3 a light grey;
                    // Integer.parseInt throws if the value is not a number.
                    if (Integer.parseInt(st) > 3) {
                        rank.setTextColor(Color.rgb(0xea, 0xea, 0xea));
                    } else {
                        rank.setTextColor(Color.rgb(0xfd, 0x68, 0x62));// 前三名为红色
                    }
    
                    rank.setText((String) map.get("sequence"));
                }
            }
        }
    }
    
    /**
     * 帖子条目
     */
    private View post(View convertView) {
        PostViewTag viewTag = null;
        View v = null;
        
        // convertView is reused only when it was built as a post row. Headers, "more" rows and
        // company rows carry no PostViewTag, so for them viewTag stays null and a fresh post view
        // is inflated below.
        if (convertView == null) {
            v = View.inflate(context, R.layout.company_post_item, null);
            viewTag = new PostViewTag();
            viewTag.initView(v);
            v.setTag(viewTag);
        } else if (convertView.getTag() instanceof PostViewTag){
            v = convertView;
            viewTag = (PostViewTag) v.getTag();
        }
        
        if (viewTag == null) {
            v = View.inflate(context, R.layout.company_post_item, null);
            viewTag = new PostViewTag();
            viewTag.initView(v);
            v.setTag(viewTag);
        }
        
        // Rebinding on every call resets the text, listeners and pictures, so a recycled row shows
        // nothing from its previous post.
        viewTag.setView();
        
        return v;
    }
    
    class PostViewTag {
        TextView textView;         // 标题
        CircleImageView avatar;    // 头像
        TextView name;             // 昵称
        TextView comment;          // 评论
        TextView praise;           // 点赞
        TextView step;             // 踩
        LinearLayout gridView;     // 图片布局
        LinearLayout linearLayout; // 点击事件
        TextView content;          // 内容
        
        private void startPS(int type, String commentId) {
            // loadingDialog is shared by every row; the handler dismisses it when a message
            // arrives.
            loadingDialog.show();
            List<NameValuePair> params = new ArrayList<NameValuePair>();  // 与服务器交互的参数
            params.add(new BasicNameValuePair("commentId", commentId));
            params.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
            params.add(new BasicNameValuePair("type", type + ""));          // 赞0  踩1
            ConnectionPostThread cpt = new ConnectionPostThread("https://www.reviews.example/api/comment/op", params, false, new HttpComplete() {
                @Override
                public void clientOk(String result) {
                    // Results are passed to handler as a Message, so views and dialogs are touched
                    // only on the thread that created handler.
                    Message msg = new Message();
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        msg.what = jsonObj.getInt("status");
                        // arg1 carries the request type back, 0 for praise and 1 for step, so
                        // countOp can pick the right counter.
                        msg.arg1 = type;
                        msg.obj = jsonObj.getString("message");
                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void clientError() {
                    // Errors and failures both map to code 100, which the handler shows as a
                    // network-settings toast.
                    handler.sendEmptyMessage(100);
                }

                @Override
                public void clientFailed() {
                    handler.sendEmptyMessage(100);
                }
            });
            cpt.start();
        }
        
        /**
         * new Handler() binds to the Looper of the thread that builds this holder, which is the
         * thread running getView.
         */
        Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                
                // status 1 shows the message and adds one to the matching counter. status 0 only
                // shows the message. status -1 opens the login screen. 100 is a failed request.
                switch (msg.what) {
                case 0:            
                    ToastDialog toastDialog = new ToastDialog(context, R.style.Translucent_NoTitle, (String) msg.obj);
                    toastDialog.show();
                    break;
                case 1:
                    toastDialog = new ToastDialog(context, R.style.Translucent_NoTitle, (String) msg.obj);
                    toastDialog.show();
                    // Only status 1 changes the on-screen counter, and it adds one locally instead
                    // of reading a new value from the server.
                    countOp(msg.arg1);
                    break;
                case -1: // 重新登录
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                    break;
                case 100: // 网络错误
                    new ToastDialog(context, R.style.Translucent_NoTitle, "请检查网络设置").show();
                    break;
                default:
                    break;
                }
            }
        };
        
        private void countOp(int type) {
            switch (type) {
            case 0:
                // This works because setView puts the bare countAgree and countDisagree values in
                // these views, so "12" becomes "13". Any non-numeric text makes parseInt throw.
                int i = Integer.parseInt(praise.getText().toString());
                praise.setText("" + ++i);
                break;
            case 1:
                int j = Integer.parseInt(step.getText().toString());
                step.setText("" + ++j);
                break;
            default:
                break;
            }
        }
        
        private void initView(View v) {
            textView = (TextView) v.findViewById(R.id.company_post_item_title);
            avatar = (CircleImageView) v.findViewById(R.id.company_post_avatar);
            name = (TextView) v.findViewById(R.id.comapny_post_user);
            comment = (TextView) v.findViewById(R.id.comapny_post_comment);
            praise = (TextView) v.findViewById(R.id.company_post_praise);
            step = (TextView) v.findViewById(R.id.company_post_step);
            gridView = (LinearLayout) v.findViewById(R.id.company_post_item_gridview);
            linearLayout = (LinearLayout) v.findViewById(R.id.comapny_post_hisdetail);
            content = (TextView) v.findViewById(R.id.company_post_item_content);
        }

        @SuppressWarnings("unchecked")
        private void setView() {
            String str = (String) map.get("title");
            // isTop is optional and counts as false when the key is absent, while isElite is cast
            // directly.
            if (map.containsKey("isTop") && (boolean) map.get("isTop")) {
                str = HOT + " " + str;
            }
            // ELITE is prepended after HOT, so a post with both flags reads ELITE, then HOT, then
            // the title.
            if ((boolean) map.get("isElite")) {
                str = ELITE + " " + str;
            }
            SpannableString styledText = new SpannableString(str);
            
            // Icons are sized to the title's line height minus 2dp so they fit within one line.
            // For example, 48px at density 2 gives 44.
            int height = textView.getLineHeight();  // 获取高度
            
            try {
                height -= dip2px(2);
            } catch (Exception ex) {
                height -= dip2px(2);
            }
            
            // 加精
            if ((boolean) map.get("isElite")) {
                Drawable drawable = context.getResources().getDrawable(R.mipmap.jing_t);  
                // The width keeps the drawable's aspect ratio: a height of 44 with a 60x30
                // drawable gives a width of 88.
                drawable.setBounds(0, 0, height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight(), height);
                ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);  
                // The span covers the ELITE text located by indexOf, so the icon replaces those
                // characters on screen.
                styledText.setSpan(span, str.indexOf(ELITE), str.indexOf(ELITE) + ELITE.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // 置顶
            if (map.containsKey("isTop") && (boolean) map.get("isTop")) {
                Drawable drawable = context.getResources().getDrawable(R.mipmap.zhiding_t);  
                drawable.setBounds(0, 0, height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight(), height);
                ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);  
                styledText.setSpan(span, str.indexOf(HOT), str.indexOf(HOT) + HOT.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            
            textView.setText(styledText);
            name.setText((String) map.get("username"));
            content.setText((String) map.get("content"));
            comment.setText((String) map.get("countReply"));
            
            praise.setText((String) map.get("countAgree"));
            // commentId and heId are copied into finals so each listener keeps this post's values
            // after map moves on to other rows.
            final String commentId = (String) map.get("commentId");
            
            step.setText((String) map.get("countDisagree"));
            
            // 赞
            praise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPS(0, commentId);
                }
            });
            
            // 踩
            step.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPS(1, commentId);
                }
            });
            
            imageLoader.displayImage((String) map.get("avatar"), avatar, options, null);
            
            final String heId = (String) map.get("userId");
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the author area opens HeDetailActivity for that author, except when
                    // the author is the user whose page is shown.
                    if (!userId.equals(heId)) {
                        Intent intent = new Intent(context, HeDetailActivity.class);
                        intent.putExtra("userId", heId);
                        context.startActivity(intent);
                    }
                }
            });
            
            List<Map<String, String>> list = (List<Map<String, String>>) map.get("pictureList");
            // The area is cleared first because a recycled row would otherwise keep the previous
            // post's thumbnails.
            gridView.removeAllViews();
            if (list != null) {
                // At most the first three "thumbnail" URLs are shown, and a null list leaves the
                // area empty.
                for (int i = 0; i < (list.size() > 3 ? 3 : list.size()); i++) {
                    View view = View.inflate(context, R.layout.imageview_send_post, null);
                    RoundAngleImageView iv = (RoundAngleImageView) view.findViewById(R.id.send_post_imageview);
                    imageLoader.displayImage(list.get(i).get("thumbnail"), iv, options, null);
                    gridView.addView(view);
                }
            }
        }
    }
    
    /**
     * Converts dp to pixels by multiplying by the screen density and adding 0.5 before truncating,
     * which rounds to the nearest pixel. For example, 2dp at density 2.75 gives 6.0, which becomes
     * 6.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
