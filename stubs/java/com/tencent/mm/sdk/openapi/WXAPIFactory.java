// Stand-in for the WeChat SDK: it answers as a phone without WeChat (not installed, nothing sent).
// Only tests call setAppInstalled and answerPendingReq: with WeChat "installed", sendReq keeps the
// request, and answerPendingReq replies as WeChat would, by starting the app's
// wxapi.WXEntryActivity with the response in its Intent, which handleIntent turns back into a
// response for the handler.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
    private static final String TAG = "WXAPIFactory";
    private static final String EXTRA_ERR_CODE = "wx_resp_err_code";
    private static final String EXTRA_CODE = "wx_resp_code";

    private static boolean sAppInstalled;
    private static Context sPendingContext;
    private static BaseReq sPendingReq;

    /**
     * appId and checkSignature are ignored here, unlike the WeChat SDK.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context.getApplicationContext());
    }

    /**
     * Test hook: makes WeChat count as installed (true) or not (false, the default).
     */
    public static void setAppInstalled(boolean installed) {
        sAppInstalled = installed;
    }

    /**
     * Test hook: WeChat finishes the last request sent with errCode 0. A sign-in answers with the
     * given code; any other request as done. Returns false when no request is pending.
     */
    public static boolean answerPendingReq(String code) {
        if (sPendingReq == null) {
            return false;
        }
        String pkg = sPendingContext.getPackageName();
        Intent intent = new Intent();
        intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_ERR_CODE, 0);
        if (sPendingReq instanceof SendAuth.Req) {
            intent.putExtra(EXTRA_CODE, code);
        }
        sPendingReq = null;
        sPendingContext.startActivity(intent);
        return true;
    }

    private static class WXApi implements IWXAPI {
        private final Context mContext;

        WXApi(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return sAppInstalled;
        }

        @Override
        public boolean isWXAppInstalled() {
            return sAppInstalled;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Log.d(TAG, "sendReq installed:" + sAppInstalled);
            if (!sAppInstalled) {
                return false;
            }
            sPendingContext = mContext;
            sPendingReq = req;
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (!intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResp resp;
            if (intent.hasExtra(EXTRA_CODE)) {
                SendAuth.Resp authResp = new SendAuth.Resp();
                authResp.code = intent.getStringExtra(EXTRA_CODE);
                resp = authResp;
            } else {
                resp = new BaseResp();
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
            handler.onResp(resp);
            return true;
        }
    }
}
