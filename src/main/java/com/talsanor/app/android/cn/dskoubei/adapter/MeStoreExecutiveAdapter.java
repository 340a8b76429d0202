/*
 * Turns a list of saved executive maps into rows showing a rounded avatar, real name and title,
 * each with its own cancel control. Views are found once per inflated row and kept in the tag,
 * while setView binds the data and the listener again on every reuse. Confirming the dialog sends
 * the managerId, the type marker "2" and the row position to getCancelStore().cancelStore from the
 * AttentionAdapter superclass.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.OutLoginDialog;
import com.talsanor.app.android.cn.dskoubei.object.AttentionAdapter;

import java.util.List;
import java.util.Map;

public class MeStoreExecutiveAdapter extends AttentionAdapter {
    Context context;
    DisplayImageOptions options;
    ImageLoader imageLoader;

    /**
     * Same fallback images and caching as the company adapters, but drawn through
     * RoundedBitmapDisplayer with a corner radius of 20 pixels.
     */
    public MeStoreExecutiveAdapter( Context context,List<Map<String, Object>> list) {
        super.setList(list);
        this.context = context;
        this.options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.company_default)
                .showImageForEmptyUri(R.drawable.company_default)
                .showImageOnFail(R.drawable.company_default).cacheInMemory(true)
                .cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(20)).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag viewTag = null;
        // Views are looked up only when a row is inflated; reused rows take the stored tag, so
        // every row this adapter hands out carries a ViewTag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.me_visitor_listview_item, null);
            viewTag = new ViewTag();
            viewTag.initView(convertView);
            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag) convertView.getTag();
        }
        viewTag.setView(position);
        return convertView;
    }

    class ViewTag {
        ImageView avatar;
        TextView name;
        /**
         * Holds the title text view; the row index arrives in setView as i.
         */
        TextView position;
        TextView cancel;
        Map<String, Object> map;

        private void initView(View view) {
            this.avatar = (ImageView) view.findViewById(R.id.me_visitor_listview_avatar);
            this.name = (TextView) view.findViewById(R.id.me_visitor_listview_username);
            this.position = (TextView) view.findViewById(R.id.me_visitor_listview_position);
            this.cancel = (TextView) view.findViewById(R.id.me_visitor_listview_cancel);
        }

        private void setView(final int i) {
            map = getList().get(i);
            imageLoader.displayImage((String) map.get("avatar"), avatar, options, null);
            name.setText((String) map.get("realName"));
            position.setText((String) map.get("title"));
             // Copied into a final local so the listener keeps this item's id after a later bind
             // reassigns the tag's map field.
             final String managerId = (String) map.get("managerId");
            // A new listener is set on every bind, replacing the one from the item previously
            // shown in this recycled row.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = i;
                    OutLoginDialog outLoginDialog = new OutLoginDialog(context, "是否确认取消收藏？");
                    outLoginDialog.setOnMyClick(new OutLoginDialog.OnMyClick() {
                        @Override
                        public void positive() {
                            // The negative choice does nothing, so dismissing the dialog leaves
                            // the list unchanged.
                            getCancelStore().cancelStore(managerId, "2",position);
                        }
                        @Override
                        public void negative() {

                        }
                    });
                    outLoginDialog.show();
                }
            });
        }
    }
}
