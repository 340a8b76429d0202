/*
 * Holds two helpers: a test for blank strings, and a sizing step that lays a GridView's items out
 * in a single row.
 */
package com.talsanor.app.android.cn.dskoubei.tool;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

public class Util {

    public static boolean isEmpty(String s) {
        // Strings of only whitespace count as empty too.
        return s == null || s.trim().length() == 0;
    }

    /**
     * 让GridView的列数等于条目数，宽度为各列之和，放进横向滚动的容器里排成一行
     */
    public static void setGridViewWidth(GridView gridView) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int width = 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, gridView);
            // Specs of 0 mean unspecified, so each item reports its natural width; three items of
            // 80 px give a 240 px grid with 3 columns.
            item.measure(0, 0);
            width += item.getMeasuredWidth();
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.width = width;
        gridView.setLayoutParams(params);
        gridView.setNumColumns(Math.max(count, 1));
    }
}
