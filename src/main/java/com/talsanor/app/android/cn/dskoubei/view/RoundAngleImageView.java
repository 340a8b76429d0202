/*
 * Clips everything the ImageView draws to a rounded rectangle that fills the view. The constructor
 * reads the corner radii once from layout attributes, and every draw reuses them.
 */
package com.talsanor.app.android.cn.dskoubei.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talsanor.app.android.cn.dskoubei.R;

/**
 * 圆角图片：四个角按roundWidth、roundHeight裁成圆角，默认5dp。
 */
public class RoundAngleImageView extends ImageView {

    /**
     * Path and rect are reused, so onDraw allocates nothing. Both are rebuilt from the current
     * size on each draw, so a resize is picked up.
     */
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private float roundWidth;
    private float roundHeight;

    public RoundAngleImageView(Context context) {
        this(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
        // The radii are in pixels. A missing attribute falls back to 5dp truncated to int, e.g. 15
        // px at density 3.0 or 7 px at 1.5.
        roundWidth = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundWidth, (int) (5 * density));
        roundHeight = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundHeight, (int) (5 * density));
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, roundWidth, roundHeight, Path.Direction.CW);
        // save and restore bracket the clip, so it affects only what super.onDraw paints.
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}
