// Stand-in for the Weibo SDK: it answers as a phone without Weibo (not installed, nothing sent).
// Only tests call setAppInstalled and completePendingShare: with Weibo "installed", sendRequest
// keeps the sending activity, and completePendingShare replies as Weibo would, with a new Intent
// to that activity (for its onNewIntent) that handleWeiboResponse turns into a response with
// errCode 0.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WeiboShareSDK {
    private static final String TAG = "WeiboShareSDK";
    private static final String EXTRA_ERR_CODE = "weibo_resp_err_code";

    private static boolean sAppInstalled;
    private static Activity sPendingActivity;

    /**
     * appKey is ignored here; the Weibo SDK uses it to register the app.
     */
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new WeiboShareAPI();
    }

    /**
     * Test hook: makes Weibo count as installed (true) or not (false, the default), for sharing and
     * sign-in.
     */
    public static void setAppInstalled(boolean installed) {
        sAppInstalled = installed;
    }

    /**
     * Test hook: Weibo finishes the pending share. It starts the sending activity again with the
     * response, as Weibo does, and returns that Intent (under Robolectric the test hands it to the
     * activity's onNewIntent, e.g. through ActivityController.newIntent). Returns null when no
     * share is pending.
     */
    public static Intent completePendingShare() {
        Activity activity = sPendingActivity;
        if (activity == null) {
            return null;
        }
        sPendingActivity = null;
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_ERR_CODE, 0);
        activity.startActivity(intent);
        return intent;
    }

    private static class WeiboShareAPI implements IWeiboShareAPI {

        @Override
        public boolean registerApp() {
            return sAppInstalled;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return sAppInstalled;
        }

        @Override
        public boolean isWeiboAppSupportAPI() {
            return sAppInstalled;
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
            Log.d(TAG, "sendRequest installed:" + sAppInstalled);
            if (!sAppInstalled) {
                return false;
            }
            sPendingActivity = activity;
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (!intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResponse resp = new BaseResponse();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
            handler.onResponse(resp);
            return true;
        }
    }
}
