// Stand-in for the Tencent MTA analytics SDK's settings: each setting is only logged.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

/**
 * Nothing is stored, so no setting here changes how StatService behaves afterwards.
 */
public class StatConfig {
    private static final String TAG = "StatConfig";

    public static void setDebugEnable(boolean enable) {
        Log.d(TAG, "setDebugEnable:" + enable);
    }

    public static void setAutoExceptionCaught(boolean caught) {
        Log.d(TAG, "setAutoExceptionCaught:" + caught);
    }

    public static void initNativeCrashReport(Context context, String tombstonePath) {
        Log.d(TAG, "initNativeCrashReport:" + tombstonePath);
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
        Log.d(TAG, "setStatSendStrategy:" + strategy);
    }

    public static void setMaxSendRetryCount(int count) {
        Log.d(TAG, "setMaxSendRetryCount:" + count);
    }
}
