/*
 * Gives PullToRefreshBase a ListView whose first row is a header frame holding the pull-down hint
 * text. It tells the base when that list sits at its top or bottom edge, and it shows only the
 * pull-down hint. The setters pass the adapter and listeners on to the inner list.
 */
package com.talsanor.app.android.cn.dskoubei.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 可下拉刷新、上拉加载的ListView。内部ListView的第0行是下拉提示的头部，
 * 所以没有自己头部的列表点击时用position - 1。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    TextView headerText;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // The same attributes style the inner list, and the id android.R.id.list lets code find it
        // by that id.
        ListView lv = new ListView(context, attrs);
        lv.setId(android.R.id.list);
        // 头部包一层FrameLayout，平时隐藏提示文字，行高为0
        FrameLayout frame = new FrameLayout(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        headerText.setTextColor(Color.GRAY);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        headerText.setPadding(0, padding, 0, padding);
        headerText.setText("下拉刷新");
        headerText.setVisibility(View.GONE);
        frame.addView(headerText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Passing false makes the header row not selectable, so clicks on it are ignored.
        lv.addHeaderView(frame, null, false);
        return lv;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        // An empty list counts as being at both edges, so either pull can start.
        if (lv.getChildCount() == 0) {
            return true;
        }
        // The list is at the top only when row 0, the header, is visible and not scrolled above
        // the top padding.
        return lv.getFirstVisiblePosition() == 0
                && lv.getChildAt(0).getTop() >= lv.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = getRefreshableView();
        if (lv.getChildCount() == 0) {
            return true;
        }
        // The list is at the bottom only when the last row is visible and ends within the bottom
        // padding.
        return lv.getLastVisiblePosition() == lv.getCount() - 1
                && lv.getChildAt(lv.getChildCount() - 1).getBottom()
                <= lv.getHeight() - lv.getPaddingBottom();
    }

    @Override
    protected void showIndicator(boolean fromStart, String text) {
        // 上拉时头部不在视野里，只更新下拉的提示
        if (!fromStart) {
            return;
        }
        if (text == null) {
            // Null restores the default text before hiding, so the next pull starts from that
            // text.
            headerText.setText("下拉刷新");
            headerText.setVisibility(View.GONE);
        } else {
            headerText.setText(text);
            headerText.setVisibility(View.VISIBLE);
        }
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }
}
