/*
 * Confirmation dialog with a title and two buttons whose texts come from the constructor. Cancel
 * only closes it, while confirm acts on type: 1 logs out through the application instance, and any
 * other value opens a permission settings screen for this app. Views are looked up in onCreate
 * after the layout is set, then labelled and wired.
 */
package com.galvito.livetelecast.ui.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.app.LiveTelecastApplication;

/**
 * 用户登出时的dialog
 */
public class UserSignOutLoginDialog extends Dialog {

	private static final String TAG = "UserSignOutLoginDialog";
	/**
	 * Only TYPE_OUT_LOGIN is compared; every other type, 2 included, takes the settings path.
	 */
	private final int TYPE_OUT_LOGIN = 1;
	private final int TYPE_IS_OPEN_FLOAT = 2;
	private TextView signOutCancel;// 稍后退出登录
	private TextView signOutOk;// 确定,退出登录
	private TextView title_text_view;
	/**
	 * 设置title,ok的值
	 */
	String content, cancelString, okString;
	Context mContext;
	private int type;

	public UserSignOutLoginDialog(Context context, int theme, String content, String cancleString, String okString, int type) {
		super(context, theme);
		this.mContext = context;
		this.content = content;
		this.okString = okString;
		this.cancelString = cancleString;
		this.type = type;
	}

	/**
	 * Order matters: findViewById needs the layout set first, and init uses the views that
	 * initView looked up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sign_out_login_dialog);
		initView();
		init();
	}

	/**
	 * 初始化UI控件
	 */
	private void initView() {
		signOutCancel = (TextView) findViewById(R.id.dialog_cancel);
		signOutOk = (TextView) findViewById(R.id.dialog_ok);
		title_text_view = (TextView) findViewById(R.id.title_text_view);

	}

	/**
	 * 初始化设置
	 */
	private void init() {
		// Texts are set unconditionally, replacing whatever the layout defines.
		title_text_view.setText(content);
		signOutCancel.setText(cancelString);
		signOutOk.setText(okString);
		// 点击稍后退出登录
		signOutCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		// 确定退出登录
		signOutOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (type == TYPE_OUT_LOGIN) {
					LiveTelecastApplication.instance.logOut(null);
				} else {
					// First tries a vendor permission editor by explicit component, passing this
					// app's package name as an extra; when no such activity exists, startActivity
					// throws ActivityNotFoundException and the standard app details settings page
					// opens instead.
					try {
						Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
						intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
						intent.putExtra("extra_pkgname", v.getContext().getPackageName());
						v.getContext().startActivity(intent);
						dismiss();
					} catch (ActivityNotFoundException e) {
						// 非MIUI系统时打开应用详情设置页
						Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
						// The package:<name> URI selects which app's details page opens.
						Uri uri = Uri.fromParts("package", v.getContext().getPackageName(), null);
						intent.setData(uri);
						v.getContext().startActivity(intent);
						// dismiss runs only after startActivity returns, so if it throws the
						// dialog stays open.
						dismiss();
					}
				}
			}
		});
	}
}
