// Stand-in for the Tencent MTA analytics SDK: events are only logged.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

/**
 * Every call ignores its context; startStatService always returns true and never throws
 * MtaSDkException.
 */
public class StatService {
    private static final String TAG = "StatService";

    public static boolean startStatService(Context context, String appKey, String sdkVersion) throws MtaSDkException {
        Log.d(TAG, "startStatService sdkVersion:" + sdkVersion);
        return true;
    }

    public static void commitEvents(Context context, int maxNumber) {
        Log.d(TAG, "commitEvents:" + maxNumber);
    }

    public static void reportError(Context context, String error) {
        Log.d(TAG, "reportError:" + error);
    }

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
        Log.d(TAG, "trackCustomKVEvent " + eventId + ":" + properties);
    }
}
