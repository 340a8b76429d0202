/*
 * Shows a list of image addresses as swipeable full-screen pages. onCreate builds a ViewPager
 * whose adapter makes one ImageView per page on demand, loads the image through the shared
 * Universal Image Loader instance with memory and disk caching, and dismisses the dialog when a
 * page is tapped. The list field is shared with the adapter, so setPath can swap it and force
 * every page to be rebuilt. setPath and setPosition use views that are created in onCreate, so
 * they only work once show() has run.
 */
package com.talsanor.app.android.cn.dskoubei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;

import java.util.List;

/**
 * <pre>
 *     desc   : 全屏查看大图，左右滑动切换，点击关闭
 * </pre>
 */
public class ImageDialog extends Dialog {
    List<String> list;
    ViewPager viewPager;
    PagerAdapter adapter;
    ImageLoader imageLoader;
    DisplayImageOptions options;

    public ImageDialog(Context context, int theme, List<String> list) {
        super(context, theme);
        this.list = list;
        // Both caches are on, so opening the same image again reuses the copy already fetched.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image);
        viewPager = (ViewPager) findViewById(R.id.dialog_viewpager);
        // getCount reads the list field on every call, which is what lets setPath replace the
        // list; a null list gives zero pages.
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return list == null ? 0 : list.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView itself, so the match is by identity.
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                // 换了图片列表后重建所有页面
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Every page gets a fresh ImageView, and destroyItem removes it again when the
                // pager drops the page.
                ImageView imageView = new ImageView(getContext());
                imageLoader.displayImage(list.get(position), imageView, options);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };
        viewPager.setAdapter(adapter);
    }

    /**
     * 在show()之后调用
     */
    public void setPath(List<String> list) {
        this.list = list;
        adapter.notifyDataSetChanged();
    }

    /**
     * 在show()之后调用，显示第position张
     */
    public void setPosition(int position) {
        viewPager.setCurrentItem(position, false);
    }
}
