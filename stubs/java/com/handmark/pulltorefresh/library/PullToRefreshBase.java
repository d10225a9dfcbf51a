// Stand-in for the PullToRefresh library's base view: it holds the refreshable view and calls
// onPullDownToRefresh when the user drags down by at least PULL_DISTANCE_DP while that view is at
// its top.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {
    private static final int PULL_DISTANCE_DP = 48;

    /**
     * Only PULL_FROM_START exists here, unlike the library's Mode, which also has values such as
     * PULL_FROM_END and BOTH, so onPullUpToRefresh is never called.
     */
    public enum Mode {
        PULL_FROM_START
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final int mTouchSlop;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener;
    private boolean mRefreshing;
    private boolean mPulling;
    private float mDownY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view shows its first item at the top, so a drag down is a pull.
     */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Only clears the flag that stops a new pull from starting, because the stub draws no loading
     * header, while the library's version also resets its header.
     */
    public void onRefreshComplete() {
        mRefreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPulling = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            checkPullStart(ev);
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float distance = ev.getY() - mDownY;
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getY();
            mPulling = false;
            break;
        case MotionEvent.ACTION_MOVE:
            checkPullStart(ev);
            if (mPulling) {
                mRefreshableView.setTranslationY(Math.max(0, distance) / 2);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mPulling) {
                mPulling = false;
                mRefreshableView.setTranslationY(0);
                float pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                if (ev.getAction() == MotionEvent.ACTION_UP && distance >= pullDistance) {
                    mRefreshing = true;
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onPullDownToRefresh(this);
                    }
                }
            }
            break;
        }
        return true;
    }

    private void checkPullStart(MotionEvent ev) {
        if (!mPulling && !mRefreshing && mMode == Mode.PULL_FROM_START
                && ev.getY() - mDownY > mTouchSlop && isReadyForPullStart()) {
            mPulling = true;
        }
    }
}
