// Stand-in for the QQ SDK's sign-in entry: it holds no session and hands sign-in to the Tencent
// stand-in, which answers as a phone without QQ unless a test says otherwise.
package com.tencent.connect.auth;

import android.app.Activity;
import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class QQAuth {
    private final Tencent mTencent;

    private QQAuth(Tencent tencent) {
        mTencent = tencent;
    }

    public static QQAuth createInstance(String appId, Context context) {
        return new QQAuth(Tencent.createInstance(appId, context));
    }

    /**
     * Always false: this stub never keeps a session, even after login.
     */
    public boolean isSessionValid() {
        return false;
    }

    public void logout(Context context) {
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        mTencent.login(activity, scope, listener);
    }
}
