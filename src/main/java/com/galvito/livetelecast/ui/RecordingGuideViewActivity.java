/*
 * Shows a guide screen whose single button starts recording through the floating-window service.
 * On create it loads the system build.prop into a Properties object to read the MIUI version name,
 * and it takes the recording angle from the launching intent. A click stores that angle in the
 * "RecDefinitionOpenOrClose" preferences. If no recording is running, it then sets guide and
 * float-service flags, broadcasts room creation, finishes the activity and starts
 * LivetelecastFloatWindowService. Unless isXiaoMiRecord is set, it also posts a RecordSign(1)
 * event on EventBus one second later.
 */
package com.galvito.livetelecast.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.model.RecordSign;
import com.galvito.livetelecast.service.LivetelecastFloatWindowService;
import com.galvito.livetelecast.ui.view.FloatWindowSmallView;
import com.galvito.livetelecast.utils.Constants;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordingGuideViewActivity extends BaseActivity implements View.OnClickListener {
	private Button recordBtn;
    Properties properties;
	private final String XIAOMI = "Xiaomi";
	String miuiVersion = "";
	private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";//红米手机MIUI版本号的key 
	private static final String RECORD_ANGLE_KEY = com.galvito.livetelecast.utils.Constants.KEY_RECORD_ANGLE;
	private final String ONEPLUS = "oneplus";
	private int angle = 0;
	private boolean isXiaoMiRecord;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recording_guide_view);
		properties = new Properties();
		try {
			// If build.prop cannot be opened or read, the exception is printed and properties
			// stays empty, so miuiVersion becomes null below.
			FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
			properties.load(in);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			miuiVersion = properties.getProperty(KEY_MIUI_VERSION_NAME, null);
			Log.i("xxfff", "xiaoName===" + miuiVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initView();
		init();
		// Defaults to 0 when the launching intent carries no angle extra.
		angle = getIntent().getIntExtra(RECORD_ANGLE_KEY, 0);
	}



	@Override
	public void onResume(){
		MobclickAgent.onPageStart("录制引导2");
		super.onResume();
	}
	public void onPause(){
		MobclickAgent.onPageEnd("录制引导2");
    	super.onPause();
	}


	protected void initView() {
		recordBtn=(Button) findViewById(R.id.btn_guide_view_record);
	}
	protected void init() {
		recordBtn.setOnClickListener(this);
	}


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_guide_view_record:
			// This is the same preferences file that RecordingResolutionActivity uses for the
			// definition setting. commit writes synchronously, so the angle is stored before the
			// service is started.
			SharedPreferences guide = getSharedPreferences("RecDefinitionOpenOrClose", MODE_PRIVATE);
			SharedPreferences.Editor float_edit = guide.edit();
			float_edit.putInt(RECORD_ANGLE_KEY, angle);
			float_edit.commit();
			// The static isRecord flag blocks a second start while a recording is running; the
			// user gets a toast instead.
			if (!FloatWindowSmallView.isRecord){
				MobclickAgent.onEvent(this, "start_record"); //自定义事件

				RecordingGuideActivity.rgvIsOpen = true;
				FloatWindowSmallView.isFloatService = true;
				Intent intent = new Intent("create_room_success");
				// Only receivers that hold Constants.PERMISSION_BROADCAST get this broadcast.
				sendBroadcast(intent, Constants.PERMISSION_BROADCAST);
				finish();
				LivetelecastFloatWindowService.startService(this,this,true);
				if (isXiaoMiRecord==false){
					// RecordSign(1) is posted one second after the service start call, on the
					// thread that created this Handler, even though the activity has already been
					// finished.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							EventBus.getDefault().post(new RecordSign(1));

						}
					}, 1000);
				}
			}else{
				Toast.makeText(getApplicationContext(), "正在录制，请先停止录制再重新开始录制", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	//判断android系统版本是小米版还是非小米版
	private void judgeSysMobileVersion2() {
		// A null or empty version sets isXiaoMiRecord to false. "V5" or "V6" sets it to true. Any
		// other version leaves it unchanged.
		if (!"".equals(miuiVersion) && miuiVersion != null) {
			if (miuiVersion.equals("V6") || miuiVersion.equals("V5")) {
				isXiaoMiRecord = true;
			}
		}else{
			isXiaoMiRecord = false;
		}
	}

	public boolean isNumeric(String str) {
		// matches() requires the whole string to consist of digits, so "123" returns true and
		// "12a" returns false.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (isNum.matches()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isRoot() {
		boolean bool = false;

		try {
			// Returns true if an su binary exists in either /system/bin or /system/xbin. An
			// exception thrown by exists() is caught, and the result stays false.
			if ( (!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists()))
			    {
				bool = false;
			}else {
				bool = true;
				}
		} catch (Exception e) {
			e.printStackTrace();
	}
		return bool;
	}
}
