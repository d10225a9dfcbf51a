/*
 * Bridges Java to native screen-recording and RTMP push libraries: the static natives start, tune
 * and stop a stream, and the three static callback methods take events and frame data back.
 * ScreenRecordCallback turns event codes into stat reports, log lines and permission-guarded
 * broadcasts, and keeps static counters that throttle frame-loss warnings.
 * ScreenShotOneFrameCallback turns a raw frame into a small PNG on a worker thread. All state is
 * static and shared by every caller.
 */
package com.galvito.werec.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.utils.Constants;
import com.galvito.livetelecast.utils.StatUtil;

import java.io.FileOutputStream;
import java.io.IOException;

public class WeRec {
	static {
		// The libraries load in this order when the class is first used; a missing one makes class
		// initialization fail with UnsatisfiedLinkError.
		System.loadLibrary("ssl");
		System.loadLibrary("rtmp-1");
		System.loadLibrary("ffmpeg-ymtx-2.0.6");
		System.loadLibrary("avc_encode");
		System.loadLibrary("screencapclient");
	}

	public native static boolean StartScreenRecord(String serverUrl,
			int width, int height, int videoBitrate, boolean rotate,
			boolean mute, boolean hwEncode);

	public native static boolean StopScreenRecord();

	public native static boolean ScreenRecordSetMute(boolean bMute);

	public native static boolean PushVideoData(byte[] buf, int width);

	public native static boolean SetFluencyThresholdLevel(int level);

	public native static boolean SetFrameRate(int frameRate);

	public native static boolean ScreenShotOneFrame(String path);
	public native static void  SetAudioParam(int samplerate,int channel,int bitsize,int bitrate);

	// 连接屏幕录制模块成功,开始录屏
	private static int CB_CONNECT_SCREENCAP_SUCCEED = 1000;

	// 连接屏幕录制模块失败
	private static int CB_CONNECT_SCREENCAP_FAILED = 1001;

	// 连接屏幕录制模块中途断开
	private static int CB_DISCONNECT_FROM_SCREECAP = 1002;

	// 连接直播服务器成功会回调MSG_RECONNECTED_RTMP_SERVER
	public static int MSG_CONNECT_RTMP_SERVER_FAILED = 8;

	private static int MSG_RECONNECTED_RTMP_SERVER = 9;

	// 开始录屏，代表接下来要开启直播流程
	private static int MSG_SCREENRECORD_BEGIN = 12;

	// 成功断开屏幕录制，代表直播流程结束
	private static int MSG_SCREENRECORD_END = 13;

	// 直播开启过程中出现错,开启流程中断
	public static int MSG_SCREENRECORD_FAILED = 14;

	// Native丢帧消息，lParam为推流的帧率
	private static int MSG_LOSE_FRAME_INFO = 15;

	//声音落后视频
	private static int MSG_PUSH_FRAME_DELAY = 16;

	public static final int ANDROID5_SCREEN_SHOT_FAIL = 3000;

	static long mStartTime = 0;
	static long mTotalLostFrame = 0;


	// 统计推流断流次数
	public static int mLoseFrameCount;
	/**
	 * Starts at 0, so the first frame-loss report after class load always lands in the
	 * over-two-minutes branch and only resets the counter.
	 */
	private static long mLastLostFrameTime;
	/**
	 * Dispatches on wParam against the codes above; codes 1001, 1002, 8 and 14 go to StatUtil,
	 * codes 1001, 8 and 14 also send a broadcast under the broadcast permission, and unlisted
	 * codes have no effect.
	 */
	public static void ScreenRecordCallback(int wParam, int lParam, int dwData) {
		if (CB_CONNECT_SCREENCAP_SUCCEED == wParam) {
			Log.e("recdev", "CB_CONNECT_SCREENCAP_SUCCEED");
		} else if (CB_CONNECT_SCREENCAP_FAILED == wParam) {
			StatUtil.reportTelecastInfo(
					CB_CONNECT_SCREENCAP_FAILED,
					"CB_CONNECT_SCREENCAP_FAILED",
					"连接录屏服务失败");
			LiveTelecastApplication.getInstance().sendBroadcast(new Intent("action_screenrec_fail"), Constants.PERMISSION_BROADCAST);
			
		} else if (CB_DISCONNECT_FROM_SCREECAP == wParam) {
			StatUtil.reportTelecastInfo(CB_DISCONNECT_FROM_SCREECAP, "CB_DISCONNECT_FROM_SCREECAP", "与录屏服务的连接断开");
			Log.e("recdev", "CB_DISCONNECT_FROM_SCREECAP");

		} else if (MSG_CONNECT_RTMP_SERVER_FAILED == wParam) {
			StatUtil.reportTelecastInfo(
					MSG_CONNECT_RTMP_SERVER_FAILED, "MSG_CONNECT_RTMP_SERVER_FAILED", "连接rtmp服务器失败");
			LiveTelecastApplication.getInstance().sendBroadcast(new Intent("action_conn_rtmp_server_fail"), Constants.PERMISSION_BROADCAST);
			Log.e("recdev", "MSG_CONNECT_RTMP_SERVER_FAILED");

		}else if (MSG_SCREENRECORD_FAILED == wParam) {
			StatUtil.reportTelecastInfo(MSG_SCREENRECORD_FAILED, "MSG_SCREENRECORD_FAILED", "录屏/直播失败");
			LiveTelecastApplication.getInstance().sendBroadcast(new Intent("action_screenrec_fail"), Constants.PERMISSION_BROADCAST);
			Log.e("recdev", "MSG_SCREENRECORD_FAILED");
		} else if (MSG_RECONNECTED_RTMP_SERVER == wParam) {
			mStartTime = System.currentTimeMillis();
			mTotalLostFrame = 0;

		} else if (MSG_SCREENRECORD_BEGIN == wParam) {
			mStartTime = System.currentTimeMillis();
			mTotalLostFrame = 0;
		} else if (MSG_SCREENRECORD_END == wParam) {
			// 录屏结束，无需处理
		} else if (MSG_LOSE_FRAME_INFO == wParam) {
			String msg = " 推流平均帧率:" + lParam+",设置帧率:"+ dwData;
			Log.e("recdev", msg);
			// A gap of over two minutes since the previous report starts a new episode: the
			// counter restarts and this report is not counted.
			if ((System.currentTimeMillis() - mLastLostFrameTime) > 120000) {
				mLoseFrameCount=0;
			} else {
				// Integer math sets the bound: with dwData 25 it is 75/4 = 18, so a pushed rate of
				// 17 counts and 18 does not.
				if (lParam < dwData * 3/4) {
					mLoseFrameCount++;
					Log.e("recdev", "mLoseFrameCount:"+mLoseFrameCount);
					// Warnings go out on the 4th, 8th, 12th, 16th and 20th counted report, and the
					// count wraps to 0 at 20, so a long slow run warns once per four reports.
					if (mLoseFrameCount % 4 == 0) {
						LiveTelecastApplication.getInstance().sendBroadcast(new Intent("action_lose_frame_info"), Constants.PERMISSION_BROADCAST);
					}
					if (mLoseFrameCount == 20) {
						mLoseFrameCount=0;
					}
				}
			}
			// Updated for every frame-loss report, slow or not, so the window measures the gap
			// between reports rather than between slow ones.
			mLastLostFrameTime = System.currentTimeMillis();
		} else if (MSG_PUSH_FRAME_DELAY == wParam) {
			String msg = String.format("声音落后视频:%d毫秒", lParam);
			Log.e("recdev", msg);
		}
	}

	public static void MtaInfoCallback(int lParam, int wParam, String lpData) {
		StatUtil.reportTelecastInfo(lParam, wParam+"", lpData);
	}

	/**
	 * Rebuilds the byte's unsigned value from its two nibbles, 0 to 255; byte -1 (0xFF) gives
	 * 15*16 + 15 = 255.
	 */
	private static int convertByteToInt(byte data) {

		int heightBit = (data >> 4) & 0x0F;

		int lowBit = 0x0F & data;

		return heightBit * 16 + lowBit;

	}

	/**
	 * Packs each group of four bytes into one opaque ARGB int, using bytes 0, 1 and 2 as red,
	 * green and blue and skipping the fourth; null or empty input returns null.
	 */
	private static int[] convertByteToColor(byte[] data) {

		int size = 0;
		int a, r, g, b;
		int[] color = null;

		if (data != null && data.length != 0) {
			int k = 0;
			size = data.length;
			// A trailing partial group gets its own slot: 10 bytes give 10/4 = 2 full pixels plus
			// one, so color has length 3 and its last entry is opaque black.
			if (size % 4 != 0) {
				k = 1;
			}
			color = new int[size / 4 + k];

			if (k != 0) {
				for (int i = 0; i < color.length - 1; i++) {

					a = 255;
					r = convertByteToInt(data[i * 4]);
					g = convertByteToInt(data[i * 4 + 1]);
					b = convertByteToInt(data[i * 4 + 2]);

					color[i] = (a << 24) | (r << 16) | (g << 8) | b;
				}
				// 不足4字节的最后一个像素填充为黑色
				color[color.length - 1] = 0xff000000;
			}else{
				for (int i = 0; i < color.length ; i++) {
					a = 255;
					r = convertByteToInt(data[i * 4]);
					g = convertByteToInt(data[i * 4 + 1]);
					b = convertByteToInt(data[i * 4 + 2]);

					color[i] = (a << 24) | (r << 16) | (g << 8) | b;
				}
			}
		}
		return color;

	}

	public static void ScreenShotOneFrameCallback(final byte[] data, int size,
			final int width, final int height, final int stride) {
		
		Log.e("recdev", "ScreenShotOneFrameCallback");
		// Null data or a zero width or height drops the frame; otherwise the work moves to a new
		// thread so the callback returns at once.
		if (data != null && width != 0 && height != 0) {

			new Thread(){
			public void run() {

				int[] colors = convertByteToColor(data);
				// stride is the row length in pixels within colors, so colors must hold at least
				// stride*(height-1)+width entries or createBitmap throws.
				Bitmap bm = Bitmap.createBitmap(colors, 0, stride, width, height, Bitmap.Config.ARGB_8888);

				Matrix matrix = new Matrix();  
				matrix.postRotate(270);   
				try {  
				
					Bitmap b ;
	                // 运行时横竖屏检测  
	                if (width < height) { 
	                    b = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	                    b = Bitmap.createScaledBitmap(b, 294, 166, false);
	                    bm.recycle();
	                } else { 
	                    b = Bitmap.createScaledBitmap(bm, 294, 166, false);
	                    bm.recycle();
	                }

	                
					// Each shot overwrites the same file in the app's private image directory, so
					// only the newest screenshot is kept.
					FileOutputStream fos = new FileOutputStream(LiveTelecastApplication.getInstance().getDir("image", Context.MODE_PRIVATE)
							+ "/tele_screen_shot.png");
					try {
						if (b != null) {
							b.compress(Bitmap.CompressFormat.PNG, 80,
									fos);
							b.recycle();
						}
					} finally {
						fos.close();
					}

					// Sent only after the file is closed, so receivers read a finished PNG; an
					// IOException skips the broadcast.
					LiveTelecastApplication.getInstance().sendBroadcast(new Intent("action_get_screen_shot"), Constants.PERMISSION_BROADCAST);
				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		}.start();

			
		}

	}
}
