package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;

import java.util.List;
import java.util.Map;

/**
 * Banner pager. With data the page count is endless and page n shows list.get(n % size); the
 * callers start at page 100 and move one page on every 3 s. Clicks are handled by the callers'
 * OnTouchListener on the ViewPager, so the item views take no touches.
 */
public class PraiseAdsAdapter extends PagerAdapter {
    Context context;

    List<Map<String, String>> list;

    ViewPager viewPager;

    ImageLoader imageLoader;
    DisplayImageOptions options;

    public void setList(List<Map<String, String>> list) {
        this.list = list;
    }

    public PraiseAdsAdapter(Context context, List<Map<String, String>> list, ViewPager viewPager) {
        this.context = context;
        this.list = list;
        this.viewPager = viewPager;

        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    @Override
    public int getCount() {
        // An empty or null list gives zero pages, so instantiateItem never takes a modulus by
        // zero.
        return list == null || list.size() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // A new list rebuilds the pages instead of keeping the old images.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = View.inflate(context, R.layout.praise_ads_viewpager_item, null);
        ImageView image = (ImageView) view.findViewById(R.id.praise_ads_img);
        // The page number wraps around the list; for example, page 100 with 3 banners shows list
        // item 1.
        imageLoader.displayImage(list.get(position % list.size()).get("image"), image, options);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
