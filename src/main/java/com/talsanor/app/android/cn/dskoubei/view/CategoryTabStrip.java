/*
 * Keeps a row of text tabs in step with a ViewPager. setViewPager builds one tab per adapter page,
 * and a tab click moves the pager. When the page changes, the matching tab is highlighted and
 * scrolled into view, and the position is passed to adapter.show.
 */
package com.talsanor.app.android.cn.dskoubei.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.adapter.PraiseAdapter;

/**
 * 分类标签栏：每页一个标签，点击标签切换页面，页面切换时高亮标签并通知adapter.show(position)。
 */
public class CategoryTabStrip extends HorizontalScrollView {

    private static final int TEXT_COLOR = Color.rgb(102, 102, 102);
    private static final int HIGHLIGHT_COLOR = Color.rgb(23, 123, 239);

    private LinearLayout tabsContainer;
    private ViewPager pager;

    public CategoryTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager, final PraiseAdapter adapter) {
        this.pager = pager;
        // Calling this again rebuilds the tabs from scratch for the new pager and adapter.
        tabsContainer.removeAllViews();
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tab.setPadding(padding, 0, padding, 0);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CategoryTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives each tab an equal share of the strip's width.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // This replaces any listener already set on the pager.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                adapter.show(position);
            }
        });
        // No page change fires for the starting page, so it is highlighted directly here, and
        // adapter.show is not called for it.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            // Every tab is reset on each call, so at most one stays highlighted.
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? HIGHLIGHT_COLOR : TEXT_COLOR);
        }
        View selected = tabsContainer.getChildAt(position);
        // A position that has no tab, such as one past the end, just skips the scrolling.
        if (selected != null) {
            smoothScrollTo(selected.getLeft(), 0);
        }
    }
}
