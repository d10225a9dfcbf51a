// Stand-in for the Weibo SDK's access token, read from the values a sign-in hands to
// WeiboAuthListener.onComplete: "access_token" (String) and "expires_in" (int, seconds).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String mToken;
    private long mExpiresTime;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.mToken = values.getString("access_token");
        token.mExpiresTime = System.currentTimeMillis() + values.getInt("expires_in") * 1000L;
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
    }

    public String getToken() {
        return mToken;
    }
}
