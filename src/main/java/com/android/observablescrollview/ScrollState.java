package com.android.observablescrollview;

/**
 * Scroll direction reported to ObservableScrollViewCallbacks.
 */
public enum ScrollState {
    /**
     * The order of the constants fixes their ordinal() values.
     */
    STOP, UP, DOWN
}
