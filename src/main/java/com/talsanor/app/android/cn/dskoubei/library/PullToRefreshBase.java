/*
 * Wraps one scrollable child, made by the subclass, in a vertical container and turns a vertical
 * drag past the child's edge into a refresh. onInterceptTouchEvent watches moves and takes over
 * the gesture once the finger passes the touch slop in an allowed direction while the subclass
 * reports that the content sits at that edge. onTouchEvent then updates the hint, and on release
 * beyond the pull distance it calls setRefreshing, which notifies the listener. The refreshing
 * flag blocks new pulls until onRefreshComplete clears it and hides both hints.
 */
package com.talsanor.app.android.cn.dskoubei.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.talsanor.app.android.cn.dskoubei.R;

/**
 * 下拉刷新、上拉加载的容器：里面放一个可滚动的View，拉过头松手后回调监听器，
 * 直到onRefreshComplete()之前都处于刷新状态。模式来自布局的ptr:ptrMode。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    // ptrMode的取值
    static final int MODE_PULL_FROM_START = 0x1;
    /**
     * Modes are bits, so a ptrMode of 3 allows both directions.
     */
    static final int MODE_PULL_FROM_END = 0x2;

    // 拉动超过这个距离(dp)松手才刷新
    static final int PULL_DISTANCE = 60;

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    T mRefreshableView;
    int mMode;
    boolean mRefreshing = false;
    OnRefreshListener<T> mOnRefreshListener;
    OnRefreshListener2<T> mOnRefreshListener2;

    private float mInitialMotionY;
    private boolean mIsBeingDragged = false;
    private boolean mPullFromStart;
    private int mTouchSlop;
    private int mPullDistance;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        // Without ptrMode in the layout, only pull-down is allowed.
        mMode = a.getInt(R.styleable.PullToRefresh_ptrMode, MODE_PULL_FROM_START);
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Converts dp to pixels: 60 dp at density 2 gives 120 px.
        mPullDistance = (int) (PULL_DISTANCE * context.getResources().getDisplayMetrics().density);
        // The child is created and added inside this constructor, so the subclass's
        // createRefreshableView runs before the subclass constructor's own body.
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 内容是否已在顶端，可以开始下拉 */
    protected abstract boolean isReadyForPullStart();

    /** 内容是否已在底端，可以开始上拉 */
    protected abstract boolean isReadyForPullEnd();

    /** 更新提示：text为null时隐藏 */
    protected abstract void showIndicator(boolean fromStart, String text);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    /**
     * Setting either kind of listener clears the other, so at most one is ever called.
     */
    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * 拉过头松手时调用：fromStart为true是下拉刷新，false是上拉加载。
     * 模式不允许的方向、或正在刷新时不做任何事。
     */
    public void setRefreshing(boolean fromStart) {
        if (mRefreshing || !isPullAllowed(fromStart)) {
            return;
        }
        mRefreshing = true;
        showIndicator(fromStart, fromStart ? "正在刷新..." : "正在加载...");
        // The single-method listener gets both directions; the two-method listener is told which
        // one it was.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (fromStart) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        showIndicator(true, null);
        showIndicator(false, null);
    }

    private boolean isPullAllowed(boolean fromStart) {
        return (mMode & (fromStart ? MODE_PULL_FROM_START : MODE_PULL_FROM_END)) != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, no gesture is taken over, so the child scrolls normally.
        if (mRefreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down position is the base both for the slop check here and for the pull
                // distance in onTouchEvent.
                mInitialMotionY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive dy means the finger moved down, which is a pull from the start.
                float dy = event.getY() - mInitialMotionY;
                if (dy > mTouchSlop && isPullAllowed(true) && isReadyForPullStart()) {
                    mIsBeingDragged = true;
                    mPullFromStart = true;
                } else if (dy < -mTouchSlop && isPullAllowed(false) && isReadyForPullEnd()) {
                    mIsBeingDragged = true;
                    mPullFromStart = false;
                }
                break;
        }
        // Returning true takes the rest of the gesture from the child and sends later events to
        // onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach here without a drag are not consumed.
        if (!mIsBeingDragged) {
            return false;
        }
        float dy = Math.abs(event.getY() - mInitialMotionY);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mPullFromStart) {
                    // Only a pull-down shows a hint during the move; a pull-up shows nothing until
                    // it is released.
                    showIndicator(true, dy > mPullDistance ? "松开刷新" : "下拉刷新");
                }
                return true;
            case MotionEvent.ACTION_UP:
                mIsBeingDragged = false;
                // With a 120 px pull distance, releasing after 150 px starts the refresh, while
                // releasing after 100 px just hides the hint.
                if (dy > mPullDistance) {
                    setRefreshing(mPullFromStart);
                } else {
                    showIndicator(mPullFromStart, null);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                showIndicator(mPullFromStart, null);
                return true;
        }
        return true;
    }
}
