/*
 * Floating tips panel built from layout_float_window_tips. The constructor records the panel's
 * declared size in the static fields, then initView shows the hint and wires the buttons. OK asks
 * MyWindowManager to remove the tips window, and cancel does nothing.
 */
package com.galvito.livetelecast.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.ui.MyWindowManager;

public class FloatWindowTips extends LinearLayout {

	/**
	 * 记录小悬浮窗的宽度
	 */
	public static int viewWidth;

	/**
	 * 记录小悬浮窗的高度
	 */
	public static int viewHeight;

	public int countDownTimeWidth;

	private WindowManager windowManager;

	private TextView mTitleTv;
	private String hint;
	
	public FloatWindowTips(Context context,String hint) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.layout_float_window_tips, this);
		View view = findViewById(R.id.layout_whole);
		// The hint is stored before initView, which reads it.
		this.hint = hint;
		viewWidth =view.getLayoutParams().width;
		viewHeight =  view.getLayoutParams().height;
		initView();
	}

	/**
	 * Stores the new hint but replaces the shown text only when it is non-empty, so an empty value
	 * leaves the previous title on screen.
	 */
	public void setHint(String hint) {
		this.hint = hint;
		if (!TextUtils.isEmpty(hint)) {
			mTitleTv.setText(hint);
		}
	}
	
	public void initView() {
		TextView tvCancel = (TextView) findViewById(R.id.dialog_cancel);
		TextView tvOk = (TextView) findViewById(R.id.dialog_ok);
		mTitleTv = (TextView) findViewById(R.id.title_text_view);
		if (!TextUtils.isEmpty(hint)) {
			mTitleTv.setText(hint);
		}
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		tvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyWindowManager.removeTipsWindow(getContext());
			}
		});
	}
}
