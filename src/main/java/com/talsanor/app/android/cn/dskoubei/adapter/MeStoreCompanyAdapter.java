/*
 * Turns a list of saved company maps into rows with a logo, name, comment and vote counts, a
 * ranking place and a percentage, and lets the user remove a company from the saved list. The list
 * is held by the AttentionAdapter superclass, set in the constructor and read back through
 * getList() when a row is bound. Each row's cancel area opens a confirmation dialog; on confirm,
 * the row's companyId, the type marker "1" and its position go to getCancelStore().cancelStore.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.OutLoginDialog;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.object.AttentionAdapter;

import java.util.List;
import java.util.Map;

public class MeStoreCompanyAdapter extends AttentionAdapter {
    Context context;
    DisplayImageOptions options;
    ImageLoader imageLoader;
    HttpComplete httpComplete;

    public void setHttpComplete(HttpComplete httpComplete) {
        this.httpComplete = httpComplete;
    }

    /**
     * The list goes to the superclass first, so getList() returns it during binding; the image
     * options use the same company_default fallbacks and caching as the mixed adapter.
     */
    public MeStoreCompanyAdapter(Context context,List<Map<String, Object>> list) {
        super.setList(list);
        this.context = context;
        this.options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.company_default)
                .showImageForEmptyUri(R.drawable.company_default)
                .showImageOnFail(R.drawable.company_default).cacheInMemory(true)
                .cacheOnDisc(true).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag viewTag = null;
        if (convertView == null) {
            viewTag = new ViewTag();
            // The tag is attached before its views are found; initView still runs below on every
            // bind, so views are looked up again even when a row is reused.
            convertView = View.inflate(context, R.layout.fragment_me_praise_company_item, null);
            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag) convertView.getTag();
        }
        viewTag.initView(convertView);
        // setView has to run before setOnClick, because setOnClick reads the map and position that
        // setView stores on the tag.
        viewTag.setView(position);
        viewTag.setOnClick();
        return convertView;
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
        /**
         * Position and map of the item last bound to this row, kept so the click listener built in
         * setOnClick acts on the right entry.
         */
        int position;
        Map<String,Object> map;
        public void initView(View view) {
            this.icon = (ImageView) view.findViewById(R.id.me_praise_company_icon);
            this.rank = (TextView) view.findViewById(R.id.me_praise_company_rank);
            this.name = (TextView) view.findViewById(R.id.me_praise_company_name);
            this.comment = (TextView) view.findViewById(R.id.me_praise_company_comment);
            this.praise = (TextView) view.findViewById(R.id.me_praise_company_praise);
            this.step = (TextView) view.findViewById(R.id.me_praise_company_step);
            this.opinion = (TextView) view.findViewById(R.id.me_praise_company_opinion);
            this.linearLayout = (LinearLayout) view.findViewById(R.id.me_praise_company_cancel);
        }
        private void setOnClick() {
            final String companyId = (String) map.get("companyId");
            // Copied into final locals so the listener keeps this bind's id and position even
            // after the tag is rebound to another item.
            final int index =position;
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OutLoginDialog outLoginDialog = new OutLoginDialog(context, "是否确认取消收藏？");
                    outLoginDialog.setOnMyClick(new OutLoginDialog.OnMyClick() {
                        @Override
                        public void positive() {
                            // Type "1" marks a company; the executive adapter sends "2" for its
                            // rows.
                            getCancelStore().cancelStore(companyId, "1",index);
                        }

                        @Override
                        public void negative() {

                        }
                    });
                    outLoginDialog.show();
                }
            });
            linearLayout.setVisibility(View.VISIBLE);
        }

        public void setView(int position) {
            this.position = position;
             this.map = getList().get(position);
            imageLoader.displayImage((String) map.get("logoSmall"), icon, options, null);
            name.setText((String) map.get("name"));
            comment.setText("评论" + map.get("countComment"));
            praise.setText("赞" + map.get("countAgree"));
            step.setText("踩" + map.get("countDisagree"));

            // Places up to 3 are drawn red and higher ones light grey; a non-numeric sequence
            // throws NumberFormatException.
            int sequence = Integer.parseInt((String) map.get("sequence"));
            if (sequence > 3) {
                this.rank.setTextColor(Color.rgb(234, 234, 234));
            } else {
                this.rank.setTextColor(Color.rgb(253, 104, 98));
            }
            this.rank.setText((String) map.get("sequence"));

            //百分比显示
            String rank = (String) map.get("rank");
            // The decimal part is truncated: "64.2" shows as "64%", with "64" enlarged 1.5 times.
            if (rank.contains(".")) {
                rank = rank.substring(0, rank.indexOf("."));
            }
            rank += "%";
            SpannableString spannableString = new SpannableString(rank);
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.5f);
            spannableString.setSpan(relativeSizeSpan, 0, rank.indexOf("%"), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            this.opinion.setText(spannableString);
        }
    }

}
