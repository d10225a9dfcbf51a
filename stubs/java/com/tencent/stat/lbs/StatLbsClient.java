// Stand-in for the Tencent MTA location SDK's client, with the members LocationHandler calls: each request is only logged.
package com.tencent.stat.lbs;

import android.util.Log;

public class StatLbsClient {
    private static final String TAG = "StatLbsClient";

    static final Logger g = new Logger();

    static class Logger {
        void d(String msg) {
            Log.d(TAG, msg);
        }

        void w(Throwable t) {
            Log.w(TAG, t);
        }
    }

    static void access$5600(StatLbsClient client, StatLbsClearOption option) {
        Log.d(TAG, "clear:" + option);
    }

    static void access$6400(StatLbsClient client, StatLbsRequestOption option) {
        Log.d(TAG, "request:" + option);
    }

    void a(StatUser user, StatLbsRegisterOption option) {
        Log.d(TAG, "register:" + user + "," + option);
    }

    void g() {
        Log.d(TAG, "request 3");
    }

    void j() {
        Log.d(TAG, "request 4");
    }
}
