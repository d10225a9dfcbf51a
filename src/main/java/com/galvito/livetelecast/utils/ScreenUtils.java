package com.galvito.livetelecast.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Keeps the display metrics read from an activity, for code that has no activity at hand.
 */
public class ScreenUtils {

    private static volatile DisplayMetrics mDisplayMetrics;

    /**
     * A new object is filled before it is published, so readers never see half-filled metrics.
     */
    public static void initDisplayMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDisplayMetrics = dm;
    }

    /**
     * Null until initDisplayMetrics has run once.
     */
    public static DisplayMetrics getDisplayMetrics() {
        return mDisplayMetrics;
    }
}
