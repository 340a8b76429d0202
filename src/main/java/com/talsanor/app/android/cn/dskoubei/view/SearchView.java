/*
 * Sets up a single-line TextView as a search bar in its constructor. It applies the styled hint
 * colour and size when they are given, a default hint when none is set, and centring when the
 * layout left the default gravity.
 */
package com.talsanor.app.android.cn.dskoubei.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.R;

/**
 * 搜索栏：显示搜索提示，点击后由调用者打开搜索页面。
 */
public class SearchView extends TextView {

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.searchedit);
        if (a.hasValue(R.styleable.searchedit_textColor)) {
            setHintTextColor(a.getColor(R.styleable.searchedit_textColor, 0));
        }
        if (a.hasValue(R.styleable.searchedit_textSize)) {
            // getDimension already returns pixels, so the PX unit keeps the size from being scaled
            // by density a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.searchedit_textSize, 0));
        }
        a.recycle();
        // The default applies only when the layout gave no hint.
        if (getHint() == null) {
            setHint("搜索帖子");
        }
        // 布局没给gravity时提示居中
        if (getGravity() == (Gravity.TOP | Gravity.START)) {
            setGravity(Gravity.CENTER);
        }
        setSingleLine(true);
    }
}
