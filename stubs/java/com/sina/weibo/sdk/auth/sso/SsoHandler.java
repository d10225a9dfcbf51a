// Stand-in for the Weibo SDK's sign-in: it answers as a phone without Weibo, so authorize gets
// onWeiboException. Only tests call completePendingAuth: with Weibo "installed" (a test's
// WeiboShareSDK.setAppInstalled(true)), the listener is kept until the test authorises it.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    private static WeiboAuthListener sPendingListener;

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    /**
     * Test hook: Weibo authorises the pending sign-in. Returns false when nothing is pending.
     */
    public static boolean completePendingAuth(String uid, String accessToken, int expiresIn) {
        WeiboAuthListener listener = sPendingListener;
        if (listener == null) {
            return false;
        }
        sPendingListener = null;
        Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", accessToken);
        values.putInt("expires_in", expiresIn);
        listener.onComplete(values);
        return true;
    }

    public void authorize(WeiboAuthListener listener) {
        boolean installed = WeiboShareSDK.createWeiboAPI(mActivity, mAuthInfo.getAppKey()).isWeiboAppInstalled();
        Log.d("SsoHandler", "authorize installed:" + installed);
        if (installed) {
            sPendingListener = listener;
        } else {
            listener.onWeiboException(new WeiboException("Weibo is not installed"));
        }
    }

    /**
     * Empty here. In the Weibo SDK this hands Weibo's result to the listener; here only
     * completePendingAuth answers.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
