/*
 * Edits the recording definition label, the choice of streaming server, and the video width,
 * height and bitrate. Definition and server choice live in the "RecDefinitionOpenOrClose"
 * SharedPreferences file. The definition is edited in RecordingResolutionActivity, and onResume
 * re-reads both values each time this screen returns, so the labels pick up those changes. Width,
 * height and bitrate are read from and written to the LiveTelecastConstant singleton, and are
 * written only when confirm is pressed.
 */
package com.galvito.livetelecast.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.utils.Constants;
import com.galvito.livetelecast.utils.LiveTelecastConstant;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private Button mBackBtn;
	private TextView mDefinitionTv;
	private View mDefinitionSetView;

	/**
	 * This holds the definition key and the server-choice key read in onResume.
	 */
	private SharedPreferences mSp;

	private EditText mVideoWidthEt;
	private EditText mVideoHeightEt;
	private EditText mBitrateEt;
	private Button mConfirmBtn;
	private TextView mUcloudServerTv, mOurServerTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// The preferences are opened before initView so that they are ready by the time onResume
		// reads them.
		mSp = getSharedPreferences("RecDefinitionOpenOrClose", MODE_PRIVATE);
		initView();
	}

	@Override
	protected void initView() {
		mBackBtn = (Button) findViewById(R.id.btn_navagation_back);
		mDefinitionTv = (TextView) findViewById(R.id.tv_recording_resolution);
		mDefinitionSetView = findViewById(R.id.ll_setting_definition);

		mBackBtn.setOnClickListener(this);
		mDefinitionSetView.setOnClickListener(this);

		mVideoWidthEt = (EditText) findViewById(R.id.et_video_width);
		mVideoHeightEt = (EditText) findViewById(R.id.et_video_height);
		mBitrateEt = (EditText) findViewById(R.id.et_bitrate);
		mConfirmBtn = (Button) findViewById(R.id.btn_confirm);
		mConfirmBtn.setOnClickListener(this);
		mUcloudServerTv = (TextView) findViewById(R.id.tv_ucloud_server);
		mOurServerTv = (TextView) findViewById(R.id.tv_our_server);
		mOurServerTv.setOnClickListener(this);
		mUcloudServerTv.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		// The default is 0 when the key is absent. A value that matches none of the three
		// constants leaves the label as set by the layout.
		int definition = mSp.getInt(Constants.KEY_SHARE_PREF_DEFINITION, 0);
		if (definition == Constants.DEFINITION_HIGH) {
			mDefinitionTv.setText("高清");
		} else if (definition == Constants.DEFINITION_NORMAL) {
			mDefinitionTv.setText("标清");
		} else if (definition == Constants.DEFINITION_LOW) {
			mDefinitionTv.setText("低清");
		}

		// Per the inline comments, 0 selects our server and 1 selects the UCloud server. Any other
		// value leaves both backgrounds unchanged.
		int serverChoose = mSp.getInt(Constants.KEY_SHARE_PREF_SERVER, 0);
		if (serverChoose == 0) {// 我们的服务器
			mUcloudServerTv.setBackgroundResource(R.drawable.btn_not_selected);
			mOurServerTv.setBackgroundResource(R.drawable.btn_selected_light);
		} else if (serverChoose == 1) {// UCloud服务器
			mUcloudServerTv.setBackgroundResource(R.drawable.btn_selected_light);
			mOurServerTv.setBackgroundResource(R.drawable.btn_not_selected);
		}

		// These fields are refilled on every resume, so text typed but not confirmed is replaced
		// after returning from the resolution screen.
		mVideoWidthEt.setText(String.valueOf(LiveTelecastConstant.getInstance().getWidth()));
		mVideoHeightEt.setText(String.valueOf(LiveTelecastConstant.getInstance().getHeight()));
		mBitrateEt.setText(String.valueOf(LiveTelecastConstant.getInstance().getBitrate()));
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_navagation_back:
			finish();
			break;
		case R.id.ll_setting_definition:
			// The activity is started without asking for a result. The new definition is read back
			// in onResume.
			Intent i = new Intent(SettingActivity.this, RecordingResolutionActivity.class);
			startActivity(i);
			break;
		case R.id.tv_ucloud_server:
			// commit writes synchronously, so the server choice is saved at once and does not wait
			// for the confirm button.
			mSp.edit().putInt(Constants.KEY_SHARE_PREF_SERVER, 1).commit();
			mUcloudServerTv.setBackgroundResource(R.drawable.btn_selected_light);
			mOurServerTv.setBackgroundResource(R.drawable.btn_not_selected);
			break;
		case R.id.tv_our_server:
			mSp.edit().putInt(Constants.KEY_SHARE_PREF_SERVER, 0).commit();
			mUcloudServerTv.setBackgroundResource(R.drawable.btn_not_selected);
			mOurServerTv.setBackgroundResource(R.drawable.btn_selected_light);
			break;
		case R.id.btn_confirm:
			try {
				// Fields are applied one at a time in the order height, width, bitrate, and an
				// empty field keeps its current value. For example, height "720" with width "12a"
				// stores the height and then throws on the width, so the bitrate is not applied.
				if (!TextUtils.isEmpty(mVideoHeightEt.getText().toString())) {
					LiveTelecastConstant.getInstance().setHeight(Integer.parseInt(mVideoHeightEt.getText().toString()));
				}
				if (!TextUtils.isEmpty(mVideoWidthEt.getText().toString())) {
					LiveTelecastConstant.getInstance().setWidth(Integer.parseInt(mVideoWidthEt.getText().toString()));
				}
				if (!TextUtils.isEmpty(mBitrateEt.getText().toString())) {
					LiveTelecastConstant.getInstance().setBitrate(Integer.parseInt(mBitrateEt.getText().toString()));
				}
				// finish() runs only when every non-empty field parsed; on a NumberFormatException
				// the screen stays open and says so.
				finish();
			} catch (NumberFormatException e) {
				e.printStackTrace();
				// A value such as "12a", or one beyond int range, lands here and keeps the screen
				// open.
				Toast.makeText(this, "请输入正确的数值", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
