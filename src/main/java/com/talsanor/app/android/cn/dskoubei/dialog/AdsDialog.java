/*
 * Full-screen dialog that pages through a list of ads. Each map needs an image URL and an
 * objectType, plus objectId or outerUrl depending on the type. setList should come before the
 * first show, since onCreate installs an adapter that reads list directly and is never notified of
 * changes. Tapping an ad calls open, which builds an intent for a viewer app, PostDetailActivity,
 * CompanyActivity or ActActivity, starts it and dismisses the dialog; the close view dismisses
 * without opening anything.
 */
package com.talsanor.app.android.cn.dskoubei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.talsanor.app.android.cn.dskoubei.activity.ActActivity;
import com.talsanor.app.android.cn.dskoubei.activity.CompanyActivity;
import com.talsanor.app.android.cn.dskoubei.activity.PostDetailActivity;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 *     desc   : 启动后弹出的全屏广告，多条时左右滑动，点击广告打开对应页面
 * </pre>
 */
public class AdsDialog extends Dialog {
    List<Map<String, String>> list;
    ViewPager viewPager;
    View close;
    ImageLoader imageLoader;
    DisplayImageOptions options;

    /**
     * Each dialog builds its own display options with memory and disk caching, while the loader
     * itself is the shared singleton.
     */
    public AdsDialog(Context context, int theme) {
        super(context, theme);
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    public void setList(List<Map<String, String>> list) {
        this.list = list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image);
        close = findViewById(R.id.ads_close);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.dialog_viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A null list shows no pages instead of throwing.
                return list == null ? 0 : list.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The map is captured as final so that each page's click opens its own ad.
                final Map<String, String> map = list.get(position);
                // Pages are plain ImageViews created per position and removed again in
                // destroyItem, so only the pages the ViewPager keeps alive exist at one time.
                ImageView imageView = new ImageView(getContext());
                imageLoader.displayImage(map.get("image"), imageView, options);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        open(map);
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    /**
     * 按objectType打开广告：0外部链接，1帖子，2公司，3活动
     */
    private void open(Map<String, String> map) {
        Intent intent = new Intent();
        // objectType must be a decimal integer. For example, "2" with objectId "15" opens
        // CompanyActivity with companyId "15" and goMain false. An unknown type returns before
        // dismiss, so the dialog stays open.
        switch (Integer.parseInt(map.get("objectType"))) {
            case 0:
                // Type 0 hands outerUrl to whichever app handles ACTION_VIEW for that URI.
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(map.get("outerUrl")));
                break;
            case 1:// 帖子
                intent.putExtra("commentId", map.get("objectId"));
                // goMain is set to false for posts and companies; the activity for type 3 receives
                // only the url.
                intent.putExtra("goMain", false);
                intent.setClass(getContext(), PostDetailActivity.class);
                break;
            case 2:// 公司
                intent.putExtra("companyId", map.get("objectId"));
                intent.putExtra("goMain", false);
                intent.setClass(getContext(), CompanyActivity.class);
                break;
            case 3:// 活动
                intent.putExtra("url", map.get("outerUrl"));
                intent.setClass(getContext(), ActActivity.class);
                break;
            default:
                return;
        }
        // A failed start, such as no app for an external link, is swallowed so that the dialog
        // still closes.
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
        }
        dismiss();
    }
}
