/*
 * Shares either plain text or a video link card to Weibo through the Weibo share SDK. onCreate
 * creates and registers the API. On a fresh launch, init reads the "Type" extra and routes to
 * sendText or sendWeibo. Each of these builds a WeiboMultiMessage, checks that the Weibo app is
 * installed and supports the API, and then sends the request. Weibo returns its answer as a new
 * intent, which onNewIntent passes to handleWeiboResponse. That call invokes onResponse, which
 * reports a success and finishes the screen. When the request cannot be sent, init finishes right
 * away instead.
 */
package com.galvito.livetelecast.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.utils.ToastUtils;

public class ShareToWeiboActivity extends Activity implements
		IWeiboHandler.Response {
	// 在这里实现微博的转发
	IWeiboShareAPI mWeiboShareAPI;

	/**
	 * These are compared with the "Type" extra in init. Any other value, including the default 0,
	 * sends nothing and leaves the screen open.
	 */
	public static int Type_Text = 1;
	public static int Type_URL = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWeiboShareAPI = WeiboShareSDK
				.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		// The app must be registered before any request is sent or any response is handled.
		mWeiboShareAPI.registerApp();
		// When the activity is recreated, the response may already be in the original intent, so
		// it is handled here. The share went out from the first instance, so it is not sent again.
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
		} else {
			init();
		}
	}

	private void init() {
		int type = getIntent().getIntExtra("Type", 0);
		if (type == Type_Text) {
			String text = getIntent().getStringExtra("text");
			if (!sendText(text)) {
				finish();
			}
		} else if (type == Type_URL) {
			String title = getIntent().getStringExtra("title"); // 视频标题
			String description = getIntent().getStringExtra("description"); // 视频描述
			String actionUrl = getIntent().getStringExtra("actionUrl"); // 点击链接跳转到指定的视频
			String dataHDUrl = getIntent().getStringExtra("dataHDUrl"); // 高清视频播放地址
			String dataUrl = getIntent().getStringExtra("dataUrl"); // 标清播放地址
			String defaultText = getIntent().getStringExtra("defaultText");
			byte[] bitmapBytes = getIntent().getByteArrayExtra("bitmapBytes");
			// A missing "bitmapBytes" extra gives null here, and Bytes2Bimap returns null for it.
			// getVideoObj then falls back to the launcher icon.
			Bitmap bitmap = Bytes2Bimap(bitmapBytes);

			if (!sendWeibo(title, description, actionUrl, dataHDUrl, dataUrl,
					defaultText, bitmap)) {
				finish();
			}
		}
	}

	/**
	 * Returns null for an empty array, for a null array (the NullPointerException from b.length is
	 * caught), and for bytes that BitmapFactory cannot decode.
	 */
	public Bitmap Bytes2Bimap(byte[] b) {
		Bitmap bitmap = null;
		try {
			if (b.length != 0) {
				bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public boolean sendText(String text) {
		boolean result = false;
		// 1. 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

		TextObject textObject = getTextObj(text);
		// The launcher icon is always attached as the image next to the text.
		ImageObject imageObject = new ImageObject();
		imageObject.setImageObject(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_launcher));

		if (null == textObject) {
			return false;
		}
		weiboMessage.textObject = textObject;
		weiboMessage.imageObject = imageObject;

		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		boolean isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();
		// When Weibo is missing or too old, only a toast is shown and false is returned, so init
		// closes the screen: onResponse, which calls finish, never arrives.
		if (!isInstalledWeibo) {
			ToastUtils.show(true, this, "新浪微博尚未安装");
		} else if (!mWeiboShareAPI.isWeiboAppSupportAPI()) {
			ToastUtils.show(true, this, "新浪微博版本不支持，请下载最新版本");
		} else {
			mWeiboShareAPI.sendRequest(this, request);
			result = true;
		}
		return result;
	}

	public boolean sendWeibo(String title, String description,
			String actionUrl, String dataHDUrl, String dataUrl,
			String defaultText, Bitmap bitmap) {
		boolean result = false;
		// 1. 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

		VideoObject videoObject = getVideoObj(title, description, actionUrl,
				dataHDUrl, dataUrl, defaultText, bitmap);
		if (null == videoObject) {
			return false;
		}
		weiboMessage.mediaObject = videoObject;

		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		// This uses the same availability checks as sendText. A false result makes init close the
		// screen, since no response will follow.
		boolean isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();
		if (!isInstalledWeibo) {
			ToastUtils.show(true, this, "新浪微博尚未安装");
		} else if (!mWeiboShareAPI.isWeiboAppSupportAPI()) {
			ToastUtils.show(true, this, "新浪微博版本不支持，请下载最新版本");
		} else {
			mWeiboShareAPI.sendRequest(this, request);
			result = true;
		}
		return result;
	}

	private VideoObject getVideoObj(String title, String description,
			String actionUrl, String dataHDUrl, String dataUrl,
			String defaultText, Bitmap bitmap) {
		VideoObject videoObject = new VideoObject();
		// Each video object gets a fresh GUID as its identifier.
		videoObject.identify = Utility.generateGUID();
		videoObject.title = title;
		videoObject.description = description;
		// Both branches set the same link, data and text fields. Only the thumbnail differs: the
		// supplied bitmap, or the launcher icon when it is null.
		if (null != bitmap) {
			videoObject.setThumbImage(bitmap);
			videoObject.actionUrl = actionUrl;
			videoObject.dataUrl = dataUrl;
			videoObject.dataHdUrl = dataHDUrl;
			// The duration is fixed at 10 and does not depend on any extra.
			videoObject.duration = 10;
			videoObject.defaultText = defaultText;
		} else {
			videoObject.setThumbImage(BitmapFactory.decodeResource(
					getResources(), R.drawable.ic_launcher));
			videoObject.actionUrl = actionUrl;
			videoObject.dataUrl = dataUrl;
			videoObject.dataHdUrl = dataHDUrl;
			videoObject.duration = 10;
			videoObject.defaultText = defaultText;
		}

		return videoObject;
	}

	/**
	 * This always returns a new object, even for null text, so the null check in sendText does not
	 * trigger.
	 */
	private static TextObject getTextObj(String text) {
		TextObject textObject = new TextObject();
		textObject.text = text;
		return textObject;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("csm", "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("csm", "onResume");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("csm", "onStop");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Weibo delivers the share result as a new intent to this activity. handleWeiboResponse
		// parses it and calls onResponse.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
		Log.d("csm", "newIntent");
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		Log.d("csm", "BaseResp:" + baseResp.errCode);
		// Code 0 counts as success and is reported through shareReport. Code 2 shows a failure
		// toast, and any other code shows nothing.
		switch (baseResp.errCode) {
		case 0:
			LiveTelecastApplication.getInstance()
					.shareReport();
			Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			ToastUtils.show(true, this, "分享失败");
			break;
		}
		// The screen finishes for every response code, so each share attempt ends here once Weibo
		// answers.
		finish();
	}
}
