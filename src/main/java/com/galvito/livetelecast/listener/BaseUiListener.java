/*
 * Callback for a share sent through IUiListener. On cancel it shows a "取消分享" toast. On completion
 * it logs a share_success analytics event when a type was given, then always calls the
 * application's shareReport. On error it only writes the error code, detail and message to the
 * debug log.
 */
package com.galvito.livetelecast.listener;

import android.app.Activity;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.utils.ToastUtils;

import java.util.HashMap;

public class BaseUiListener implements IUiListener {

    Activity activity;
    String type;

    public BaseUiListener(Activity activity, String type) {
        this.activity = activity;
        this.type = type;
    }

    /**
     * With this constructor type stays null, so onComplete skips the share_success event but still
     * calls shareReport.
     */
    public BaseUiListener(Activity activity){
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        ToastUtils.show(true, activity, "取消分享");
    }

    @Override
    public void onComplete(Object response) {
        if(type != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            // The event carries the type under the single key "QQ".
            map.put("QQ", type);
            MobclickAgent.onEvent(activity, "share_success", map);
        }
        LiveTelecastApplication.getInstance().shareReport();
    }

    @Override
    public void onError(UiError error) {
        Log.d("tag", "share error: " + error.errorCode + " " + error.errorDetail + " " + error.errorMessage);
    }

}
