/*
 * Runs a foreground Android service that owns the live broadcast's floating windows and reacts to
 * app-internal broadcasts. onCreate creates the window listener, a main-thread Handler and the
 * HTTP helper, then registers a permission-guarded receiver; onStartCommand opens the floating
 * windows when FloatWindowSmallView.isFloatService is set, and onDestroy tears everything down.
 * Receiver actions drive a screenshot cycle, a background thread requesting a frame every four
 * minutes plus an upload of the saved image as the room thumbnail, and, for stream failures, close
 * the room after three seconds and show a tip window.
 */
package com.galvito.livetelecast.service;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.rongcloudchat.MultiUserChatMgr;
import com.galvito.livetelecast.ui.MyWindowManager;
import com.galvito.livetelecast.ui.view.FloatWindowSmallView;
import com.galvito.livetelecast.utils.Constants;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.JsonCreater;
import com.galvito.livetelecast.utils.LogUtils;
import com.galvito.livetelecast.utils.TelecastUtils;
import com.galvito.werec.utils.WeRec;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class LivetelecastFloatWindowService extends Service implements HttpUtils.HttpBackListener {

    /**
     * Static so openFloatView and closeFloatView can reach it without a service instance; it is
     * null until onCreate runs, and those methods do nothing while it is null.
     */
    public static FloatWindowListenerImpl floatWindowListenerImpl;

    public static boolean isReocrding;
    /**
     * Gate for startUploadScreenShot, set from outside through setUploadScreenShotFlag and cleared
     * in onDestroy; being static, it outlives a single service instance.
     */
    private static boolean mUploadScreenShotFlag;
    /**
     * Loop condition of UploadScreenShotThread; cleared to end the loop after its current sleep,
     * and set again each time a new thread is started.
     */
    private boolean mUploadLoopFlag = true;
    /**
     * Copied from the auto_start_rec extra on every onStartCommand, false when the extra is
     * absent.
     */
    public static boolean mAutoStartRec;
    
    /**
     * Non-null only while a capture thread exists, which lets startUploadScreenShot refuse to
     * start a second one.
     */
    private UploadScreenShotThread mUploadScreenShotTh;
	private MyReceiver mReceiver;
	
	/**
	 * Created in onCreate, which runs on the main thread, so posted work runs there; used to move
	 * the upload off the worker thread and to delay failure handling.
	 */
	private Handler mHandler;
	private HttpUtils httpUtils;
	
	public static final String ACTION_START_SCREEN_SHOT = "action_start_screen_shot";
	public static final String ACTION_STOP_SCREEN_SHOT = "action_stop_screen_shot";
	public static final String ACTION_GET_SCREEN_SHOT = "action_get_screen_shot";
	public static final String ACTION_CONNECT_RTMP_SERVER_FAILED = "action_conn_rtmp_server_fail";
	public static final String ACTION_SCREENRECORD_FAILED = "action_screenrec_fail";
	public static final String ACTION_LOSE_FRAME_INFO = "action_lose_frame_info";
	public static final String ACTION_NET_TOO_BAD = "action_net_too_bad";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void setUploadScreenShotFlag(boolean uploadScreenShotFlag) {
    	 Log.e("pengtao", "uploadScreenShotFlag:" + uploadScreenShotFlag);
         LogUtils.writeLogtoFile("e","setUploadScreenShotFlag",uploadScreenShotFlag+"");
        mUploadScreenShotFlag = uploadScreenShotFlag;
    }

    public static boolean getUploadScreenShotFlag(){
        return mUploadScreenShotFlag;
    }

    /**
     * The activity argument is not used; this overload adds no auto_start_rec extra, so
     * onStartCommand reads false.
     */
    public  static void  startService(Context context, Activity activity) {
        Intent intent = new Intent();
        intent.setClass(context, LivetelecastFloatWindowService.class);
        context.startService(intent);
    }
    
    public  static void  startService(Context context, Activity activity, boolean autoStartRec) {
        Intent intent = new Intent();
        intent.setClass(context, LivetelecastFloatWindowService.class);
        intent.putExtra("auto_start_rec", autoStartRec);
        context.startService(intent);
    }

    public  static void  stopService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LivetelecastFloatWindowService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // startForeground with this flagged notification puts the service in the foreground under
        // notification id 1 for as long as it runs.
        Notification notification = new Notification();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(1, notification);

        // Must exist before onStartCommand calls openFloatView; otherwise the windows are silently
        // not created.
        floatWindowListenerImpl = new FloatWindowListenerImpl();
        mHandler = new Handler();
        httpUtils = new HttpUtils(this);
        registerReceiver();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GET_SCREEN_SHOT);
        filter.addAction(ACTION_STOP_SCREEN_SHOT);
        filter.addAction(ACTION_START_SCREEN_SHOT);
        filter.addAction(ACTION_CONNECT_RTMP_SERVER_FAILED);
        filter.addAction(ACTION_SCREENRECORD_FAILED);
        filter.addAction(ACTION_LOSE_FRAME_INFO);
        filter.addAction(ACTION_NET_TOO_BAD);
        mReceiver = new MyReceiver();
        // Passing the broadcast permission means only senders holding
        // Constants.PERMISSION_BROADCAST reach MyReceiver; onDestroy unregisters it.
        registerReceiver(mReceiver, filter, Constants.PERMISSION_BROADCAST, null);
    }
    
    /**
     * Shared by the three delayed failure actions: asks the server to close the room, stops this
     * service and marks the room closed.
     */
    private void closeTelecastOnFail() {
    	// The room id is stored as a long and narrowed here; it is -1 if setRoomId was never
    	// called.
    	int roomId = (int)MultiUserChatMgr.getInstance().getRoomId();
    	String params = JsonCreater.createCloseLiveRoomJson(roomId);
		// A separate helper with empty callbacks, so the close request's result is ignored and
		// never reaches this service's onSuccess or onFail.
		HttpUtils httpUtils = new HttpUtils(new HttpUtils.HttpBackListener() {
			
			@Override
			public void onSuccess(int postType, JSONObject jsonObject) {
				
			}
			
			@Override
			public void onFail(int postType, int errorCode, JSONObject errorResponse) {
				
			}
		});
		httpUtils.excuteHttpPost(this, params, 65641, "http://api.example", "/zhibo/room/close/");
        // stopService only schedules onDestroy, which removes the float windows, interrupts the
        // capture thread and unregisters the receiver.
        this.stopService(new Intent(this, LivetelecastFloatWindowService.class));
    	TelecastUtils.getInstance(LiveTelecastApplication.getInstance()).setTelecastRoomOpened(false);
    }
    
    /**
     * Reads the last saved screenshot on a new thread and, if it decodes, posts the thumbnail
     * upload back to the main thread under post type 65649, which this service's own onSuccess and
     * onFail log.
     */
    private void uploadScreenShot() {
        Log.e("pengtao", "uploadScreenShot");

    	new Thread() {
    		public void run() {
    			// getDir returns the app-private directory named image, and the screenshot is read
    			// from tele_screen_shot.png inside it.
    			Bitmap bm = BitmapFactory.decodeFile(LiveTelecastApplication.getInstance().getDir("image",
                        Context.MODE_PRIVATE) + "/tele_screen_shot.png");

                // decodeFile yields null when the file is missing or unreadable, in which case
                // nothing is uploaded.
                if (bm != null) {
                    String params = JsonCreater.updateTelecastRoomThumb((int)MultiUserChatMgr.getInstance().getRoomId(), "fileName.jpg");
                    Log.e("pengtao1", "updateTelecastRoomThumb params:" + params.toString());
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect; the bytes are read
                    // from baos only when the posted runnable runs.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    
                    mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							try {
		                        // Any exception from postFile is caught and printed, so the main
		                        // thread keeps running.
		                        httpUtils.postFile(LivetelecastFloatWindowService.this.getApplicationContext(), params, baos.toByteArray(), 65649, "http://api.example", "/zhibo/room/thumbnail/update/", LiveTelecastManager.getInstance(getApplicationContext()).getSession_ID());
		                    } catch (Exception e) {
		                        e.printStackTrace();
		                    }
						}
					});
                }
                super.run();
    		}
    		
    	}.start();
    }
    
    /**
     * Clearing the loop flag ends the loop at its next check, and the interrupt wakes a thread
     * blocked in its four-minute sleep so it exits at once.
     */
    private void stopUploadScreenShot() {
    	mUploadLoopFlag = false;
    	if (mUploadScreenShotTh != null) {
    		try {
    			mUploadScreenShotTh.interrupt();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		mUploadScreenShotTh = null;
    	}
    }
    
    private void startUploadScreenShot() {
    	// Starts nothing unless the upload flag was set beforehand and no capture thread is held,
    	// so repeated start broadcasts create at most one thread.
    	if (mUploadScreenShotFlag && mUploadScreenShotTh == null) {
    		mUploadLoopFlag = true;
            mUploadScreenShotTh = new UploadScreenShotThread();
            mUploadScreenShotTh.start();
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Read on every start command, so a later startService without the extra resets
    	// mAutoStartRec to false.
    	mAutoStartRec = intent.getBooleanExtra("auto_start_rec", false);
        if(FloatWindowSmallView.isFloatService) {
            openFloatView(getApplicationContext());
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing both flags before interrupting makes sure a capture thread that is between
        // sleeps also leaves its loop.
        mUploadScreenShotFlag = false;
        mUploadLoopFlag = false;
    	TelecastUtils.getInstance(LiveTelecastApplication.getInstance()).setTelecastRoomOpened(false);
        // Removes the camera, record, small and message windows through floatWindowListenerImpl.
        closeFloatView(getApplicationContext());
        if (mUploadScreenShotTh != null) {
            try {
            	mUploadScreenShotTh.interrupt();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            mUploadScreenShotTh = null;
        }
        // mReceiver is assigned in onCreate, so this check matters only if onCreate did not
        // finish.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    /**
     * Both static helpers act on whichever listener the latest onCreate created.
     */
    public static void openFloatView(Context context) {
        if(floatWindowListenerImpl != null) {
            floatWindowListenerImpl.register(context);
        }
    }

    public static void closeFloatView(Context context) {
        if(floatWindowListenerImpl != null) {
            floatWindowListenerImpl.unregister(context);
        }
    }

    /**
     * Runs on the main thread. Three failure actions wait 3000 ms and then close the room, while
     * the lost-frame warning only shows a tip and leaves the stream running.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_GET_SCREEN_SHOT.equals(intent.getAction())) {
            	uploadScreenShot();
            } else if (ACTION_STOP_SCREEN_SHOT.equals(intent.getAction())) {
            	stopUploadScreenShot();
            } else if (ACTION_START_SCREEN_SHOT.equals(intent.getAction())) {
            	startUploadScreenShot();
            } else if (ACTION_CONNECT_RTMP_SERVER_FAILED.equals(intent.getAction())) {
				try {
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							closeTelecastOnFail();
							// Each branch reuses an open tips window by changing its hint, and
							// creates one only when it is not visible.
							if (MyWindowManager.getTipsWindowVisibility() == View.VISIBLE) {
								MyWindowManager.setTipsWindowHint("连接直播服务器失败，直播已停止");
							} else {
								MyWindowManager.createTipsWindowNew(LivetelecastFloatWindowService.this, "连接直播服务器失败，直播已停止");
							}
						}
					}, 3000);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
            } else if (ACTION_SCREENRECORD_FAILED.equals(intent.getAction())) {
				try {
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							closeTelecastOnFail();
							if (MyWindowManager.getTipsWindowVisibility() == View.VISIBLE) {
								MyWindowManager.setTipsWindowHint("直播出现了一些问题，直播已停止，请再试一次");
							} else {
								MyWindowManager.createTipsWindowNew(LivetelecastFloatWindowService.this, "直播出现了一些问题，直播已停止，请再试一次");
							}
						}
					}, 3000);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
            } else if (ACTION_LOSE_FRAME_INFO.equals(intent.getAction())) {
            	// No delay and no close here, unlike the other failure actions.
            	if (MyWindowManager.getTipsWindowVisibility() == View.VISIBLE) {
            		MyWindowManager.setTipsWindowHint("直播网络不稳定，要报警了！");
				} else {
					MyWindowManager.createTipsWindowNew(LivetelecastFloatWindowService.this, "直播网络不稳定，要报警了！");
				}
            } else if (ACTION_NET_TOO_BAD.equals(intent.getAction())) {
				try {
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							closeTelecastOnFail();
							if (MyWindowManager.getTipsWindowVisibility() == View.VISIBLE) {
								MyWindowManager.setTipsWindowHint("您的网络带宽不够，系统已为您停止直播，建议降低直播清晰度或加大您的网络带宽后再重新直播");
							} else {
								MyWindowManager.createTipsWindowNew(LivetelecastFloatWindowService.this, "您的网络带宽不够，系统已为您停止直播，建议降低直播清晰度或加大您的网络带宽后再重新直播");
							}
						}
					}, 3000);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
            }
        }
    }
    
    /**
     * Every 4 * 60 * 1000 = 240000 ms it asks WeRec for one frame named telecast_screen_shot; the
     * first request comes only after a full wait.
     */
    private class UploadScreenShotThread extends Thread {
    	
    	public void run() {

            try {
                while (mUploadLoopFlag) {
                	Thread.sleep(4 * 60 * 1000);
                    Log.e("pengtao", "ScreenShotOneFrame");
                    LogUtils.writeLogtoFile("e","ScreenShotOneFrame",  "");
                    WeRec.ScreenShotOneFrame("telecast_screen_shot");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.run();
        }
    	
    }

	/**
	 * Only thumbnail uploads, post type 65649, report through this listener; the close request
	 * uses its own.
	 */
	@Override
	public void onSuccess(int postType, JSONObject jsonObject) {
		switch (postType) {
		case 65649:
			Log.e("pengtao","HTTP_UPDATE_TELECAST_ROOM_THUMB onSuccess");
			break;
		default:
			break;
		}
	}

	@Override
	public void onFail(int postType, int errorCode, JSONObject errorResponse) {
		switch (postType) {
		case 65649:
			 Log.e("pengtao","HTTP_UPDATE_TELECAST_ROOM_THUMB onFail");
			break;
		default:
			break;
		}
	}

}
