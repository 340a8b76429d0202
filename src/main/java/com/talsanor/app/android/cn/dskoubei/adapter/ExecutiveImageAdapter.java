/*
 * Fills a grid with one item per string map, using its "avatar" URL, "realName" and "title" values
 * in a company_gridview_imageview_item layout. getView inflates an item only when there is no view
 * to reuse, keeps the child views in a ViewTag stored as the view's tag, and on reuse only rebinds
 * the new position's map. Images go through the shared ImageLoader singleton, with rounded corners
 * and company_default shown while loading, for an empty URI and on failure.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talsanor.app.android.cn.dskoubei.R;

import java.util.List;
import java.util.Map;

public class ExecutiveImageAdapter extends BaseAdapter {
    Context context;
    
    List<Map<String, String>> list;
    
    ImageLoader imageLoader;
    DisplayImageOptions options; 

    /**
     * Replaces the backing list; getCount and setView read this field directly, so the grid shows
     * the new rows once the view is refreshed.
     */
    public void setList(List<Map<String, String>> list) {
        this.list = list;
    }

    public ExecutiveImageAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
        
        // Corner radius 20 is passed to RoundedBitmapDisplayer, and images are cached both in
        // memory and on disc.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.company_default)
                .showImageForEmptyUri(R.drawable.company_default)
                .showImageOnFail(R.drawable.company_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows nothing instead of failing.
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
        ViewTag viewTag = null;
        // Only a freshly inflated view gets a new ViewTag; a recycled view already carries the tag
        // set in this branch.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.company_gridview_imageview_item, null);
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
        ImageView imageView;
        TextView name;
        TextView position;

        public void initView(View v) {
            imageView = (ImageView) v.findViewById(R.id.comment_gridview_img);
            name = (TextView) v.findViewById(R.id.comment_gridview_name);
            position = (TextView) v.findViewById(R.id.comment_gridview_position);
        }

        @SuppressWarnings("deprecation")
        public void setView(int position) {
            // The map is read anew on every bind, so a recycled item never keeps the previous
            // entry's text.
            Map<String, String> map = list.get(position);
            imageLoader.displayImage(map.get("avatar"), imageView, options, null);
            name.setText(map.get("realName"));
            // this.position is the title TextView; the bare name is the int parameter that shadows
            // it.
            this.position.setText(map.get("title"));
        }
    }
}
