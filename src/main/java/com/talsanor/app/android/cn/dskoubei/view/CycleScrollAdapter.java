/*
 * Builds the child views of a CycleScrollView from a list of items and hands them over in one
 * batch; each item gets one view made by getView and filled by bindView.
 */
package com.talsanor.app.android.cn.dskoubei.view;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 为CycleScrollView生成子视图：每条数据getView()一个视图，bindView()绑定数据。
 */
public abstract class CycleScrollAdapter<T> {

    protected Context mContext;
    private CycleScrollView<T> mCycleScrollView;

    public CycleScrollAdapter(List<T> list, CycleScrollView<T> cycleScrollView, Context context) {
        mContext = context;
        mCycleScrollView = cycleScrollView;
        // This runs from the constructor, before any subclass constructor body, so getView and
        // bindView can't use fields that a subclass sets there.
        initView(list);
    }

    protected void initView(List<T> list) {
        List<View> views = new ArrayList<View>();
        if (list != null) {
            for (T info : list) {
                View view = getView(info);
                bindView(view, info);
                views.add(view);
            }
        }
        mCycleScrollView.setViews(views);
    }

    public abstract void bindView(View view, T info);

    public abstract View getView(T info);
}
