/*
 * Static screen that shows the rules layout under a titled bar and closes when the bar's back
 * button is pressed. It keeps no state and returns no result.
 */
package com.galvito.livetelecast.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galvito.livetelecast.R;

/**
 * Shows the live-telecast rules that CreateLiveRoomActivity asks the anchor to accept.
 */
public class TelecastRulesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_telecast_rules);
		setBar(true, false, "直播规则", R.anim.anim_common_back, -1, "", "");
		// The cast expects the layout's btn_navagation_back to be a Button.
		Button btnBack = (Button) findViewById(R.id.btn_navagation_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
