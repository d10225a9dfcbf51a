/*
 * Floating countdown banner. One second after construction, a self-rescheduling runnable starts
 * ticking the text down from 5. When it reaches 0, a handler message cancels the pending tick and
 * asks MyWindowManager to remove the countdown window.
 */
package com.galvito.livetelecast.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.ui.MyWindowManager;

public class FloatCountDownTime extends LinearLayout{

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

	private View view;

	private TextView tv_time;
	
	/**
	 * Seconds left: starting at 5, the text shows 4, 3, 2, 1 and 0 at one-second steps, so removal
	 * comes about five seconds after construction.
	 */
	private int times = 5;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1001:
				handler.removeCallbacks(runnableTask);
				MyWindowManager.removeCountDownTime(getContext());
				break;
			}
		}
	};

	private Runnable runnableTask = new Runnable() {
		
		@Override
		public void run() {
			// The next tick is queued before the zero check, which is why message 1001 has to
			// remove the callbacks; that message is handled before the delayed tick fires.
			handler.postDelayed(this, 1000);
			times--;
			tv_time.setText("开始录制倒计时"+times+"s");
			if(times==0){
				handler.sendEmptyMessage(1001);
			}
		}
	};
	public FloatCountDownTime(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.float_window_countdown_time, this);
		tv_time = (TextView) findViewById(R.id.tv_time);
		view = findViewById(R.id.tv_time);
		// The static size comes from the text view's declared layout params and is shared by every
		// instance.
		viewWidth =view.getLayoutParams().width;
		viewHeight =  view.getLayoutParams().height;
		handler.postDelayed(runnableTask, 1000);
	}
}
