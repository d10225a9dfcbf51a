// Stand-in for the RongCloud IM kit entry point: connect hands on to the RongIMClient stand-in, which talks to the
// chat rooms of the backend replacement (stubs/java/backend).
package io.rong.imkit;

import android.content.Context;
import android.util.Log;

import io.rong.imlib.RongIMClient;

public class RongIM {
    private static final String TAG = "RongIM";
    private static final RongIM sInstance = new RongIM();
    private final RongIMClient mClient = new RongIMClient();

    /** Nothing to set up: the chat server is reached on demand. */
    public static void init(Context context) {
        Log.d(TAG, "init");
    }

    public static RongIM getInstance() {
        return sInstance;
    }

    public RongIMClient getRongIMClient() {
        return mClient;
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        RongIMClient.connect(token, callback);
    }
}
