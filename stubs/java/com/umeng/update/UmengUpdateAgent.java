// Stand-in for the Umeng update SDK: every check finds no update, so no update dialog is shown and
// the dialog listener is never called.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {
    private static final String TAG = "UmengUpdateAgent";

    // Status passed to the update listener when a check finds no update.
    private static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener sUpdateListener;

    /**
     * Only logged here. In the Umeng SDK, this flag limits update checks to Wi-Fi.
     */
    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        Log.d(TAG, "setUpdateOnlyWifi:" + onlyWifi);
    }

    public static void update(Context context) {
        check();
    }

    public static void forceUpdate(Context context) {
        check();
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    public static void setDialogListener(UmengDialogButtonListener listener) {
        Log.d(TAG, "setDialogListener: no update dialog is ever shown");
    }

    /**
     * The result comes back later on the main thread, as a check over the network would.
     */
    private static void check() {
        Log.d(TAG, "update check: no update");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sUpdateListener != null) {
                    sUpdateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
                }
            }
        });
    }
}
