/*
 * Declares callbacks for scroll offset changes, a touch going down, and a touch ending or being
 * cancelled.
 */
package com.android.observablescrollview;

/**
 * Callbacks for ObservableScrollView.
 */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);
    void onDownMotionEvent();
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
