/*
 * Runs a draggable floating control window for live streaming through RecUtils. The window has a
 * collapsed widget that expands into a menu of buttons: stop, back home, chat toggle, microphone
 * mute, front-camera window and start/stop. Touch handling moves the window through WindowManager.
 * On release it snaps the window to the left or right edge by inflating a mirrored layout and
 * rebinding every view field. Button clicks post codes to one Handler, whose switch drives the
 * stream: code 1 starts or stops RecUtils, and 1007 confirms a start, after which two
 * self-reposting runnables tick the elapsed clock and blink the recording icon. A broadcast starts
 * a thread that asks the server every three seconds to open the room until the stream stops. The
 * owner must call setParams before any drag and onDestroy before dropping the view.
 */
package com.galvito.livetelecast.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.rongcloudchat.MultiUserChatMgr;
import com.galvito.livetelecast.service.LivetelecastFloatWindowService;
import com.galvito.livetelecast.ui.MainActivity;
import com.galvito.livetelecast.ui.MyWindowManager;
import com.galvito.livetelecast.utils.Constants;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.IPManager;
import com.galvito.livetelecast.utils.JsonCreater;
import com.galvito.livetelecast.utils.RecUtils;
import com.galvito.livetelecast.utils.ShellUtils;
import com.galvito.livetelecast.utils.Utils;
import com.galvito.werec.utils.WeRec;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 小悬浮窗View的实现。
 */
public class FloatWindowSmallView extends LinearLayout implements View.OnClickListener, HttpUtils.HttpBackListener {
	/**为true为开启浮层服务，false关闭浮层服务*/
	public static boolean isFloatService = true;

	/**小悬浮窗的宽*/
	public static int viewWidth;

	/**小悬浮窗的高*/
	public static int viewHeight;

	/**系统状态栏的高度*/
	private static int statusBarHeight;
	
	/**
	 * 保存传入的Activity引用
	 * */
	private static Activity recordActivity; 
	
	/**
	 * 为true表示计时停止，false表示正在计时
	 */
	public static boolean stopOrStartTime = true;
	
	/**
	 * 打开扬声器前的通话音量
	 */
	private static int currVolume = 0;
	
	/**
	 * 保存Activity的引用
	 * @param activity  Activity的引用
	 */
	public static void FloatRecord(Activity activity) {
		// Held in a static field, so the reference is shared by every instance and outlives this
		// view.
		recordActivity = activity;
	}
	
	/**
	 * handler消息：收起悬浮窗菜单
	 */ 
	private final int REMOVE_RUNNABLE = 0x0;

	/**
	 * handler消息：移除 runnableTask2
	 */
	private final int REMOVE_RUNNABLE2 = 1003;

	/**
	 * 判断音频是开启还是关闭
	 */
	public static boolean isMICVoice = false;

	private boolean isClickBack;

	private boolean isMsgViewOpen;

	public static boolean isOpen = false;

	/**
	 * 开启直播间的广播action
	 */
	public static final String ACTION_OPEN_TELECAST_ROOM = "action_open_telecast_room";
	
	/**
	 * 聊天按钮tag：显示
	 */
	public static final String SHOW = "show";

	/**
	 * 聊天按钮tag：隐藏
	 */
	public static final String HIDE = "hide";
	
	/**
	 * 小悬浮窗View的参数
	 */
	private WindowManager.LayoutParams mParams;
	 
	/**
	 * 小悬浮窗View
	 */
	View view;
	/**
	 * 是否正在直播
	 */
	public static boolean isRecord = false;
	private int OpenOrCloseClickIndex = 0;

	private AudioManager audioManager;
	/**
	 * False while the microphone is live; the voice button flips it after muting or unmuting.
	 */
	private boolean isVoiceOpenOrClose = false;
	/**
	 * True while the front-camera window is closed; the camera button flips it, and
	 * updateOnUpEvent reads it to pick the icon after a re-inflate.
	 */
	private boolean isFontCamerOpenOrClose = true;
	private boolean isRecordingOpenOrClose = true;
	/**
	 * times counts one-second ticks of runnableTask since the menu was last used; at four the menu
	 * collapses, and every click or drag resets it to 0. recordTwinkleTimes counts blink ticks,
	 * and its parity picks the icon frame.
	 */
	private int times = 0, countdownTimes = -4, recordTwinkleTimes;
	
	/**
	 * 录制分辨率设置
	 * */
	private SharedPreferences rec_OpenOrClose;
	
	/**
	 * runnableTask collapses the idle menu, runnableTask2 posts code 1006, recordingRunTask
	 * advances the stream clock and recordingBlinkTask blinks the recording icon; all run on
	 * handler and are stopped with removeCallbacks.
	 */
	private Runnable runnableTask, runnableTask2, recordingRunTask, recordingBlinkTask;
	
	/**
	 * 用来实现计时器
	 */
	private int hour = 0, minute = 0, second = 0; 
	
	/**
	 * 屏幕的宽和高
	 */
	private int screenWidth, screenHeight;

	private String videoPath = null;

	private final String[] cmds = {"chmod 777 /dev", "chmod 777 /dev/graphics", "chmod 777 /dev/graphics/fb0"};
	
	 /**
	  * Central state machine of the window. Click handlers post codes here instead of acting
	  * directly, and the same instance is passed to RecUtils.start, so stream state changes run in
	  * order on the looper of the thread that built the view.
	  */
	 @SuppressLint("HandlerLeak")
	 private Handler handler = new Handler(){
		 @Override
		 public void handleMessage(Message msg) {
			 super.handleMessage(msg);
			 switch(msg.what){
				// Collapses the menu back to the form that matches the stream state: the clock
				// strip while live, the plain widget while idle. Removing runnableTask here also
				// drops the repost it made just before sending this message, so the idle countdown
				// stops until a tap posts it again.
				case REMOVE_RUNNABLE:
					if(isRecord) {
						rl_float_close.setVisibility(View.GONE);
						rl_layout.setVisibility(View.GONE);
						rl_float_recoding_time.setVisibility(View.VISIBLE);
						iv_float_recoding_widget.setVisibility(View.GONE);
					} else {
						rl_float_close.setVisibility(View.GONE);
						rl_layout.setVisibility(View.GONE);
						rl_float_recoding_time.setVisibility(View.GONE);
						iv_float_recoding_widget.setVisibility(View.VISIBLE);
					}
					handler.removeCallbacks(runnableTask);
					recordTwinkleTimes = 0;
					times = 0;
					break;
				case 1: // 开始或停止直播
					rec_OpenOrClose.getBoolean(Constants.Rec_Definition_Open_Close, true);
					// isRecordingOpenOrClose is true while idle and false while live; it is
					// flipped only after a real stop (here, in 1002 or in 1005) or when 1007
					// confirms a start, so a start request that never produces 1007 leaves it true.
					if(!isRecordingOpenOrClose) {
						// Refuses to stop while the clock reads 0, 1 or 2 seconds, so a stream
						// runs at least three clock ticks. For example, 00:00:02 shows the toast
						// and keeps streaming, while 00:00:03 stops.
						if(!(hour == 0 && minute == 0 && second == 0 || hour == 0 && minute == 0 && second == 1 || hour == 0 && minute == 0 && second == 2)) {
							stopOrStartTime = true;
							isRecord = false;
							rl_layout.setLayoutParams(rlParams);
							iv_float_recoding.setBackgroundResource(R.drawable.icon_start_telecast_selector);
							mTelecastTv.setText("开始直播");
							hour = 0;
							second = 0;
							minute = 0;
							countdownTimes = -4;
							handler.removeCallbacks(recordingRunTask);
							RecUtils.getInstance().stop();
							MyWindowManager.removeCamerWindow(getContext());
							iv_float_front_camer.setBackgroundResource(R.drawable.icon_front_camera_close);
							tv_recording_times.setText(String.valueOf(format(hour)) + ":" + format(minute) + ":" + format(second));
							tv_float_recoding_timer.setText(String.valueOf(format(minute)) + ":" + format(second));
							handler.removeCallbacks(recordingBlinkTask);
							Toast.makeText(getContext(), "停止直播", Toast.LENGTH_SHORT).show();
							
							handler.sendEmptyMessageDelayed(1001, 600);
							rl_float_recoding_time.setVisibility(View.GONE);
							iv_float_recoding_widget.setVisibility(View.VISIBLE); 
							isRecordingOpenOrClose = !isRecordingOpenOrClose;
							mOpenTelecastRoom = false;
							// Ending the stream also ends the open-room loop: clearing
							// mOpenTelecastRoom fails the loop condition, and interrupt wakes the
							// thread from its three-second sleep.
							if(th != null){
								th.interrupt();
								th = null;
							}
							// The room id from the chat manager is narrowed to int before it goes
							// into the close request; the reply comes back to onSuccess or onFail
							// with type 65641.
							int id = (int) MultiUserChatMgr.getInstance().getRoomId();
							String params = JsonCreater.createCloseLiveRoomJson(id);
							// 关闭直播间
							mHttpUtils.excuteHttpPost(mContext, params, 65641, "http://api.livestream.example", "/zhibo/room/close/");

						} else {
							Toast.makeText(getContext(), "您的直播时间还没超过2秒哦!", Toast.LENGTH_SHORT).show();
							isRecordingOpenOrClose = false;
							iv_float_recoding_widget.setVisibility(View.GONE);
						}
					} else {
						// Start path. The rotation angle comes from the same preference file as
						// the default resolution and falls back to 0. The target is
						// IPManager.URL_LIVE_PUSH, which the record button has already checked is
						// not empty.
						int angle = getContext().getSharedPreferences("RecDefinitionOpenOrClose", Context.MODE_PRIVATE).getInt(Constants.KEY_RECORD_ANGLE, 0);
						String DES_PATH = IPManager.URL_LIVE_PUSH;
						Log.e("LiveFloat", "live url:" + DES_PATH);
						filePath = DES_PATH;
						// isMICVoice carries the mute choice into the new stream. Nothing here
						// marks the stream live; that waits for code 1007 on this handler.
						RecUtils.getInstance().start(getContext(), handler,  DES_PATH, angle, isMICVoice, true);
					}
					break;
				// Stop requested by the close button. While live, it applies the same three-second
				// minimum as code 1 (second <= 2 is refused); when not live, the else branch runs
				// and resets the idle state. Unlike code 1, it sends no close-room request and
				// leaves the camera window as it is.
				case 1002:
					if(hour == 0 && minute == 0 && second <= 2 && isRecord) {
						Toast.makeText(getContext(), "您的直播时间还没超过2秒哦!", Toast.LENGTH_SHORT).show();
						iv_float_recoding_widget.setVisibility(View.GONE);
						isRecordingOpenOrClose = false;
					} else {
						stopOrStartTime = true;
						isRecord = false;
						rl_layout.setLayoutParams(rlParams);
						iv_float_recoding.setBackgroundResource(R.drawable.icon_start_telecast_selector);
						mTelecastTv.setText("开始直播");
						hour = 0;
						second = 0;
						minute = 0;
						countdownTimes = -4;
						handler.removeCallbacks(recordingRunTask);
						RecUtils.getInstance().stop();
						tv_recording_times.setText(String.valueOf(format(minute)) + ":" + format(second));
						tv_float_recoding_timer.setText(String.valueOf(format(minute)) + ":" + format(second));
						handler.removeCallbacks(recordingBlinkTask);
						isRecordingOpenOrClose = true;
						mOpenTelecastRoom = false;
						if(th != null){
							th.interrupt();
							th = null;
						}
					}
					break;
				// Cancels a pending runnableTask2 before it can post 1006.
				case REMOVE_RUNNABLE2:
					handler.removeCallbacks(runnableTask2);
					break;
				// Hands filePath to the media scanner; skipped while filePath is still null, that
				// is, before any start.
				case 1004:
					if(filePath != null){
						scanMediaFile(new File(filePath));
					}
					break;
				// Stops the stream with no minimum-duration check, toast or close-room request,
				// then flips isRecordingOpenOrClose back to idle.
				case 1005:
					isRecord = false;
					rl_layout.setLayoutParams(rlParams);
					iv_float_recoding.setBackgroundResource(R.drawable.icon_start_telecast_selector);
					mTelecastTv.setText("开始直播");
					hour = 0;
					second = 0;
					minute = 0;
					handler.removeCallbacks(recordingRunTask);
					RecUtils.getInstance().stop();
					MyWindowManager.removeCamerWindow(getContext());
					tv_recording_times.setText(String.valueOf(format(minute)) + ":" + format(second));
					tv_float_recoding_timer.setText(String.valueOf(format(minute)) + ":" + format(second));
					handler.removeCallbacks(recordingBlinkTask);
					
					handler.sendEmptyMessageDelayed(1001, 600);
					rl_float_recoding_time.setVisibility(View.GONE);
					isRecordingOpenOrClose = !isRecordingOpenOrClose;
					break;
				// Re-enables the record button and runs the start/stop step of code 1 after 100
				// ms.
				case 1006:
					rl_float_recoding.setClickable(true);
					handler.sendEmptyMessageDelayed(1, 100);
					break;
				// Start confirmation: the view goes live only when both RecUtils and the service
				// report recording. The blink task begins after 500 ms and the clock after 1000
				// ms, and from here on code 1 takes the stop path.
				case 1007:
					if(RecUtils.isStartScreenRecord && LivetelecastFloatWindowService.isReocrding){
						stopOrStartTime = false;
						rl_float_recoding_time.setVisibility(View.VISIBLE);
						iv_float_recoding_widget.setVisibility(View.GONE);
						isRecord = true;
						handler.postDelayed(recordingBlinkTask, 500);
						handler.postDelayed(recordingRunTask, 1000);
						iv_float_recoding.setBackgroundResource(R.drawable.icon_recording);
						mTelecastTv.setText("结束直播");
						isRecordingOpenOrClose = !isRecordingOpenOrClose;
					}
					break;
			 }
		 }
	 };

	private View mBackHomeLayout;
	private View mCollapseLayout;
	private ImageView mMsgIv;
	/**
	 * Its tag holds SHOW or HIDE: the action the next click performs on the chat window, not the
	 * window's current state.
	 */
	private View mMsgLayout;
	private TextView mMsgSwitchSatetTv;
	/**
	 * The auto-start click, posted on mHandler by the constructor and removed in onDestroy.
	 */
	private Runnable mDelayRun;
	/**
	 * Secondary handler for toasts, the auto-start click and the room thread's requests. Code 0
	 * reports an unsupported device; any other code reports a failed recording setup.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				Toast.makeText(getContext(), "当前设备不支持录制", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(getContext(), "录制环境初始化异常", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
	 * 实例化 Runnable
	 */
	{
		// Self-reposting idle timer: each second it bumps times, and on the fourth tick without a
		// reset it sends REMOVE_RUNNABLE. For example, if posted at t=0 it runs at 1, 2, 3 and 4 s
		// and collapses the menu at about 4 s.
		runnableTask = new Runnable() { 
			public void run() {
				times++;
				if (times >= 4) {
					handler.sendEmptyMessage(REMOVE_RUNNABLE);
				}
				handler.postDelayed(this, 1000); 
			}
		};
		
		runnableTask2 = new Runnable() { 
			public void run() {
				handler.sendEmptyMessageDelayed(1006, 100);
			}
		};
		
		// 直播计时
		recordingRunTask = new Runnable() { 
			public void run() {
				// Reposting first keeps the 1000 ms cadence going until a stop path calls
				// handler.removeCallbacks(recordingRunTask).
				handler.postDelayed(this, 1000);
				// Rollover example: at 00:59:59, second becomes 60, so minute becomes 60 and
				// second 0, then hour 1 and minute 0. The large label shows 01:00:00 and the small
				// one 00:00, since it shows only minutes and seconds.
				second++;
				if (second >= 60) { 
					minute++;
					second = second % 60;
				}    
				if (minute >= 60) { 
					hour++;
					minute = minute % 60;
				}
				tv_recording_times.setText(String.valueOf(format(hour)) + ":" + format(minute) + ":" + format(second));
				tv_float_recoding_timer.setText(String.valueOf(format(minute)) + ":" + format(second));
			}
		};
		
		// 直播图标闪烁
		recordingBlinkTask = new Runnable() {
			@Override
			public void run() {
				// Runs every 500 ms. An odd count shows icon_recording and an even count
				// icon_recording_1, so the icon alternates twice a second.
				handler.postDelayed(this, 500); 
				recordTwinkleTimes++;
				if(recordTwinkleTimes % 2 != 0){
					iv_recording_time_img.setBackgroundResource(R.drawable.icon_recording);
				} else {
					iv_recording_time_img.setBackgroundResource(R.drawable.icon_recording_1);
				}
			}
		};
	}

	/**
	 * Set to the push URL on each start and read by code 1004.
	 */
	private String filePath;
	/**
	 * The left and right layouts are mirror inflations of the same view set. Only one is attached
	 * at a time, and each re-inflate replaces every view field through initView.
	 */
	private View mLeftView;
	private View mRightView;
	/**
	 * 用来更改左右边布局信息
	 */
	private LayoutParams rlParams;
	private LayoutParams sp_params;
	private LinearLayout rl_layout2;
	private RelativeLayout rl_float_close;
	private LinearLayout rl_float_recoding_time;

	private TextView tv_recording_times;
	private TextView iv_float_recording_back;
	private ImageView iv_float_voice;
	private ImageView iv_float_front_camer;
	private ImageView iv_float_recoding;
	private TextView tv_float_recoding_timer;
	private LinearLayout rl_layout;
	private RelativeLayout rl_float_record_back;
	private RelativeLayout rl_float_voice;
	private RelativeLayout rl_float_front_camer;
	private RelativeLayout rl_float_recoding;
	private ImageButton iv_float_close;
	private ImageView iv_float_tuoluo;
	private ImageView iv_float_recoding_widget;
	private ImageView iv_float_record;
	private ImageView iv_float_tv;
	private ImageView iv_recording_time_img;
	private ImageView iv_recording_time_img2;
	
	private TextView mTelecastTv;
	
	/**
	 * Used to move the window in updateViewPosition and to read the display size for snapping and
	 * for the default resolution.
	 */
	private WindowManager windowManager;

	/**
	 * Posts requests with this view as the listener, so replies arrive in onSuccess and onFail
	 * keyed by request type.
	 */
	private HttpUtils mHttpUtils;

	private Context mContext;

	/**
	 * 获取SD卡可用空间(MB)
	 */
	private int readSDCard() {
		// Returns free external storage in MiB, or 0 when the storage is not mounted.
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());
			if(statfs != null) {
				// 获取block的SIZE 
		        long blockSize = statfs.getBlockSize(); 
		        // 获取BLOCK数量
		        long totalBlocks = statfs.getBlockCount();
		        // 获取空闲BLOCK数量
		        long availableBlocks = statfs.getAvailableBlocks();
		        // Free bytes are available blocks times block size, divided by 1024 twice. For
		        // example, 262144 blocks of 4096 bytes give 1073741824 bytes, which is 1024 MB,
		        // then cast to int.
		        long nSDFreeSize = availableBlocks * blockSize / 1024 / 1024; 
		        return (int)nSDFreeSize;
			}
			return 0;
		}
		return 0;
	}
	
	/** 
     * 获得机身内存 
     */  
    private void readSystem(){  
    	File systemFile = Environment.getRootDirectory();
        StatFs sf = new StatFs(systemFile.getPath());
        if (null != sf) {
        	// 获取block的SIZE 
            long blockSize = sf.getBlockSize(); 
            // 获取BLOCK数量
            long totalBlocks = sf.getBlockCount();
            // 获取可用BLOCK数量
            long availableBlocks = sf.getAvailableBlocks();
        }
    }

	/**
	 * Construction order matters. The layout is inflated into this view before initView looks up
	 * its children; init then wires the listeners and starts the idle timer; and setDefinition
	 * must fill the screen size before the default resolution is derived from it.
	 */
	public FloatWindowSmallView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		
		mRightView = LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
		mHttpUtils = new HttpUtils(this);
		mContext = context;
		registerReceiver(context);
		// 读取SD卡和机身存储空间
		readSDCard();
		readSystem();
		
		initView(mRightView);
		init(context);
		rec_OpenOrClose = getContext().getSharedPreferences("RecDefinitionOpenOrClose", Context.MODE_PRIVATE);
		Log.e("LiveFloat", "rec_OpenOrClose.getInt(\"SW\", 0):"+rec_OpenOrClose.getInt("SW", 0));
		setDefinition();
		Log.e("LiveFloat", "sw:"+screenWidth+",sh:"+screenHeight);
		// The default capture size is written only once, when no SW is stored. Worked values:
		// 720x1280 gives 360x640; any 1080-wide screen gives 320x568; 1440x2560 gives 480x853;
		// 600x1024 gives 300x512; a width between 720 and 1080, such as 800x1280, gives 266x426.
		if(rec_OpenOrClose.getInt("SW", 0) == 0) { //如果没有则按屏幕宽度设置默认值
			SharedPreferences.Editor rec_OpenOrClose_editor = rec_OpenOrClose.edit();
			switch (screenWidth) {
			case 720:
				rec_OpenOrClose_editor.putInt("SW", screenWidth / 2);
				rec_OpenOrClose_editor.putInt("SH", screenHeight / 2);
				
				break;
			case 1080:
				rec_OpenOrClose_editor.putInt("SW", 320);
				rec_OpenOrClose_editor.putInt("SH", 568);
				
				break;

			default:
				if (screenWidth > 1080) {
					rec_OpenOrClose_editor.putInt("SW", screenWidth / 3);
					rec_OpenOrClose_editor.putInt("SH", screenHeight / 3);
					
				} else if (screenWidth < 720) {
					rec_OpenOrClose_editor.putInt("SW", screenWidth / 2);
					rec_OpenOrClose_editor.putInt("SH", screenHeight / 2);
				} else {
					rec_OpenOrClose_editor.putInt("SW", screenWidth / 3);
					rec_OpenOrClose_editor.putInt("SH", screenHeight / 3);
				}
				break;
			}
			// commit writes synchronously, so the values are stored before the constructor goes
			// on.
			rec_OpenOrClose_editor.commit();
		}
		
		// Auto-start is a simulated click on the record button, so it passes the same network and
		// URL checks as a real one. Clearing mAutoStartRec afterwards keeps the next window
		// instance from starting again on its own.
		mDelayRun = new Runnable() {
			
			@Override
			public void run() {
				rl_float_recoding.performClick();
				
				LivetelecastFloatWindowService.mAutoStartRec = false;
			}
		};
		
		if (LivetelecastFloatWindowService.mAutoStartRec) {
			mHandler.postDelayed(mDelayRun, 600);
		}
	}

	/**
	 * The filter covers the open-room action and connectivity changes, but MyReceiver acts only on
	 * the open-room action.
	 */
	private void registerReceiver(Context context) {
		mReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_OPEN_TELECAST_ROOM);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		if (context != null) {
			// On Android 13 and later, the receiver is registered as not exported, so other apps
			// cannot send to it. Earlier versions instead require senders to hold
			// Constants.PERMISSION_BROADCAST.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(mReceiver, filter, Constants.PERMISSION_BROADCAST, null);
			}
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView(View v) { 
		// Rebinds every child field to the given tree. It runs once in the constructor and again
		// after each snap re-inflates the layout. The chat tag starts as HIDE, and the static
		// viewWidth and viewHeight take the root's declared layout size.
		view  = (View) v.findViewById(R.id.small_window_layout);
		
		mTelecastTv = (TextView) v.findViewById(R.id.tv_telecast);
		
		mMsgLayout = (View) v.findViewById(R.id.rl_float_msg);
		mMsgIv = (ImageView) v.findViewById(R.id.iv_float_msg);
		
		mBackHomeLayout = (View) v.findViewById(R.id.rl_back_home);
		
		mMsgLayout.setTag(HIDE);
		mMsgSwitchSatetTv = (TextView) v.findViewById(R.id.tv_msg_switch_state);

		mCollapseLayout = (View) v.findViewById(R.id.rl_float_collapse);
		
		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
		view.setOnFocusChangeListener(new FloatViewOnFocusChangeListenerOn());
		
		/****************************以下为实现直播功能**************************************/
		rl_layout2 = (LinearLayout) v.findViewById(R.id.rl_layout2);
		
		rl_float_recoding_time = (LinearLayout) v.findViewById(R.id.rl_float_recoding_time);
		iv_recording_time_img = (ImageView) v.findViewById(R.id.iv_recording_time_img);
		iv_recording_time_img2 = (ImageView) v.findViewById(R.id.iv_recording_time_img2);
		tv_recording_times = (TextView) v.findViewById(R.id.tv_recording_times);

		rl_float_close = (RelativeLayout) v.findViewById(R.id.rl_float_close);
		iv_float_close = (ImageButton) v.findViewById(R.id.iv_float_close);
		rl_float_record_back = (RelativeLayout) v.findViewById(R.id.rl_float_record_back);
		iv_float_recording_back = (TextView) v.findViewById(R.id.iv_float_recording_back);
		rl_float_voice = (RelativeLayout) v.findViewById(R.id.rl_float_voice);
		iv_float_voice = (ImageView) v.findViewById(R.id.iv_float_voice);
		rl_float_front_camer = (RelativeLayout) v.findViewById(R.id.rl_float_front_camer);
		iv_float_front_camer = (ImageView) v.findViewById(R.id.iv_float_front_camer);
		rl_float_recoding = (RelativeLayout) v.findViewById(R.id.rl_float_recoding);
		iv_float_recoding = (ImageView) v.findViewById(R.id.iv_float_recoding);
		
		tv_float_recoding_timer = (TextView) v.findViewById(R.id.tv_float_recoding_timer);
		iv_float_recoding_widget = (ImageView) v.findViewById(R.id.iv_float_recoding_widget);
		sp_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		rl_layout = (LinearLayout) v.findViewById(R.id.rl_layout);
		rlParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// rl_layout gets fresh wrap-content params here, and the stop paths reapply the same
		// rlParams object.
		rl_layout.setLayoutParams(rlParams);
	}
	
	/**
	 * 控件初始化
	 * @param context
	 */
	private void init(Context context){
		// Hides the widget, starts the one-second idle-collapse timer and sets this view as the
		// listener for every menu button.
		iv_float_recoding_widget.setVisibility(View.GONE);
		handler.postDelayed(runnableTask, 1000);
		rl_float_record_back.setOnClickListener(this);
		rl_float_voice.setOnClickListener(this);
		rl_float_front_camer.setOnClickListener(this);
		rl_float_recoding.setOnClickListener(this);
		iv_float_close.setOnClickListener(this);
		mCollapseLayout.setOnClickListener(this);
		mMsgLayout.setOnClickListener(this);
		mBackHomeLayout.setOnClickListener(this);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	/**
	 * Must be called by the owner before the view is thrown away: it stops the room thread,
	 * unregisters the receiver, cancels auto-start and stops a stream that is still live, with its
	 * clock and blinking icon.
	 */
	public void onDestroy(){
		// The room thread is stopped first, so no further open-room request is posted during
		// teardown.
		if(th != null ){
			mOpenTelecastRoom = false;
			th.interrupt();
			th = null;
		}
		if(mContext != null && mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(mDelayRun);
		}
		if (isRecord) {
			//停止录制
			RecUtils.getInstance().stop();
			handler.removeCallbacks(recordingRunTask);
			handler.removeCallbacks(recordingBlinkTask);
			isRecord = false;
		}
		// Cleared on every teardown, whether or not a stream was live.
		RecUtils.initScreenRecFlag = false;
	}

	/**
	 * 格式化当前时间
	 * @return 返回当前时间
	 */
	@SuppressLint("SimpleDateFormat")
	private static String systemCurrentTime() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH：mm：ss");
		String date = sDateFormat.format(new Date());
		return date;
	}
	
	/**
	 * 读取屏幕分辨率
	 */
	private void setDefinition() {
		// Reads the full display size in pixels into screenWidth and screenHeight, which the
		// constructor needs for the default capture size.
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
	
	private boolean ChmodScreenRecord() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ShellUtils.checkRootPermission()) { //判断手机是否ROOT
					try {
						String str_packet_name = getContext().getPackageName();
						String str_name;
						int level = Build.VERSION.SDK_INT;
						switch (level) {
						case Build.VERSION_CODES.KITKAT:
							str_name = "libyxtlx_v44.so";
							break;
						case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
						case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
							str_name = "libyxtlx_v40.so";
							break;
						case Build.VERSION_CODES.JELLY_BEAN:
							str_name = "libyxtlx_v41.so";
							break;
						case Build.VERSION_CODES.JELLY_BEAN_MR1:
							str_name = "libyxtlx_v42.so";
							break;
						default:
							mHandler.sendEmptyMessage(0);  
							return;
						}
						String str_mv_cmd = String.format("mv /data/data/%s/lib/%s /data/data/%s/lib/yxtlx", str_packet_name, str_name, str_packet_name);
						String str_chmod_cmd = String.format("chmod 777 /data/data/%s/lib/yxtlx", str_packet_name);
						String[] commands = {str_mv_cmd, str_chmod_cmd};
				        
				        Process process = null;  
				        DataOutputStream os = null;  
				        process = Runtime.getRuntime().exec("su");  
				        os = new DataOutputStream(process.getOutputStream());  
				        for (String command : commands) {  
				            os.writeBytes(command + "\n");  
				        }  
				        os.writeBytes("exit\n");  
				        os.flush();
						process.waitFor();
					} catch (IOException e) {
						throw new RuntimeException(e);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}).start();
		return true;
	}
	
	public boolean isRoot() { 
		boolean root = false; 
		try { 
			if ((!new File("/system/bin/su").exists()) 
					&& (!new File("/system/xbin/su").exists())) 
				root = false; 
				else 
					root = true; 
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
		return root; 
	}
	
	/**
	 * Pads to two digits only for single-digit values: 5 gives 05, 12 stays 12 and 123 stays 123.
	 */
	public String format(int value){
		String formatValue = String.valueOf(value);
		if(formatValue.length() == 1){ //判断数字显示是不是一位数
			formatValue = "0" + formatValue;
		}
		return formatValue;
	}
	
	/**
	 * 用于记录View在屏幕上的移动位置
	 */
	private float xInView;
	/**
	 * The InView pair is the finger offset inside the window at ACTION_DOWN. The Down pair is the
	 * raw screen point at that moment, the Move pair the latest raw point (y without the status
	 * bar) and the Up pair the release point.
	 */
	private float yInView;
	private float xDownInScreen;
	private float yDownInScreen;
	private float xMoveInscreen;
	private float yMoveInscreen;
	private float xUpInScreen;
	private float yUpInScreen;
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xInView = event.getX(); 
			yInView = event.getY(); 
			xDownInScreen = event.getRawX();
			yDownInScreen = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			xMoveInscreen = event.getRawX();
			// Window y is measured below the status bar, so its height comes off the raw finger y;
			// the window's top-left is then the finger position minus the down offset.
			yMoveInscreen = event.getRawY() - getStatusBarHeight();
			
			updateViewPosition();

			// Dragging counts as activity and restarts the collapse countdown.
			times = 0;
			break;
		case MotionEvent.ACTION_UP:
			xUpInScreen = event.getRawX();
			yUpInScreen = event.getRawY();
			// A tap is a release within 4 pixels of the down point on both axes; for example, a 3
			// px move is a tap and a 5 px move is a drag.
			int tmp_minus = 5;
			// 移动距离小于5像素视为点击
			if (xUpInScreen - xDownInScreen < tmp_minus && xUpInScreen - xDownInScreen > -tmp_minus
					&& yUpInScreen - yDownInScreen < tmp_minus && yUpInScreen - yDownInScreen > -tmp_minus) {
				// A tap expands the menu and posts runnableTask, so the menu collapses again after
				// about four idle seconds. While live, the chat button is first synced to the
				// message window: if the window is visible, the next click hides it.
				if(isRecord) { //判断直播是否开启
					iv_float_recoding_widget.setVisibility(View.GONE);
					rl_layout.setVisibility(View.VISIBLE);
					
					if (MyWindowManager.getMsgWindowVisibility() == View.VISIBLE) {
						mMsgIv.setBackgroundResource(R.drawable.icon_close_msg);
						mMsgSwitchSatetTv.setText("关闭聊天");
						mMsgLayout.setTag(HIDE);
					} else if (MyWindowManager.getMsgWindowVisibility() == View.GONE) {
						mMsgIv.setBackgroundResource(R.drawable.icon_open_msg);
						mMsgSwitchSatetTv.setText("打开聊天");
						mMsgLayout.setTag(SHOW);
					}
					iv_float_recoding_widget.setVisibility(View.GONE);
					rl_float_recoding_time.setVisibility(View.GONE);
					
					handler.postDelayed(runnableTask, 1000);
				} else {
					rl_layout.setVisibility(View.VISIBLE);
					iv_float_recoding_widget.setVisibility(View.GONE);
					rl_float_recoding_time.setVisibility(View.GONE);
					handler.postDelayed(runnableTask, 1000);
				}
			} else {
				// 拖动结束后贴靠到屏幕左边或右边
				if (xUpInScreen < windowManager.getDefaultDisplay().getWidth() / 2) {
					xMoveInscreen = 0;   
					removeAllViews();
					mLeftView = LayoutInflater.from(mContext).inflate(R.layout.float_window_small_left, this);
					updateOnUpEvent(mLeftView);
				} else {
					xMoveInscreen = windowManager.getDefaultDisplay().getWidth();
					removeAllViews();
					mRightView = LayoutInflater.from(mContext).inflate(R.layout.float_window_small, this);
					updateOnUpEvent(mRightView);
				}
				updateViewPosition();
			}
			break;
		case MotionEvent.ACTION_OUTSIDE:
			// Android delivers ACTION_OUTSIDE only when the window asks for outside touches; here
			// it collapses the menu at once.
			handler.sendEmptyMessage(REMOVE_RUNNABLE);
		}
		return super.onInterceptTouchEvent(event);
	}
	
	/**
	 * After a snap, rebinds and rewires the new tree, then repaints it from the current state.
	 * Live shows the clock strip and the stop label; idle shows the plain widget. The camera icon
	 * follows isFontCamerOpenOrClose, and the menu itself starts collapsed.
	 */
	private void updateOnUpEvent(View view) {
		initView(view);
		init(mContext); // 这里要调用 init 方法，否则没有点击效果

		// 添加直播初始化状态;
		if(isRecord) {
			rl_float_close.setVisibility(View.GONE);
			rl_layout.setVisibility(View.GONE);
			rl_float_recoding_time.setVisibility(View.VISIBLE);
			iv_float_recoding_widget.setVisibility(View.GONE);
			tv_recording_times.setText(String.valueOf(format(hour)) + ":" + format(minute) + ":" + format(second));
			iv_float_recoding.setBackgroundResource(R.drawable.icon_recording);
			mTelecastTv.setText("停止直播");
		} else {
			rl_float_close.setVisibility(View.GONE);
			rl_layout.setVisibility(View.GONE); 
			rl_float_recoding_time.setVisibility(View.GONE);
			iv_float_recoding_widget.setVisibility(View.VISIBLE);
			iv_float_recoding.setBackgroundResource(R.drawable.icon_start_telecast_selector);
			mTelecastTv.setText("开始直播");
		}
		if(!isFontCamerOpenOrClose) {
			iv_float_front_camer.setBackgroundResource(R.drawable.icon_front_camera_open);
		} else {
			iv_float_front_camer.setBackgroundResource(R.drawable.icon_front_camera_close);
		}
		// 初始化直播状态结束;
	}

	/**
	 * 判断触摸点是否在view的范围内。
	 * 
	 * @param view
	 * @param ev
	 * @return
	 */
	private boolean inRangeOfView(View view, MotionEvent ev) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		if (ev.getX() < x || ev.getX() > (x + view.getWidth()) || ev.getY() < y
				|| ev.getY() > (y + view.getHeight())) {
			return false;
		}
		return true;
	}

	/**
	 * 用于获取状态栏的高度。
	 * 
	 * @return 返回状态栏高度的像素值。
	 */
	private int getStatusBarHeight() {
		// Caches the status bar height in a static field, reading an internal dimension through
		// reflection. On any failure it stays 0 and the lookup runs again on the next call, so
		// drags then use the raw y.
		if (statusBarHeight == 0) {
			try {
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
	
	/**
	 * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
	 * 
	 * @param params
	 *            小悬浮窗的参数
	 */
	public void setParams(WindowManager.LayoutParams params) {
		// Must be called before any drag, since updateViewPosition writes into these params.
		mParams = params;
	}
	
	/**
	 * 更新小悬浮窗在屏幕中的位置。
	 */
	private void updateViewPosition() {
		// Sets the window's top-left to the latest finger point minus the offset caught at
		// ACTION_DOWN, so the grabbed spot stays under the finger.
		mParams.x = (int) (xMoveInscreen - xInView);
		mParams.y = (int) (yMoveInscreen - yInView);
		windowManager.updateViewLayout(this, mParams);  // 刷新显示
		
	}

	/**
	 * Lets the owner mark the chat window as hidden, so the button then offers to open it.
	 */
	public void onHideMsgLayout() {
		mMsgIv.setBackgroundResource(R.drawable.icon_open_msg);
		mMsgSwitchSatetTv.setText("打开聊天");
		mMsgLayout.setTag(SHOW);
	}
	
	/**
	 * Lets the owner mark the chat window as shown, so the button then offers to close it.
	 */
	public void onShowMsgLayout() {
		mMsgIv.setBackgroundResource(R.drawable.icon_close_msg);
		mMsgSwitchSatetTv.setText("关闭聊天");
		mMsgLayout.setTag(HIDE);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The close button stops through code 1002 after 600 ms.
		case R.id.iv_float_close:
			times = 0;
			handler.sendEmptyMessageDelayed(1002, 600);
			break;
		case R.id.rl_back_home:
			// 返回首页
			Intent i = new Intent(getContext(), MainActivity.class);
			// The new-task flag lets the start work when the view's context is not an Activity,
			// such as a service.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(i);
			break;
		case R.id.rl_float_msg:
			times = 0;
			// The tag decides the action. SHOW makes the button offer closing next and broadcasts
			// SHOW; HIDE does the reverse. Receivers of the broadcast must hold
			// PERMISSION_BROADCAST. The message window is toggled whatever the tag holds.
			String state = (String) v.getTag();
			if (SHOW.equals(state)) {
				mMsgIv.setBackgroundResource(R.drawable.icon_close_msg);
				mMsgSwitchSatetTv.setText("关闭聊天");
				mMsgLayout.setTag(HIDE);
				
				Intent refreshBtnIntent = new Intent("action_livetel_refresh_msg_btn");
				refreshBtnIntent.putExtra("key_livetel_refresh_msg_btn", SHOW);
				getContext().sendBroadcast(refreshBtnIntent, Constants.PERMISSION_BROADCAST);
			} else if (HIDE.equals(state)) {
				mMsgIv.setBackgroundResource(R.drawable.icon_open_msg);
				mMsgSwitchSatetTv.setText("打开聊天");
				mMsgLayout.setTag(SHOW);
				
				Intent refreshBtnIntent = new Intent("action_livetel_refresh_msg_btn");
				refreshBtnIntent.putExtra("key_livetel_refresh_msg_btn", HIDE);
				getContext().sendBroadcast(refreshBtnIntent, Constants.PERMISSION_BROADCAST);
			}
			MyWindowManager.toggleMsgWindow(mContext);
			break;
		case R.id.rl_float_voice:
			times = 0;
			// Mutes or unmutes both the system microphone and the recorder. isMICVoice keeps the
			// choice, so a later start passes it to RecUtils.start.
			if (!isVoiceOpenOrClose) {
				audioManager.setMicrophoneMute(true);
				Toast.makeText(getContext(), "关闭录制声音", Toast.LENGTH_SHORT).show();
				iv_float_voice.setBackgroundResource(R.drawable.icon_voice_close);
				isMICVoice = true;
				WeRec.ScreenRecordSetMute(true);
			} else {
				audioManager.setMicrophoneMute(false);
				Toast.makeText(getContext(), "打开录制声音", Toast.LENGTH_SHORT).show();
				iv_float_voice.setBackgroundResource(R.drawable.icon_voice_open);
				isMICVoice = false;
				WeRec.ScreenRecordSetMute(false);
			}
			isVoiceOpenOrClose = !isVoiceOpenOrClose;
			break;
		case R.id.rl_float_front_camer:
			times = 0;
			// False here means the camera window is open, so a click closes it; true means a click
			// opens it.
			if(!isFontCamerOpenOrClose) {
				iv_float_front_camer.setBackgroundResource(R.drawable.icon_front_camera_close);
				MyWindowManager.removeCamerWindow(getContext());
			} else {
				iv_float_front_camer.setBackgroundResource(R.drawable.icon_front_camera_open);
				MyWindowManager.createCamerWindow(getContext());
			}
			isFontCamerOpenOrClose = !isFontCamerOpenOrClose;
			break;
		case R.id.rl_float_recoding:
			// Offline starts are refused, but a live stream can still be stopped without a
			// network.
			if (!isRecord && Utils.getNetworkType(getContext()) == Utils.NetworkType.NONE) {
				Toast.makeText(getContext(), "网络未连接", Toast.LENGTH_SHORT).show();
				return;
			}
			// Starting and stopping both need a non-empty push URL.
			if (TextUtils.isEmpty(IPManager.URL_LIVE_PUSH)) {
				Toast.makeText(getContext(), "获取直播服务器地址失败", Toast.LENGTH_SHORT).show();
				return;
			}
			
			times = 0;
			if(isRecord) { //判断直播是否开启
				rl_float_close.setVisibility(View.GONE);
				rl_layout.setVisibility(View.GONE);
				iv_float_recoding_widget.setVisibility(View.GONE);
			} else {
				rl_float_close.setVisibility(View.GONE);
				rl_layout.setVisibility(View.GONE); 
				iv_float_recoding_widget.setVisibility(View.VISIBLE);
			}
			// The actual start or stop runs in code 1 on handler 50 ms later.
			handler.sendEmptyMessageDelayed(1, 50);
			break;
		// Collapses like REMOVE_RUNNABLE but leaves runnableTask posted.
		case R.id.rl_float_collapse:
			times = 0;
			if (isRecord) {
				rl_float_close.setVisibility(View.GONE);
				rl_layout.setVisibility(View.GONE);
				iv_float_recoding_widget.setVisibility(View.GONE);
				rl_float_recoding_time.setVisibility(View.VISIBLE);
			} else {
				rl_float_close.setVisibility(View.GONE);
				rl_layout.setVisibility(View.GONE); 
				iv_float_recoding_widget.setVisibility(View.VISIBLE);
				rl_float_recoding_time.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 获取外部存储卡路径
	 * @return
	 */
	private static String getSDPath(){
		boolean sdCardExist = Environment.getExternalStorageState().equals(   
                android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if   (sdCardExist)   
        {   
            return Environment.getExternalStorageDirectory().toString();
        }
        return "/sdcard";
	}

	// 扫描媒体文件，使视频出现在相册中
	private void scanMediaFile(File f) {
        // Asks the media scanner to index the file as video/mp4; the callback only logs the path
        // and URI.
        MediaScannerConnection.scanFile(getContext(),
                new String[] { f.getAbsolutePath() },
                new String[] { "video/mp4" },
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override                        
                    public void onScanCompleted(String path,Uri uri) {
                        Log.i("xxfff", "onScanCompleted : " + path + " , " + uri);
                    }
                });
    }
	
	/**
	 * 音频设置：打开扬声器
	 */
	public void OpenSpeaker(){
		// Switches audio to in-call mode and saves the voice-call volume in static currVolume for
		// CloseSpeaker. If the speaker was off, it is turned on at the stream's maximum volume. If
		// the speaker is already on, the saved value is whatever volume is current then. Any
		// exception is printed and the toast is skipped.
		try{
			AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			if(!audioManager.isSpeakerphoneOn()){
				audioManager.setSpeakerphoneOn(true);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
								0);
			}
			Toast.makeText(getContext(), "扬声器打开", Toast.LENGTH_SHORT).show();
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * 音频设置：关闭扬声器
	 */
	public void CloseSpeaker(){
		// Turns the speaker off and restores currVolume only if the speaker is on. Call
		// OpenSpeaker first, or the restore uses the initial 0. The toast shows even when an
		// exception was caught.
		try{
			AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
			if(audioManager != null){
				if(audioManager.isSpeakerphoneOn()){
					audioManager.setSpeakerphoneOn(false);
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
							currVolume,0);
				}
			}   
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		Toast.makeText(getContext(), "扬声器已经关闭", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * When the root layout gains focus, the menu collapses to the widget; losing focus does
	 * nothing.
	 */
	public class FloatViewOnFocusChangeListenerOn implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if(hasFocus) {
				switch (view.getId()) {
				case R.id.small_window_layout:
					rl_layout.setVisibility(View.GONE);
					iv_float_recoding_widget.setVisibility(View.VISIBLE);
					break;

				default:
					break;
				}
			}
		}
		
	}
	
	/*******************以下为开启直播间***************************************************************************************/
	
	private class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each open-room broadcast sets the loop flag and starts a new polling thread, kept in
			// th so that a stop can interrupt it.
			if (ACTION_OPEN_TELECAST_ROOM.equals(intent.getAction())) {
				mOpenTelecastRoom = true;
				th = new OpenTelecastRoomThread();
				th.start();
			}
		}
	}
	
	private MyReceiver mReceiver;
	private OpenTelecastRoomThread th;
	private boolean mOpenTelecastRoom = true;

	// 每3秒请求一次开启直播间，直到停止直播
	private class OpenTelecastRoomThread extends Thread{
		/**
		 * Polls until mOpenTelecastRoom turns false or the thread is interrupted. Each pass posts
		 * an open-room request (type 65650) to mHandler, so the HTTP call starts on that handler's
		 * thread, then sleeps three seconds. An interrupt during the sleep ends the loop through
		 * the catch.
		 */
		@Override
		public void run() {
			try {
				while (mOpenTelecastRoom) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							int id = (int) MultiUserChatMgr.getInstance().getRoomId();
							String params = JsonCreater.createCloseLiveRoomJson(id);
							// 开启直播间
							mHttpUtils.excuteHttpPost(mContext, params, 65650, "http://api.livestream.example", "/zhibo/room/open/");
						}
					});
					Thread.sleep(3000);
				}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/****************************************************************************************************************************/
	
	/*******************以下为开启直播HTTP回调*********************************************************************************/
	
	@Override
	public void onSuccess(int postType, JSONObject jsonObject) {
		
		// Replies are only logged: 65650 is the open-room request and 65641 the close-room one,
		// and other types are ignored.
		switch (postType) {
		case 65650:
			Log.e("LiveFloat", "HTTP_OPEN_LIVE_TELECAST_ROOM onSuccess");
			break;
			
		case 65641:
			Log.e("LiveFloat", "HTTP_CLOSE_LIVE_TELECAST_ROOM onSuccess");
			break;
			
		default:
			break;
		}
	}

	/**
	 * Failures are only logged; the open-room loop keeps polling regardless, and a failed close is
	 * not retried.
	 */
	@Override
	public void onFail(int postType, int errorCode, JSONObject errorResponse) {
		switch (postType) {
		case 65650:
			Log.e("LiveFloat", "HTTP_OPEN_LIVE_TELECAST_ROOM onFail");
			break;
			
		case 65641:
			Log.e("LiveFloat", "HTTP_CLOSE_LIVE_TELECAST_ROOM onFail");
			break;
			
		default:
			break;
		}
	}
	
	/****************************************************************************************************************************/
}
