/*
 * Inflates the big float-window layout into itself and copies the root view's declared size into
 * static fields, which other code can read without an instance. The LayoutParams passed to
 * setBigParams are only stored.
 */
package com.galvito.livetelecast.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.galvito.livetelecast.R;

/**
 * The big float window that MyWindowManager.createBigWindow adds and removeBigWindow removes.
 */
public class FloatWindowBigView extends LinearLayout {

	/**
	 * 记录大悬浮窗的宽度
	 */
	public static int viewWidth;

	/**
	 * 记录大悬浮窗的高度
	 */
	public static int viewHeight;

	private WindowManager.LayoutParams mParams;

	public FloatWindowBigView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.activity_float_window_big, this);
		View view = findViewById(R.id.layout_big_whole);
		// These are the layout's declared width and height, not measured sizes, so MATCH_PARENT or
		// WRAP_CONTENT would come through as -1 or -2. Each new instance overwrites the statics.
		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
	}

	public void setBigParams(WindowManager.LayoutParams params) {
		mParams = params;
	}
}
