/*
 * Builds a share request for each target from the page URL, a title and an image. WeChat gets a
 * webpage message with thumbnail bytes, QQ and QZone get parameter Bundles passed to the Tencent
 * instance with the caller's listener, and Weibo gets its fields in an Intent to
 * ShareToWeiboActivity. None of the methods waits for a result; each returns as soon as its
 * request is handed off.
 */
package com.galvito.livetelecast.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.galvito.livetelecast.ui.ShareToWeiboActivity;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Shares the live room's web page to WeChat (friend or Moments), QQ, QZone and Sina Weibo. The
 * results come back through BaseUiListener, WXEntryActivity and ShareToWeiboActivity.
 */
public class ShareUtils {

    private static final String APP_NAME = "主播助手";

    /**
     * @param isTimeline false shares to a WeChat friend, true to WeChat Moments
     */
    public static void shareToWX(Context context, IWXAPI iwxApi, String url, String title,
                                 byte[] thumb, boolean isTimeline) {
        // If WeChat is not installed, the method only shows a toast and sends nothing.
        if (!iwxApi.isWXAppInstalled()) {
            Toast.makeText(context, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        // The title doubles as the description here, and as the summary in the QQ and QZone
        // shares.
        msg.description = title;
        msg.thumbData = thumb;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time suffix gives each request its own transaction string, so a response can be
        // matched to the request that caused it.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // isTimeline picks the scene: true posts to Moments, false sends to a friend's chat.
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        iwxApi.sendReq(req);
    }

    public static void shareToQQFri(Activity activity, IUiListener listener, String url, String title,
                                    String imageUrl, Context context, int videoId, Tencent tencent) {
        Bundle params = new Bundle();
        // The default type shares a link with a title, a summary and one image URL.
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, title);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, APP_NAME);
        tencent.shareToQQ(activity, params, listener);
    }

    public static void shareToQzone(Context context, Activity activity, IUiListener listener, String url,
                                    String title, String imageUrl, Tencent tencent) {
        Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, title);
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, url);
        // QZone takes its images as a list, so the one URL is wrapped in a one-item list.
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(imageUrl);
        params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);
        tencent.shareToQzone(activity, params, listener);
    }

    /**
     * Opens ShareToWeiboActivity, which sends the page as a Weibo video-link message.
     */
    public static void sendSinaWeiBo(String title, String description, String actionUrl, String dataHDUrl,
                                     String dataUrl, String defaultText, Bitmap thumb, Context context,
                                     Activity activity) {
        Intent intent = new Intent(context, ShareToWeiboActivity.class);
        intent.putExtra("Type", ShareToWeiboActivity.Type_URL);
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        intent.putExtra("actionUrl", actionUrl);
        intent.putExtra("dataHDUrl", dataHDUrl);
        intent.putExtra("dataUrl", dataUrl);
        intent.putExtra("defaultText", defaultText);
        if (thumb != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The thumbnail travels as PNG bytes under "bitmapBytes". PNG is lossless, so the
            // quality of 100 has no effect, and with no thumb the extra is simply absent.
            thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
            intent.putExtra("bitmapBytes", baos.toByteArray());
        }
        // Started from the given activity, not from context.
        activity.startActivity(intent);
    }
}
