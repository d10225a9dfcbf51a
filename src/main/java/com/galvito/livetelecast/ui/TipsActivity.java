/*
 * Message screen whose title shows the "hint" string extra from the starting intent when it is
 * non-empty, or else the layout's own title; cancel and OK both just close it.
 */
package com.galvito.livetelecast.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galvito.livetelecast.R;

public class TipsActivity extends BaseActivity {
	private String hint;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_already_logined);
		// Read before initView, which uses it to set the title.
		hint = getIntent().getStringExtra("hint");
		initView();
	}

	@Override
	public void initView() {
		TextView tvCancel = (TextView) findViewById(R.id.dialog_cancel);
		TextView tvOk = (TextView) findViewById(R.id.dialog_ok);
		TextView title_text_view  = (TextView) findViewById(R.id.title_text_view);
		if (!TextUtils.isEmpty(hint)) {
			title_text_view.setText(hint);
		}
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
