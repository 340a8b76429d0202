/*
 * Shows its child views one at a time and moves to the next every 3 seconds; setViews swaps in a
 * new set of children.
 */
package com.talsanor.app.android.cn.dskoubei.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.List;

/**
 * 循环滚动的视图：一次显示一个子视图，每隔3秒换下一个，最后一个之后回到第一个。
 * 子视图由CycleScrollAdapter生成。
 */
public class CycleScrollView<T> extends ViewFlipper {

    public CycleScrollView(Context context) {
        super(context);
    }

    public CycleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setViews(List<View> views) {
        stopFlipping();
        removeAllViews();
        for (View view : views) {
            addView(view);
        }
        setFlipInterval(3000);
        // With one view or none, flipping stays stopped.
        if (views.size() > 1) {
            startFlipping();
        }
    }
}
