/*
 * Help screen with a back button, a feedback link and a tip text in which the "/feedback" marker
 * from the feedback_tip string is drawn as an icon that also opens FeedBackActivity. onCreate sets
 * up the views in initView, then attaches click handlers in init. Both buttons go through the
 * shared onClick.
 */
package com.galvito.livetelecast.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galvito.livetelecast.R;

public class UseHelpActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_feedback;
	private ImageButton ib_record_back;
	private TextView mFeedbackTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use_help);
		initView();
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void initView() {
		super.initView();
		tv_feedback = (TextView) findViewById(R.id.tv_feedback);
		ib_record_back = (ImageButton) findViewById(R.id.ib_record_back);
		mFeedbackTv = (TextView) findViewById(R.id.tv_feedback_tips);
		Spannable.Factory factory = Spannable.Factory.getInstance();
		String text = getResources().getString(R.string.feedback_tip);
		Spannable span = factory.newSpannable(text);
		ImageSpan iSpan = new ImageSpan(this, R.drawable.icon_feedback);

		// The "/feedback" placeholder shows an icon and opens the feedback screen
		ClickableSpan clickSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent();
				intent.setClass(UseHelpActivity.this, FeedBackActivity.class);
				startActivity(intent);
			}
		};
		String label = "/feedback";
		// The string resource must contain the marker. If it sits at index 10, the icon and click
		// spans cover 10 to 19; if it is absent, start is -1 and setSpan gets an invalid range.
		int start = text.indexOf(label);
		int end = start + label.length();
		span.setSpan(iSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
		mFeedbackTv.setMovementMethod(LinkMovementMethod.getInstance());
		span.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFeedbackTv.setText(span);
	}

	protected void init() {
		super.init();
		tv_feedback.setOnClickListener(this);
		ib_record_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.tv_feedback:
			intent.setClass(this, FeedBackActivity.class);
			startActivity(intent);
			break;
		case R.id.ib_record_back:
			finish();
			break;
		}
	}
}
