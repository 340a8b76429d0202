/*
 * Grid adapter that shows one rounded thumbnail per map in list, loaded through the shared
 * Universal Image Loader with memory and disk caching. Rows reuse convertView and keep their
 * ImageView in the view tag, so findViewById runs only when a new row is inflated. setList only
 * swaps the reference; the grid redraws only after notifyDataSetChanged is called.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talsanor.app.android.cn.dskoubei.R;

import java.util.List;
import java.util.Map;

/**
 * Grid adapter for pictures. Each item is a map with the keys path and thumbnail; the grid shows
 * the thumbnail, and item n is list item n, so callers can open the path at the clicked position.
 */
public class CompanyImageAdapter extends BaseAdapter {
    Context context;

    List<Map<String, String>> list;

    ImageLoader imageLoader;
    DisplayImageOptions options;

    public void setList(List<Map<String, String>> list) {
        this.list = list;
    }

    public CompanyImageAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;

        // The company placeholder covers loading, an empty URL and failure;
        // RoundedBitmapDisplayer(10) rounds the corners by 10 pixels.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.company_default)
                .showImageForEmptyUri(R.drawable.company_default)
                .showImageOnFail(R.drawable.company_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows nothing before setList is called or when
        // there is no data.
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
        ImageView imageView;
        // The tag set on a freshly inflated row is read back when that row is recycled, which
        // relies on every row view coming from this method.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.comment_gridview_item, null);
            imageView = (ImageView) convertView.findViewById(R.id.comment_gridview_img);
            convertView.setTag(imageView);
        } else {
            imageView = (ImageView) convertView.getTag();
        }
        // Only the thumbnail key is read; a missing key gives null, which the empty-URI option
        // shows as the placeholder.
        imageLoader.displayImage(list.get(position).get("thumbnail"), imageView, options, null);
        return convertView;
    }
}
