/*
 * Shows MyData rows, both date headings and records, through its own adapter. After the normal
 * drawing, it paints a copy of the heading that owns the first visible row at the top of the list.
 * When the next heading scrolls up into that copy, the copy is shifted up by the overlap, so the
 * new heading appears to push it away.
 */
package com.talsanor.app.android.cn.dskoubei.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.object.MyData;

import java.util.ArrayList;

/**
 * 分组列表：分组标题行和记录行，当前分组的标题固定在列表顶部。
 */
public class PinnedSectionListView extends ListView {

    private SectionAdapter adapter;
    private View pinnedView;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The first call creates and sets the adapter; later calls only swap its list and refresh.
     */
    public void upData(ArrayList<MyData> list) {
        if (adapter == null) {
            adapter = new SectionAdapter();
            adapter.list = list;
            setAdapter(adapter);
        } else {
            adapter.list = list;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (adapter == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        int section = first;
        // Walks back from the first visible row to the nearest heading; for rows heading, record,
        // record with row 2 on top, section ends at 0.
        while (section >= 0 && adapter.getItemViewType(section) != MyData.SECTION) {
            section--;
        }
        // With no heading above there is nothing to pin, and a heading that is itself the top row
        // and fully in view needs no copy.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        // The pinned copy is passed back as convertView, so the same heading view is reused on
        // every frame; it only ever holds headings.
        pinnedView = adapter.getView(section, pinnedView, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // An exact width for the list's content area and an unspecified height let the heading
        // take its natural height, even though it is not attached to the list.
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        // 下一个分组标题顶上来时把固定的标题推上去
        int offset = getPaddingTop();
        for (int i = 1; i < getChildCount(); i++) {
            // Only the first heading below the top row matters: with padding 0, a pinned height of
            // 40 and that heading's top at 25, offset becomes -15 and the copy is drawn 15 px
            // above the top.
            if (adapter.getItemViewType(first + i) == MyData.SECTION) {
                int top = getChildAt(i).getTop();
                if (top < offset + pinnedView.getHeight()) {
                    offset = top - pinnedView.getHeight();
                }
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), offset);
        pinnedView.draw(canvas);
        canvas.restore();
    }

    class SectionAdapter extends BaseAdapter {
        ArrayList<MyData> list;

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types match the type values 0 and 1, which ListView uses to recycle heading
            // views and record views separately.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return list.get(position).type;
        }

        @Override
        public boolean isEnabled(int position) {
            // Heading rows can't be clicked or selected.
            return getItemViewType(position) != MyData.SECTION;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyData data = list.get(position);
            Context context = parent.getContext();
            int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
            if (data.type == MyData.SECTION) {
                // The cast holds because recycling is done per view type, so a heading only ever
                // gets back a heading view.
                TextView title = (TextView) convertView;
                if (title == null) {
                    title = new TextView(context);
                    // 固定在顶部的那份不在列表里，也要有LayoutParams
                    title.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    title.setBackgroundColor(Color.rgb(238, 238, 238));
                    title.setTextColor(Color.rgb(102, 102, 102));
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    title.setPadding(padding, padding / 2, padding, padding / 2);
                }
                title.setText(data.date);
                return title;
            }
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(context);
                row.setBackgroundColor(Color.WHITE);
                row.setPadding(padding, padding, padding, padding);
                TextView time = new TextView(context);
                time.setTextColor(Color.rgb(153, 153, 153));
                row.addView(time, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                TextView reason = new TextView(context);
                reason.setTextColor(Color.rgb(51, 51, 51));
                reason.setPadding(padding, 0, 0, 0);
                // Width 0 with weight 1 gives the reason the rest of the row after the time.
                row.addView(reason, new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            ((TextView) row.getChildAt(0)).setText(data.time);
            ((TextView) row.getChildAt(1)).setText(data.reason);
            return row;
        }
    }
}
