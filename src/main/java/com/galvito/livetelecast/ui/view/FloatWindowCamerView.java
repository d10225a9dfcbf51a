/*
 * Hosts a SurfaceView whose holder callbacks drive the front camera. surfaceCreated opens the
 * camera and starts the preview, while surfaceDestroyed and onDetachedFromWindow release it; the
 * null state of mCamera keeps both an open and a release from happening twice. Dragging moves the
 * window by rewriting the LayoutParams given to setParams and pushing them to the WindowManager,
 * so setParams must be called before the first drag. The layout's declared size is copied into
 * static fields on construction, and the status-bar height is looked up once and cached for all
 * instances.
 */
package com.galvito.livetelecast.ui.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

import com.galvito.livetelecast.R;

/**
 * Float window with the front camera's preview, opened and closed from the small float window
 * through MyWindowManager. It can be dragged, and it releases the camera once it is removed.
 */
public class FloatWindowCamerView extends LinearLayout implements SurfaceHolder.Callback {

	static final String TAG = "FloatWindowCamerView";

	/**
	 * 记录摄像头悬浮窗的宽度
	 */
	public static int viewWidth;

	/**
	 * 记录摄像头悬浮窗的高度
	 */
	public static int viewHeight;

	/**
	 * Static cache shared by all instances. A value of 0 means not yet read, so a failed lookup is
	 * tried again on the next move.
	 */
	private static int statusBarHeight;

	private WindowManager windowManager;

	private WindowManager.LayoutParams mParams;

	private Camera mCamera;

	/**
	 * xInView/yInView hold the touch point inside the view at ACTION_DOWN. xInScreen/yInScreen
	 * hold the latest raw point minus the status bar, so the window's top-left corner follows the
	 * finger at the same offset.
	 */
	private float xInView;
	private float yInView;
	private float xInScreen;
	private float yInScreen;

	public FloatWindowCamerView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.activity_float_window_camera, this);
		View view = findViewById(R.id.layout_camera_whole);
		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.sv_camera_preview);
		surfaceView.getHolder().addCallback(this);
	}

	public void setParams(WindowManager.LayoutParams params) {
		mParams = params;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openFrontCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Scans cameras in index order and opens the first front-facing one. If opening or starting
	 * the preview fails, whatever was acquired is released and the method returns, so later
	 * cameras are not tried.
	 */
	private void openFrontCamera(SurfaceHolder holder) {
		if (mCamera != null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					mCamera = Camera.open(i);
					mCamera.setDisplayOrientation(getDisplayOrientation(info));
					mCamera.setPreviewDisplay(holder);
					mCamera.startPreview();
				} catch (Exception e) {
					Log.e(TAG, "open front camera failed:" + e);
					releaseCamera();
				}
				return;
			}
		}
		// Reached only when no camera reports front facing, including when the device has zero
		// cameras. mCamera stays null.
		Log.e(TAG, "no front camera");
	}

	/**
	 * The front camera's preview is mirrored, so its rotation is counted the other way round.
	 */
	private int getDisplayOrientation(Camera.CameraInfo info) {
		int degrees = 0;
		switch (windowManager.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		// Example: sensor orientation 270 with the display at ROTATION_0 gives result 270, and
		// (360 - 270) % 360 = 90 is returned. At ROTATION_90, (270 + 90) % 360 = 0, and 0 is
		// returned.
		int result = (info.orientation + degrees) % 360;
		return (360 - result) % 360;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			try {
				// A throw from stopPreview is caught, so release still runs and the camera is
				// freed.
				mCamera.stopPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The camera is released here as well as in surfaceDestroyed. Whichever runs second finds
		// mCamera null and does nothing.
		releaseCamera();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xInView = event.getX();
			yInView = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight();
			updateViewPosition();
			break;
		default:
			break;
		}
		// Returning true for every action keeps this view receiving the rest of the gesture's MOVE
		// events.
		return true;
	}

	private void updateViewPosition() {
		// Example: the finger was pressed at 30,40 inside the view and is now at raw 500,900 with
		// a 60 px status bar. yInScreen is 840, so the window moves to x = 470, y = 800.
		mParams.x = (int) (xInScreen - xInView);
		mParams.y = (int) (yInScreen - yInView);
		windowManager.updateViewLayout(this, mParams);
	}

	private int getStatusBarHeight() {
		if (statusBarHeight == 0) {
			try {
				// Reads the framework's internal status_bar_height dimen id by reflection and
				// resolves it to pixels. On any failure the value stays 0, and the drag position
				// then ignores the status bar.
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
}
