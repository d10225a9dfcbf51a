/*
 * Shows the user agreement web page in a WebView with JavaScript on and a back button that closes
 * the screen. It reports the page's start and end to MobclickAgent analytics as the screen resumes
 * and pauses.
 */
package com.galvito.livetelecast.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;
import com.galvito.livetelecast.R;

public class UserAgreementActivity extends BaseActivity {
	private WebView webview;
	private Button btnBack;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		webview = (WebView) findViewById(R.id.webview);
		btnBack = (Button) findViewById(R.id.btn_navagation_back);
		webview.getSettings().setJavaScriptEnabled(true);
		// Overview mode together with a wide viewport scales the page out to fit the screen width.
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
		webview.setScrollbarFadingEnabled(true);
		webview.loadUrl("http://m.livecast.example/user/protocol/");

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		// onPageStart here and onPageEnd in onPause bracket each visible period under the same
		// page name.
		MobclickAgent.onPageStart("使用协议");
		super.onResume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("使用协议");
		super.onPause();
	}

}
