/*
 * Draggable floating recording indicator. While FloatWindowSmallView.stopOrStartTime is true, a
 * one-second timer counts elapsed time, blinks the record icon and shows hh:mm:ss. Touches move
 * the window through WindowManager using the params given to setParams. A tap after at least five
 * seconds clears that flag and swaps the record and camera windows for the small window via
 * MyWindowManager; a shorter tap only shows a toast.
 */
package com.galvito.livetelecast.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.ui.MyWindowManager;

import java.lang.reflect.Field;

public class FloatWindowRecordView extends LinearLayout {

	/**
	 * 记录大悬浮窗的宽度
	 */
	public static int viewWidth;

	/**
	 * 记录大悬浮窗的高度
	 */
	public static int viewHeight;

	/**
	 * Cached across instances; 0 means not yet read, so a failed lookup is retried on every call.
	 */
	private static int statusBarHeight;

	/**
	 * 用于更新悬浮窗的位置
	 */
	private WindowManager windowManager;

	/**
	 * 悬浮窗的参数
	 */
	private WindowManager.LayoutParams mParams;

	/**
	 * 记录刚按下时的X坐標
	 */
	private float xInView;

	/**
	 * 记录刚按下时的Y坐标
	 */
	private float yInView;

	/**
	 * 记录手指按下时在屏幕上的X坐标
	 */
	private float xDownInScreen;

	/**
	 * 记录手指按下时在屏幕上的Y坐标
	 */
	private float yDownInScreen;

	/**
	 * 记录手指按下后移动的X坐标
	 */
	private float xMoveInscreen;

	/**
	 * 记录手指按下后移动的Y坐标
	 */
	private float yMoveInscreen;

	/**
	 * 记录手指按起时的X坐标
	 */
	private float xUpInScreen;

	/**
	 * 记录手指按起时的Y坐标
	 */
	private float yUpInScreen;

	/**
	 * 记录手指是否移动过
	 */
	private boolean isMove ;
	
	private ImageView iv_float_record_view ;

	private TextView iv_float_time;
	
	private ImageView iv_float_record ;
	
	private int hour = 0;
	private int minute = 0;
	private int second = 0;
	private int recordClickTag = 0;
	public FloatWindowRecordView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.float_window_record, this);
		initView();
		init(context);
	}

	private void initView() {
		View view = findViewById(R.id.record_window_layout);
		viewWidth =view.getLayoutParams().width;
		viewHeight =  view.getLayoutParams().height;
		iv_float_record_view = (ImageView) findViewById(R.id.iv_float_record_view);
		iv_float_time = (TextView) findViewById(R.id.iv_float_time);
	}

	private void init(Context context) {
		handler.postDelayed(task, 1000);
	}

	private Handler handler = new Handler();
	private Runnable task = new Runnable() {

		@Override
		public void run() {
			// Once the shared flag is false, the task stops rescheduling itself and the shown time
			// freezes; nothing in this class posts it again.
			if(FloatWindowSmallView.stopOrStartTime){ 
				handler.postDelayed(this, 1000);
				second++;
				// Even seconds show the light icon and odd ones the plain icon, which makes it
				// blink.
				if(second%2==0){
					iv_float_record_view.setBackgroundResource(R.drawable.end_record_light);
				}else{
					iv_float_record_view.setBackgroundResource(R.drawable.end_record);
				}
				// Carry example: second goes from 59 to 60, so minute goes up and second wraps to
				// 0, shown as 00:01:00.
				if(second >=60){
					minute++;
					second = second%60;
				}
				if(minute >= 60){
					hour++;
					minute = minute%60;
				}
				// 显示已录制时长
				iv_float_time.setText(format(hour) + ":" +format(minute) + ":" + format(second));
			}
		}
	};


	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 手指按下时记录必要数据,纵坐标的值都需要减去状态栏高度
			xInView = event.getX();
			yInView = event.getY();
			xDownInScreen = event.getRawX();
			yDownInScreen = event.getRawY() - getStatusBarHeight();
			isMove=false;
			break;
		case MotionEvent.ACTION_MOVE:
			xMoveInscreen = event.getRawX();
			yMoveInscreen = event.getRawY() - getStatusBarHeight();
			// 手指移动的时候更新悬浮窗的位置
			updateViewPosition();
			isMove= true;
			break;
		case MotionEvent.ACTION_UP:
			xUpInScreen = event.getRawX();
			yUpInScreen = event.getRawY() - getStatusBarHeight();
			// A tap means less than 5 px of travel on both axes from the down point; a drag
			// triggers neither branch.
			if(Math.abs(xUpInScreen- xDownInScreen)<5&&Math.abs(yUpInScreen-yDownInScreen)<5&&(hour>0||minute>0||second>=5)){ 
				FloatWindowSmallView.stopOrStartTime = false;
				FloatWindowSmallView.isFloatService = true;
				MyWindowManager.removeRecordWindow(getContext());
				MyWindowManager.removeCamerWindow(getContext());
				MyWindowManager.createSmallWindow(getContext());
			}else if(Math.abs(xUpInScreen- xDownInScreen)<5&&Math.abs(yUpInScreen-yDownInScreen)<5
					&&(hour==0&&minute==0&&second<5)){
				Toast.makeText(getContext(), "录制时间不能小于5秒", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		// Returning true for every action keeps the move and up events coming to this view.
		return true;
	}

	/**
	 * 将悬浮窗的参数传入，用于更新悬浮窗的位置。
	 * 
	 * @param params
	 *            悬浮窗的参数
	 */
	public void setParams(WindowManager.LayoutParams params) {
		// These params must be set before the first drag, because updateViewPosition writes into
		// them.
		mParams = params;
	}

	/**
	 * 更新悬浮窗在屏幕中的位置。
	 */
	private void updateViewPosition() {
		// The window's top-left becomes the finger's screen position minus the grab offset; for
		// example, raw x 300 minus offset 20 gives x 280.
		mParams.x = (int) (xMoveInscreen - xInView);
		mParams.y = (int) (yMoveInscreen - yInView);
		windowManager.updateViewLayout(this, mParams);
	}
	/**
	 * 用于获取状态栏的高度。
	 * 
	 * @return 返回状态栏高度的像素值。
	 */
	private int getStatusBarHeight() {
		if (statusBarHeight == 0) {
			try {
				// Reads the platform's internal status_bar_height resource id by reflection, then
				// converts it to pixels; on any exception the height stays 0.
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}
	public String format(int i) { 
		// Pads to two digits: 7 becomes 07, 12 stays 12, and longer values are left as they are.
		String s = i + "";
		if (s.length() == 1) {
			s = "0" + s;
		}
		return s;
	}
}
