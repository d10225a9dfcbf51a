// Stand-in for the QQ SDK: it answers as a phone without QQ, so each sign-in and share gets
// onError(UiError). Only tests call setAppInstalled, completePendingLogin and completePendingShare:
// with QQ "installed", the listener is kept until the test completes the request.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static final String TAG = "Tencent";

    private static boolean sAppInstalled;
    private static IUiListener sPendingListener;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * Test hook: makes QQ count as installed (true) or not (false, the default).
     */
    public static void setAppInstalled(boolean installed) {
        sAppInstalled = installed;
    }

    /**
     * Test hook: QQ authorises the pending sign-in. Returns false when nothing is pending.
     */
    public static boolean completePendingLogin(String openId, String accessToken, int expiresIn) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("openid", openId);
        response.put("access_token", accessToken);
        response.put("expires_in", expiresIn);
        return complete(response);
    }

    /**
     * Test hook: QQ finishes the pending share. Returns false when nothing is pending.
     */
    public static boolean completePendingShare() {
        return complete(new JSONObject());
    }

    private static boolean complete(JSONObject response) {
        IUiListener listener = sPendingListener;
        if (listener == null) {
            return false;
        }
        sPendingListener = null;
        listener.onComplete(response);
        return true;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        request("login", listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        request("shareToQQ", listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        request("shareToQzone", listener);
    }

    /**
     * Does nothing here, whereas the QQ SDK uses this call to hand the returned result to the
     * request's listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void request(String action, IUiListener listener) {
        Log.d(TAG, action + " installed:" + sAppInstalled);
        if (sAppInstalled) {
            sPendingListener = listener;
        } else {
            listener.onError(new UiError(-1, "QQ is not installed", action));
        }
    }
}
