/*
 * Help screen for MIUI users with a back button, a feedback link, a root-authorisation button and
 * a permission-settings button. onCreate reads the MIUI version name from /system/build.prop, then
 * initView builds the feedback tip with a clickable icon, and init attaches the click listeners.
 * The authorisation button checks for su, runs the chmod commands on a worker thread and posts
 * code 1 to a main-thread handler. The handler calls isStableOrDevelop and then opens MIUI's root
 * manager or shows a toast or hint dialog. The settings button opens MIUI's per-app permission
 * editor, or the standard app details screen when that editor is missing.
 */
package com.galvito.livetelecast.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.ui.view.HintDialog;
import com.galvito.livetelecast.utils.ShellUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XiaoMiUseHelpActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton ib_record_back;
	private TextView tv_feedback;
	private Button btn_authority,btn_setting;

	private boolean isState;
	Properties properties;

	/**
	 * MIUI版本（V7，V6等）
	 */
	private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

	private final String XIAOMI = "Xiaomi";
	private final String ONEPLUS = "oneplus";
	private final String XIAOMI_STABLE = "KXDCNBK";
	private TextView mFeedbackTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaomi_use_help);

		properties = new Properties();

		try {
			FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
			properties.load(in);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Null when build.prop couldn't be read or lacks the key.
			miuiVersion = properties.getProperty(KEY_MIUI_VERSION_NAME, null);
			Log.i("xxfff", "xiaoName===" + miuiVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}

		initView();
		init();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void initView() {
		super.initView();
		ib_record_back = (ImageButton) findViewById(R.id.ib_record_back);
		tv_feedback = (TextView) findViewById(R.id.tv_feedback);
		btn_authority = (Button) findViewById(R.id.btn_authority);
		btn_setting = (Button)findViewById(R.id.btn_setting);
		mFeedbackTv = (TextView) findViewById(R.id.tv_feedback_tips);

		// The tip string must contain "/feedback": that substring is drawn as the feedback icon
		// and made tappable to open FeedBackActivity. If it is absent, start is -1 and setSpan
		// throws.
		Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
		String str = getResources().getString(R.string.feedback_tip);
		Spannable spannable = spannableFactory.newSpannable(str);

		ImageSpan imageSpan = new ImageSpan(this, R.drawable.icon_feedback);
		ClickableSpan clickSpan = new ClickableSpan(){
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent();
				intent.setClass(XiaoMiUseHelpActivity.this,FeedBackActivity.class);
				startActivity(intent);
			}
		};
		String subString = "/feedback";
		int start = str.indexOf(subString);
		int end = start + subString.length();
		spannable.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod the TextView doesn't pass taps on to the ClickableSpan.
		mFeedbackTv.setMovementMethod(LinkMovementMethod.getInstance());
		spannable.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFeedbackTv.setText(spannable);

	}

	@Override
	protected void init() {
		super.init();
		ib_record_back.setOnClickListener(this);
		tv_feedback.setOnClickListener(this);
		btn_authority.setOnClickListener(this);
		btn_setting.setOnClickListener(this);

	}
	private final String[] cmds = { "chmod 755 /dev", "chmod 755 /dev/graphics",
			"chmod 664 /dev/graphics/fb0" };
	String miuiVersion = "";
	/**
	 * Only V5 or V6 are judged, with the dots stripped from the incremental build. For example
	 * "6.1.28" becomes "6128", which is all digits, so isState is false (stable). Any other
	 * version leaves isState at its previous value, initially false.
	 */
	private void isStableOrDevelop() {
		String incremental = Build.VERSION.INCREMENTAL;
		String brand = Build.BRAND;
		if (miuiVersion != null && !"".equals(miuiVersion)) {
			if (miuiVersion.equals("V6") || miuiVersion.equals("V5")) {
				String withoutDots = incremental.replace(".", "");
				if (!"".equals(withoutDots)) {
					if (!isNumeric(withoutDots)) {
						isState = true;
						// 开发版
					} else {

						// 稳定版
						isState = false;

					}
				}

			}
		}
	}

	/**
	 * 判断是否为整数
	 *
	 * @param str
	 *            传入的字符串
	 * @return 是整数返回true, 否则返回false
	 */
	public boolean isNumeric(String str) {
		// Empty input also matches, so the caller excludes it beforehand.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (isNum.matches()) {
			return true;
		} else {
			return false;
		}
	}


	// 检测是否ROOT
	public boolean isRoot() {
		boolean bool = false;
		try {
			// True if su exists in either system binary directory. An exception leaves the result
			// false.
			if (new File("/system/bin/su").exists()
					|| new File("/system/xbin/su").exists()) {
				bool = true;
			} else {
				bool = false;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return bool;
	}



	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.ib_record_back:
			finish();

			break;

		case R.id.tv_feedback:
			intent.setClass(this, FeedBackActivity.class);
			startActivity(intent);
			break;
			case R.id.btn_authority:
				// 检测ROOT权限
				if (!isRoot()) {


					// Without root no message is posted, and this dialog with code 2 is shown
					// instead.
					HintDialog hintDialog = new HintDialog(this, "您还未获取ROOT权限，可下载", "我知道了",this,2);
					hintDialog.show();
				} else {
					// The shell call blocks, so it runs off the main thread. Code 1 is the only
					// code the handler acts on.
					new Thread(new Runnable() {

						@Override
						public void run() {
							ShellUtils.execCommand(cmds, true, true);
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);


						}
					}).start();
				}


				break;

		case R.id.btn_setting:
				try {
				// Explicitly targets the MIUI security center's permission editor for this
				// package. Where that activity doesn't exist, startActivity throws
				// ActivityNotFoundException, and the catch opens the standard application details
				// settings for the same package.
				Intent settingIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
				settingIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
				settingIntent.putExtra("extra_pkgname", v.getContext().getPackageName());
				v.getContext().startActivity(settingIntent);
			} catch (ActivityNotFoundException e) {
				Intent settingIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
				Uri uri = Uri.fromParts("package", v.getContext().getPackageName(), null);
				settingIntent.setData(uri);
				v.getContext().startActivity(settingIntent);
			}
			break;


		default:
			break;
		}
	}
	/**
	 * Created while the activity is constructed, so it runs on the main looper, where starting
	 * activities and showing dialogs is allowed.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					//isStableOrDevelop() 返回 isState判断版本
					isStableOrDevelop();
					// isState is false for a stable build and for any version other than V5/V6.
					// Such devices open MIUI's root manager through an implicit intent.
					if (!isState) {
						//稳定版
						//自动打开弹出MIUI界面授权
						Intent intent = new Intent();
						intent.setAction("miui.intent.action.ROOT_MANAGER");
						intent.addCategory("android.intent.category.DEFAULT");
						startActivity(intent);

					} else {
						// When the static recording flag is set, only a toast is shown; otherwise
						// a hint dialog with code 3 appears.
						if (LiveTelecastApplication.isReocrding) {
							Toast.makeText(getBaseContext(), "您已给凸凸授权，不需要再授权了！", Toast.LENGTH_SHORT).show();
						} else {
							//开发版
							HintDialog hintDialog = new HintDialog(XiaoMiUseHelpActivity.this, "您的手机是MIUI系统稳定版，可手动打开授权管理给凸凸授权才能进行录制奥!", "我知道了", XiaoMiUseHelpActivity.this,3);
							hintDialog.show();
						}



					}
					break;




				default:
					break;
			}
		}
	};
}
