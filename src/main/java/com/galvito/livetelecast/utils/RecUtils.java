/*
 * Starts and stops screen recording for a live broadcast through the WeRec recorder, and holds a
 * dim-screen wake lock while recording runs. The single shared instance from getInstance reads the
 * OS release once, in its constructor, and sets flags that choose between two start paths.
 * Releases 5 and later send a start_proj broadcast; older releases need a su binary and may round
 * the size to multiples of 32. start picks an output size and bitrate from a stored definition
 * level, and stop undoes it with broadcasts and the native stop. copyLibs renames a per-SDK helper
 * binary that RunScreencap then runs through su, so copyLibs must run first.
 */
package com.galvito.livetelecast.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.werec.utils.WeRec;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class RecUtils {
	public static boolean initScreenRecFlag;
	/**
	 * Set together with isStartScreenRecord on a successful start; stop acts only while it is
	 * true, and clears both only when the native stop reports success.
	 */
	public boolean is_start_screenrecorde = false;
	private static RecUtils recUtils = null;
	private static String DES_PATH;
	private static boolean isHD;
	private static int angle;
	private static boolean voiceRec;
	public static final String SYS_RECORD_COMMAND = "/system/bin/screenrecord";
	private static Thread mChmodScreenRecTh;
	private static final String cmds[] = { "chmod 777 /dev", //
			"chmod 777 /dev/graphics", //
			"chmod 777 /dev/graphics/fb0", };
	private static Context contxt;
	static int screenWidth = 0;
	static int screenHeight = 0;
	public static boolean chmodScreenRecRes = false;
	int aBufferSize;
	int hdl;
	int stride;
	int bps;
	
	int width  = Constants.width;
	int height = Constants.height;
	int deepth = Constants.deepth;
	int fps    = 30;
	
	public static boolean isStartScreenRecord = false;
	
	/**
	 * Created on the first start with a non-null context and acquired after each successful native
	 * start; stop releases it only while it is held.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * True on release 5.1 and later, such as "5.1" or "6.0", and false on "5.0"; it is set only in
	 * the constructor.
	 */
	private boolean mAndorid5plus = false;
	public boolean isAndroid5plus() {
		return mAndorid5plus;
	}
	
	/**
	 * True when the release major is 4 with a minor of at most 2, such as "4.2.2", or when the
	 * major is below 4; it makes the pre-5 path of start round the size to multiples of 32.
	 */
	private boolean mAndroid4point2 = false;
	/**
	 * Set by start2 from the su check; it shares its name with the static isRoot() method, which
	 * does not read it.
	 */
	public static boolean isRoot = false;
	
	/**
	 * True when the release major is 5 or more; it chooses the projection path in start and the
	 * extra stop_proj broadcast in stop.
	 */
	private boolean android5later;
	
	/**
	 * Creates the instance on the first call, so the version flags are computed once and reused
	 * afterward.
	 */
	public static RecUtils getInstance() {
		if (recUtils == null)
			recUtils = new RecUtils();
		return recUtils;
	}

	/**
	 * Splits Build.VERSION.RELEASE on dots. A non-numeric major or minor throws inside the try, is
	 * printed, and leaves every flag false, so such a device takes the pre-5 path. Worked: "4.4"
	 * gives major 4 and minor 4, so no flag is set.
	 */
	private RecUtils() {
		String rel = Build.VERSION.RELEASE;
		if (rel != null) {
			String[] params = rel.split("\\.");
			if (params != null) {
				int len = params.length;
				try {
					if (len > 0) {
						int pre = Integer.parseInt(params[0]);
						if(pre >= 5) {
							android5later = true;
							if(pre == 5) {
								// A bare "5" has no minor part, so only android5later is set.
								if(params.length > 1) {
									int last = Integer.parseInt(params[1]);
									if (last > 0) {
										mAndorid5plus = true;
									}
								}
							} else {
								mAndorid5plus = true;
							}
						} else if(pre == 4) {
							if (params.length > 1) {
								int last = Integer.parseInt(params[1]);
								if (last <= 2) {
									mAndroid4point2 = true;
								}
							}
						} else
							mAndroid4point2 = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true when a su file exists at either of the two system paths; it only checks that
	 * the file exists and does not run it.
	 */
	public static boolean isRoot() {
		boolean rooted = false;
		try {
			File su = new File("/system/bin/su");
			if (su != null && su.exists()) {
				rooted = true;
			} else {
				su = new File("/system/xbin/su");
				if (su != null && su.exists()) {
					rooted = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rooted;
	}
	
	SharedPreferences pref;

	/**
	 * Only checks for su, stores the result in the static isRoot field, and either shows a toast
	 * or logs the path and angle.
	 */
	public void start2(Context _contxt, String _DES_PATH, String _angle,
			final boolean mute, final boolean hwEncode) {
		if (!isRoot()) {
			isRoot = false;
			Toast.makeText(_contxt, "请先root您的手机", Toast.LENGTH_SHORT).show();
		} else {
			isRoot = true;
			Log.d("@@", "DES_PATH : " + _DES_PATH);
			Log.d("@@", _DES_PATH + " " + _angle);
		}
	}

	/**
	 * @param context
	 * @param handler
	 *            用于toast提示信息（直播失败时）
	 * @param des_path
	 *            录屏的存放路径
	 * @param angle
	 * @param mute
	 * @param hwEncode
	 */
	public void start(final Context context, Handler handler, String des_path,
			int angle, boolean mute, final boolean hwEncode) {
		// The handler must be non-null: toasts are posted to it, and message 1007 is sent to it
		// after every attempt that passes the root check, whether or not recording started. A null
		// context makes the whole call do nothing.
		Log.e("pengtao","DES_PATH : " + des_path + ",angle:"+angle+",mute:"+ mute+",android5later:"+android5later);		
		if(context != null) {
			if(mWakeLock == null) {
				PowerManager pManager = ((PowerManager)context.getSystemService(Context.POWER_SERVICE));
				mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "lock_screen_rec");
			}
			int video_bitrate = 0;
			// Clears WeRec.mLoseFrameCount before each start attempt.
			WeRec.mLoseFrameCount = 0;
			
			// Before release 5, recording needs su; without it the call posts a toast and returns
			// before any size choice and before message 1007.
			if(!android5later && !isRoot()) {
				showToastInUiHandler(context, handler, "请先root您的手机");
				return;
			}
			
			// Starts from the display size, which is kept as the output size when the stored level
			// matches none of the four branches below; the bitrate then stays 0.
			WindowManager wm = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
			int width = wm.getDefaultDisplay ().getWidth();
			int height = wm.getDefaultDisplay ().getHeight();
			
			// Long side over short side, so the shape is the same whichever way the screen is held.
			double heightWidthRadio = ((double)Math.max(height, width))/Math.min(height, width);
			
			// Example: a 1080x1920 display gives a ratio of about 1.778, which is 0 from 16:9 and
			// about 0.444 from 4:3, so each branch picks its 16:9 size.
			final double heightWidthRadio_16_9 = 16.0/9;
			
			final double heightWidthRadio_4_3 = 4.0d/3;
			
			// The preferences object is cached on the instance after the first start; a missing
			// key reads as 0.
			if(pref == null)
				pref = context.getSharedPreferences("RecDefinitionOpenOrClose", Context.MODE_PRIVATE);
			int definitionCurrent = pref.getInt(Constants.KEY_SHARE_PREF_DEFINITION, 0);
			if (definitionCurrent == Constants.DEFINITION_HIGH) {
				// The 16:9 size is taken when the display shape is at least as close to 16:9 as to
				// 4:3.
				if (Math.abs(heightWidthRadio - heightWidthRadio_4_3) >= Math.abs(heightWidthRadio - heightWidthRadio_16_9)) {//16:9
					width = 420;
					height = 746;
				} else {
					width = 420;
					height = 560;
				}
				video_bitrate = 720 * 1000;
			} else if (definitionCurrent == Constants.DEFINITION_NORMAL) {
				if (Math.abs(heightWidthRadio - heightWidthRadio_4_3) >= Math.abs(heightWidthRadio - heightWidthRadio_16_9)) {
					width = 320;
					height = 568;
				} else {
					width = 320;
					height = 426;
				}
				video_bitrate = 512 * 1000;
			} else if(definitionCurrent == Constants.DEFINITION_LOW) {
				if (Math.abs(heightWidthRadio - heightWidthRadio_4_3) >= Math.abs(heightWidthRadio - heightWidthRadio_16_9)) {
					width = 320;
					height = 568;
				} else {
					width = 320;
					height = 426;
				}
				// LOW keeps the NORMAL sizes and only lowers the bitrate.
				video_bitrate = 320 * 1000;
			} else if(definitionCurrent == Constants.DEFINITION_HIGHER) {
				if (Math.abs(heightWidthRadio - heightWidthRadio_4_3) >= Math.abs(heightWidthRadio - heightWidthRadio_16_9)) {//16:9
					width = 720;
					height = 1280;
				} else {
					width = 720;
					height = 960;
				}
				video_bitrate = 720 * 1000;
			}
			
			// Both paths record at a frame rate of 15, not at the value of the fps field.
			WeRec.SetFrameRate(15);
			if (android5later) {
				// A 90-degree angle swaps the sides, so the 16:9 HIGH size becomes 746x420 before
				// rounding.
				if(angle == 90) {
					int temp = width;
					width  = height;
					height = temp;
				}
				// Rounds each side down to a multiple of 16: 420 becomes 416 and 746 becomes 736.
				width  = width/16*16;
				height = height/16*16;
				WeRec.SetAudioParam(1, 2, 16000, 16);
				
				//发送广播
				context.sendBroadcast(new Intent("start_proj"), Constants.PERMISSION_BROADCAST);
				// start_proj is sent before the native start, and it is sent even if that start
				// then fails.
				boolean res = false;
				// For angle 90 the flag argument is angle <= 0, which is false, after the sides
				// were already swapped; other angles pass angle > 0, so 270 passes true and 0
				// passes false.
				if(angle == 90) {
					res = WeRec.StartScreenRecord(des_path, width, height, video_bitrate, angle <= 0, mute, hwEncode);
				} else {
					res = WeRec.StartScreenRecord(des_path, width, height, video_bitrate, angle > 0, mute, hwEncode);	
				}
				
				LogUtils.writeLogtoFile("e", "StartScreenRecord", "StartScreenRecord:"+res);
				
				// On success both started flags are set and the wake lock is acquired; on failure
				// only the static flag is cleared and a toast is posted.
				if (res) {
					isStartScreenRecord = true;
					is_start_screenrecorde = true;
					mWakeLock.acquire();
					context.sendBroadcast(new Intent("action_start_rec_succ"), Constants.PERMISSION_BROADCAST);
					Log.e("pengtao","---- StartScreenRecord---- " + height + " " + width+",bitRate:"+video_bitrate+",angle:"+angle);
				} else {
					isStartScreenRecord = false;
					showToastInUiHandler(context, handler, "启动直播失败");
				}
				
			} else {
				// On the pre-5 path, sizes are rounded to multiples of 32 only for releases
				// flagged as 4.2 or older: 420x560 becomes 416x544.
				if (mAndroid4point2) {
					LogUtils.writeLogtoFile("e", "pengtao", "mAndroid4point2:"+mAndroid4point2);
					width  = width/32*32;
					height = height/32*32;
				}
				// This path passes angle > 0 with no swap, and on success it sends
				// action_start_screen_shot as well as action_start_rec_succ.
				if(WeRec.StartScreenRecord(des_path, width, height, video_bitrate, angle > 0, mute, hwEncode)) {
					isStartScreenRecord = true;
					is_start_screenrecorde = true;
					mWakeLock.acquire();
					context.sendBroadcast(new Intent("action_start_screen_shot"), Constants.PERMISSION_BROADCAST);
					context.sendBroadcast(new Intent("action_start_rec_succ"), Constants.PERMISSION_BROADCAST);
					LogUtils.writeLogtoFile("e", "StartScreenRecord", "StartScreenRecord:true");
					Log.d("pengtao","----start---- " + height + " " + width+",bitRate:"+video_bitrate+",version:"+Build.VERSION.RELEASE);
				} else {
					isStartScreenRecord = false;
					LogUtils.writeLogtoFile("e", "StartScreenRecord", "StartScreenRecord:false");
					showToastInUiHandler(context, handler, "启动直播失败");
				}
			}
			
			handler.sendEmptyMessage(1007);
		}
	}
	
	public boolean isAndroid5Later() {
		return android5later;
	}
	
	/**
	 * 停止直播
	 */
	public void stop() {
		// Does nothing unless a start succeeded and has not been stopped since; the broadcasts go
		// out before the native stop.
		if (is_start_screenrecorde) {
			if(LiveTelecastApplication.getInstance() != null) {
				LiveTelecastApplication.getInstance().sendBroadcast(new Intent("action_stop_screen_shot"), Constants.PERMISSION_BROADCAST);
				LiveTelecastApplication.getInstance().sendBroadcast(new Intent("action_disconn_websocket"), Constants.PERMISSION_BROADCAST);
			}
			// stop_proj pairs with the start_proj broadcast that start sends on release 5 and
			// later.
			if(android5later) {
				LiveTelecastApplication.getInstance().sendBroadcast(new Intent("stop_proj"), Constants.PERMISSION_BROADCAST);				
			}
			// The flags are cleared only if the native stop reports success. The wake lock below is
			// released either way, but only while held, so a repeated stop does not release it twice.
			if(WeRec.StopScreenRecord()) {
				isStartScreenRecord = false;
				is_start_screenrecorde = false;
			}
			if(mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
	}

	/**
	 * Runs the helper binary left by copyLibs through a su shell. It writes an export of
	 * LD_LIBRARY_PATH pointing at the app's lib directory, then the binary path, then exit, and
	 * blocks until the shell ends. Errors are logged and swallowed, and the process is destroyed
	 * in finally either way.
	 */
	public static void RunScreencap(Context context) {
		Log.e("pengtao","before RunScreencap");
		Process process = null;
		DataOutputStream os = null;
		try {
			final String str_name = "";
			
			final String str_packet_name = context.getPackageName();
			final String str_ffmpeg_lib_path = String.format(
					"/data/data/%s/lib", str_packet_name);
			final String str_lib_path = String.format(
					"export LD_LIBRARY_PATH=%s\n", str_ffmpeg_lib_path);

			final String str_param = String.format(
					"/data/data/%s/lib/yxtlx", str_packet_name, str_name);
			String cmd[] = new String[] { str_lib_path, str_param, };
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			for (String tmpCmd : cmd) {
				os.writeBytes(tmpCmd + "\n");
			}

			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
		} catch (IOException e) {
			Log.e("pengtao","RunScreencap e:"+e.toString());
			e.printStackTrace();
		} catch (InterruptedException e) {
			Log.e("pengtao","RunScreencap e:"+e.toString());
			e.printStackTrace();
		} finally {
			if (null != process) {
				process.destroy();
			}
		}
		Log.e("pengtao","after RunScreencap");
	}

	/**
	 * Chooses a per-SDK binary for API 14 through 19 and returns without running anything on any
	 * other level. Through su it renames that file to yxtlx in the app's lib directory and sets
	 * mode 755 so it can be executed; the exit code is only logged. Unlike RunScreencap, it
	 * rethrows I/O and interrupt errors as RuntimeException.
	 */
	public static void copyLibs(Context context) {
		Process process = null;
		DataOutputStream os = null;
		try {
			final String str_packet_name = context.getPackageName();
			String filename = "";
			switch (android.os.Build.VERSION.SDK_INT) {
			case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
			case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
				filename = "libyxtlx_v40.so";
				break;
			case Build.VERSION_CODES.JELLY_BEAN:
				filename = "libyxtlx_v41.so";
				break;
			case Build.VERSION_CODES.JELLY_BEAN_MR1:
				filename = "libyxtlx_v42.so";
				break;
			case Build.VERSION_CODES.JELLY_BEAN_MR2:
				filename = "libyxtlx_v43.so";
				break;
			case Build.VERSION_CODES.KITKAT:
				filename = "libyxtlx_v44.so";
				break;
			default:
				return;
			}
			String cmd_mv = String.format(
					"mv /data/data/%s/lib/%s /data/data/%s/lib/yxtlx",
					str_packet_name, filename, str_packet_name);
			String cmd_chmod = String.format(
					"chmod 755 /data/data/%s/lib/yxtlx", str_packet_name);
			String cmd[] = new String[] { cmd_mv, cmd_chmod, };
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			for (String tmpCmd : cmd) {
				os.writeBytes(tmpCmd + "\n");
			}
			os.writeBytes("exit\n");
			os.flush();
			int result = process.waitFor();
			Log.e("pengtao","copyLibs result:"+result);
		} catch (IOException err) {
			throw new RuntimeException(err);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} finally {
			if (null != process) {
				process.destroy();
			}
		}
	}

	/**
	 * Posts the toast through the handler, so it is shown on the handler's thread rather than on
	 * the caller's.
	 */
	private static void showToastInUiHandler(final Context context, Handler handler, final String msg) {
		handler.post(new Runnable() {			
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
