// Stand-in for the Umeng analytics SDK: events are only logged, and no online parameter is ever set.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onPageStart(String page) {
        Log.d(TAG, "onPageStart:" + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "onPageEnd:" + page);
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "onEvent:" + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.d(TAG, "onEvent:" + eventId + " " + map);
    }

    public static void updateOnlineConfig(Context context) {
        Log.d(TAG, "updateOnlineConfig");
    }

    /**
     * No online parameter is configured, so every key gives "".
     */
    public static String getConfigParams(Context context, String key) {
        Log.d(TAG, "getConfigParams:" + key);
        return "";
    }
}
