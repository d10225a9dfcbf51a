/*
 * Lets the user choose low, standard or high recording definition, stored as an int under
 * Constants.KEY_SHARE_PREF_DEFINITION in the "RecDefinitionOpenOrClose" preferences. onCreate
 * inflates the layout, looks up the views, opens the preferences and wires the back button and the
 * three option rows. onStart reads the stored value and highlights the matching row. Each row
 * click commits the new value and moves the highlight through setState. The display size is also
 * read into fields on create.
 */
package com.galvito.livetelecast.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.utils.Constants;

public class RecordingResolutionActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout ll_standard_definition, ll_high_definition;
	private TextView btn_navagation_back, tv_high_definition, tv_standard_definition;
	private int screenWidth;
	private int screenHeight;

	private SharedPreferences.Editor editor;
	SharedPreferences mSp;
	private int mDefinitionValue;
	private View mLowDefinitionLayout;
	private TextView mLowDefinitionTv;
    boolean isRecDefinitionOpenOrClose;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		init();
		setDefinition();
	}

	// 获取屏幕的宽和高
	private void setDefinition() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	public void onPause(){
		super.onPause();
	}

	// 初始化界面
	protected void initView() {
		super.initView();
		// setContentView has to run before the findViewById calls below, because they look views
		// up in this layout.
		setContentView(R.layout.activity_recording_resolution);
		btn_navagation_back = (TextView) findViewById(R.id.btn_navagation_back);
		tv_standard_definition = (TextView) findViewById(R.id.tv_standard_definition);
		tv_high_definition = (TextView) findViewById(R.id.tv_high_definition);
		ll_standard_definition = (LinearLayout) findViewById(R.id.ll_standard_definition);
		ll_high_definition = (LinearLayout) findViewById(R.id.ll_high_definition);
		mLowDefinitionLayout = findViewById(R.id.ll_low_definition);
		mLowDefinitionTv = (TextView) findViewById(R.id.tv_low_definition);


		// Uses the application context and the same file name as RecordingGuideViewActivity, so
		// both screens read and write one preferences file.
		mSp = getApplicationContext().getSharedPreferences("RecDefinitionOpenOrClose",
				MODE_PRIVATE);


	}

	protected void init() {
		super.init();
		btn_navagation_back.setOnClickListener(this);
		ll_standard_definition.setOnClickListener(this);
		ll_high_definition.setOnClickListener(this);
		mLowDefinitionLayout.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reading in onStart refreshes the highlight each time the screen becomes visible. A
		// missing key gives 0, and a value that matches none of the three constants leaves the
		// backgrounds the layout defines.
		mDefinitionValue = mSp.getInt(Constants.KEY_SHARE_PREF_DEFINITION,
				0);
		if (mDefinitionValue == Constants.DEFINITION_HIGH){
			tv_standard_definition.setBackgroundResource(R.drawable.btn_not_selected);
			tv_high_definition.setBackgroundResource(R.drawable.btn_selected_light);
			mLowDefinitionTv.setBackgroundResource(R.drawable.btn_not_selected);
		}else if (mDefinitionValue == Constants.DEFINITION_NORMAL){
			tv_standard_definition.setBackgroundResource(R.drawable.btn_selected_light);
			tv_high_definition.setBackgroundResource(R.drawable.btn_not_selected);
			mLowDefinitionTv.setBackgroundResource(R.drawable.btn_not_selected);
		}else if (mDefinitionValue == Constants.DEFINITION_LOW){
			tv_standard_definition.setBackgroundResource(R.drawable.btn_not_selected);
			tv_high_definition.setBackgroundResource(R.drawable.btn_not_selected);
			mLowDefinitionTv.setBackgroundResource(R.drawable.btn_selected_light);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_navagation_back:
			finish();
			break;
			case R.id.ll_low_definition:
				// commit writes synchronously before setState changes the highlight, so the stored
				// value and the screen agree when the click returns.
				mSp.edit().putInt(Constants.KEY_SHARE_PREF_DEFINITION, Constants.DEFINITION_LOW).commit();
				setState(Constants.DEFINITION_LOW);
				break;
		case R.id.ll_standard_definition:
			mSp.edit().putInt(Constants.KEY_SHARE_PREF_DEFINITION, Constants.DEFINITION_NORMAL).commit();
			setState(Constants.DEFINITION_NORMAL);
			break;
		case R.id.ll_high_definition:
			mSp.edit().putInt(Constants.KEY_SHARE_PREF_DEFINITION, Constants.DEFINITION_HIGH).commit();
			setState(Constants.DEFINITION_HIGH);
			break;

		default:
			break;
		}
	}

	/**
	 * Gives btn_selected_light to the row matching definition and btn_not_selected to the other
	 * two, using the same mapping as onStart. Any other value changes no background.
	 */
	public void setState(int definition) {
		if (definition == Constants.DEFINITION_HIGH){
			tv_standard_definition.setBackgroundResource(R.drawable.btn_not_selected);
			tv_high_definition.setBackgroundResource(R.drawable.btn_selected_light);
			mLowDefinitionTv.setBackgroundResource(R.drawable.btn_not_selected);
		}else if (definition == Constants.DEFINITION_NORMAL){
			tv_standard_definition.setBackgroundResource(R.drawable.btn_selected_light);
			tv_high_definition.setBackgroundResource(R.drawable.btn_not_selected);
			mLowDefinitionTv.setBackgroundResource(R.drawable.btn_not_selected);
		}else if (definition == Constants.DEFINITION_LOW){
			tv_standard_definition.setBackgroundResource(R.drawable.btn_not_selected);
			tv_high_definition.setBackgroundResource(R.drawable.btn_not_selected);
			mLowDefinitionTv.setBackgroundResource(R.drawable.btn_selected_light);
		}
	}



}
