/*
 * Guide screen with three buttons. Back closes it, the settings button opens the MIUI
 * security-center permission editor for this package, and next opens XiaoMiAuthorityOne and closes
 * this screen. When the MIUI editor cannot be started, the standard app-details settings page is
 * opened instead.
 */
package com.galvito.livetelecast.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.galvito.livetelecast.R;

/**
 * MIUI permission guide: opens MIUI's app-permission editor for the float-window permission, and
 * leads on to the root authorization step (XiaoMiAuthorityOne).
 */
public class XiaoMiSettingActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaomi_setting);
		setBar(true, false, "MIUI权限设置", R.anim.anim_common_back, -1, "", "");
		findViewById(R.id.btn_navagation_back).setOnClickListener(this);
		findViewById(R.id.btn_xiaomi_setting).setOnClickListener(this);
		findViewById(R.id.btn_xiaomi_next).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_navagation_back:
			finish();
			break;
		case R.id.btn_xiaomi_setting:
			// Naming the class explicitly makes startActivity throw ActivityNotFoundException on
			// devices without that security-center activity, and that exception is what selects
			// the fallback.
			try {
				Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
				intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
				intent.putExtra("extra_pkgname", getPackageName());
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
				// The package: URI built from getPackageName() points the settings page at this
				// app's own details.
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
			}
			break;
		case R.id.btn_xiaomi_next:
			// XiaoMiAuthorityOne comes back to this guide once the authorization is done.
			startActivity(new Intent(this, XiaoMiAuthorityOne.class));
			// finish removes this guide from the back stack, so it is not left underneath
			// XiaoMiAuthorityOne.
			finish();
			break;
		}
	}
}
