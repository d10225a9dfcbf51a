/*
 * Receives WeChat SDK callbacks: the launching or new intent goes to IWXAPI.handleIntent, which
 * calls onReq or onResp. Only errCode 0 is acted on, and the activity finishes after every
 * response, so it stays open only while one result is handled.
 */
package com.galvito.livetelecast.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.utils.Constants;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	IWXAPI api;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxentryactivity);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		if(api != null){
			api.handleIntent(getIntent(), this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it rather than the one the
		// activity was created with.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	// on success, broadcasts the WeChat auth code
	@Override
	public void onResp(BaseResp resp) {
		Bundle b = new Bundle();
		switch(resp.errCode){
		case 0:
			// shareReport runs for every errCode 0 response that is not a sign-in, that is for a
			// finished share.
			if (!(resp instanceof SendAuth.Resp)) {
				LiveTelecastApplication.getInstance().shareReport();
			}
			try {
				// For a non-auth response this cast throws ClassCastException and the catch
				// absorbs it, so only sign-in responses reach the broadcast.
				String code=((SendAuth.Resp)resp).code;
				Intent intent=new Intent("LOGIN_WX_SUCCESS");
				intent.putExtra("code", code);
				// Limits delivery to receivers in this app's own package.
				intent.setPackage(getPackageName());
				sendBroadcast(intent, Constants.PERMISSION_BROADCAST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
		}
		finish();
	}
}
