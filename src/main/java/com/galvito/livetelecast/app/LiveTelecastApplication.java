/*
 * Sets up process-wide state when the app process starts and exposes it through static fields and
 * getters. onCreate stores the instance, the context and a main-thread Handler first, then chains
 * a logging crash handler and starts the chat managers, statistics, RongIM, a connectivity
 * receiver, the HTTP helper, a two-thread executor, the working folders and the image loader. The
 * static helpers (appContext users, postUIThreadWork, the home-key check) depend on onCreate
 * having already run. Home-key detection is a delayed check of the top task that notifies
 * registered OnHomeListener objects when another package comes to the front. logOut stops the chat
 * service, posts a logout request, blanks the stored credentials and clears the manager's user and
 * session.
 */
package com.galvito.livetelecast.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.rongcloudchat.MultiUserChatMgr;
import com.galvito.livetelecast.rongcloudchat.RongCloudChatMgr;
import com.galvito.livetelecast.service.LivetelecastFloatWindowService;
import com.galvito.livetelecast.service.RongCloudService;
import com.galvito.livetelecast.utils.Constants;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.LogUtils;
import com.galvito.livetelecast.utils.PreferencesUtils;
import com.galvito.livetelecast.utils.RSAUtils;
import com.galvito.livetelecast.utils.Utils;

import io.rong.imkit.RongIM;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LiveTelecastApplication extends Application implements HttpUtils.HttpBackListener {

    private SharedPreferences mPreferences;

    /**
     * Adds a no-argument overload beside Context.getSharedPreferences(name, mode) and returns the
     * default preferences; it returns null before onCreate, and logOut writes to the separate
     * "werec" file, not to this one.
     */
    public SharedPreferences getSharedPreferences(){
        return mPreferences;
    }

    /**
     * Assigned in onCreate; the home-key task, isFloatServiceWorked and the connectivity receiver
     * dereference it, so they need onCreate to have run.
     */
    public static Context appContext;
    public static  LiveTelecastApplication instance = null;
    /**
     * Static and never cleared here, so saved positions last as long as the process; saving again
     * for the same id replaces the earlier value.
     */
    private static HashMap<Integer, Long> mCurrentPlayPosMap = new HashMap<Integer, Long>(); // 记录当前播放位置，关联的key是videoId
    private String mDeviceId;
    /**
     * Packages that may be on top without counting as leaving the app; when one of them is on top,
     * the home-key check returns without notifying listeners.
     */
    private static final String[] sIgnorePackageName = { "com.android.settings", "com.android.packageinstaller" };

	private ApplicationReceiver mReceiver;
	
	private String mTeleRoomTitle;
	private ExecutorService mExecutor;
	LiveTelecastManager mWerRecManager;
	private String mExtraPropInfo;
	private String mDeviceKey = "";
	HttpUtils httpUtils;
	public static boolean  isReocrding=false; 

	public ExecutorService getExecutor(){
		return this.mExecutor;
	}
	//直播视频标题
	public void setTeleRoomTitle(String title){
		this.mTeleRoomTitle = title;
	}
	public String getTeleRoomTitle(){
		return this.mTeleRoomTitle;
	}
	/**
	 * Posts through the shared httpUtils with postType 8241, so the reply lands in this class's
	 * empty onSuccess/onFail; httpUtils exists only after onCreate.
	 */
	public void shareReport() {
		System.out.println("上报");
		httpUtils.excuteHttpPost(this, "", 8241, "http://api.example",
				"/mission/share/report/");
	}

	/**
	 * The request is sent before the stored password and session are blanked and the manager's
	 * DAOs are nulled, so the manager's isLogin is false once this returns, whatever the server
	 * replies.
	 */
	public void logOut(HttpUtils.HttpBackListener listener) {
		//  停止聊天的长连接
		stopService(new Intent(this,RongCloudService.class));
		// With a null listener the existing httpUtils is used, so the logout reply goes to this
		// Application's empty callbacks. A screen's listener gets its own helper for this reply
		// only, so later requests do not reach that screen.
		HttpUtils logoutHttpUtils = httpUtils;
		if(listener!=null){
			logoutHttpUtils = new HttpUtils(listener);
		}
		logoutHttpUtils.excuteHttpPost(this,"",65570,
                "http://api.example", "/users/logout/");
		// Writes to the private "werec" file, not to the default preferences held in mPreferences.
		SharedPreferences pref = getSharedPreferences("werec",
				Context.MODE_PRIVATE);
		PreferencesUtils.editStringPerferences(pref,
				"user_psd" ,"");
		PreferencesUtils.editStringPerferences(pref,
                "user_session","");
		mWerRecManager.setSessionDao(null);
		mWerRecManager.setUserDao(null);
	}

    /**
     * Set true when the check finds another app on top; only removeHomeKeyCheck sets it back to
     * false.
     */
    private static boolean isHomed = false;
    /**
     * Created when the class loads, so it is bound to the Looper of whichever thread loads the
     * class first, and that thread must have one.
     */
    private static Handler sHandler = new Handler();
    /**
     * Reads the top activity of the single most recent task; if its package is neither this app
     * nor an ignored one, it sets isHomed and calls onHomePressed on each listener in list order.
     * Any exception, such as an empty task list, is printed and swallowed.
     */
    private static Runnable sCheckHomeKeyTask = new Runnable(){
        @Override
        public void run() {
            try {
                ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
                ComponentName cn = runningTaskInfos.get(0).topActivity;
                String pkg = cn.getPackageName();
                String cls = cn.getClassName();
                if (!pkg.equals(appContext.getPackageName())){
                    for (String name: sIgnorePackageName){
                        if (pkg.equals(name)){
                            return;
                        }
                    }
                    isHomed = true;
                    for (int i=0;i<mHomeListeners.size();i++){
                        mHomeListeners.get(i).onHomePressed();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Cancels a check that is still waiting and clears isHomed; a check that is already running is
     * not stopped.
     */
    public static void removeHomeKeyCheck(){
        isHomed = false;
        sHandler.removeCallbacks(sCheckHomeKeyTask);
    }
    /**
     * Static, so each listener stays referenced until removeHomeListener; adding the same listener
     * twice makes it get called twice, and one remove drops one copy.
     */
    private static List<OnHomeListener> mHomeListeners = new ArrayList<OnHomeListener>();

	public static void addHomeListener(OnHomeListener listener){
		mHomeListeners.add(listener);
	}

	public static void removeHomeListener(OnHomeListener listener){
		if(listener!=null){
			mHomeListeners.remove(listener);
		}
	}

    /**
     * Each call posts another check 300 ms ahead, so calling it twice without removeHomeKeyCheck
     * in between runs the check twice.
     */
    public static void addHomeKeyCheck(){
     	sHandler.postDelayed(sCheckHomeKeyTask, 300);
    }

	private static Handler mHandler;
    /**
     * Runs the task on the Handler created in onCreate; before onCreate the runnable is dropped
     * without notice.
     */
    public static void postUIThreadWork(Runnable run) {
        if (mHandler != null) {
            mHandler.post(run);
        }
    }

    public String getExtraPropInfo() {
        return mExtraPropInfo;
    }

    /**
     * Reads R.raw.extra into memory in 3 KB chunks, decrypts the whole byte array with
     * RSAUtils.decrypt and keeps it as a string in the platform default charset. If an IOException
     * occurs, mExtraPropInfo stays null; both streams are closed in finally.
     */
    private void initExtraPropInfo() {
		BufferedInputStream input = null;
		ByteArrayOutputStream output = null;
		try {
			input = new BufferedInputStream(getResources().openRawResource(R.raw.extra));
			output = new ByteArrayOutputStream();

			int len = 0;
			byte[] inputBuff = new byte[3 * 1024];
			while ((len = input.read(inputBuff)) != -1) {
				output.write(inputBuff, 0, len);
			}

			output.flush();
			byte[] temp = output.toByteArray();
			byte[] propInfo = RSAUtils.decrypt(temp);
			mExtraPropInfo = new String(propInfo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * Configures the statistics SDK before starting it: debug and automatic exception capture are
	 * off, native crash reporting is initialised, and events are sent at once with up to 10
	 * retries. If startup throws MtaSDkException, the error is printed and onCreate goes on.
	 */
	private void initStatService() {
		StatConfig.setDebugEnable(false);
		StatConfig.setAutoExceptionCaught(false);
		StatConfig.initNativeCrashReport(this, null);
		StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT); // 设置发送策略
		StatConfig.setMaxSendRetryCount(10);
		try {
			boolean res = StatService.startStatService(this, "YOUR_MTA_APP_KEY", "2.0.2");
            Log.e("appdebug", "startStatService res:" + res);
		} catch (MtaSDkException e) {
			// MTA初始化失败
            e.printStackTrace();
		}
	}
	
	/**
	 * Listens only for connectivity changes; it is registered once from onCreate and not
	 * unregistered here, so it stays active for the life of the process.
	 */
	private void registerApplicationReceiver() {
		IntentFilter filter = new IntentFilter();
		mReceiver = new ApplicationReceiver();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Holds Build.MODEL after onCreate and an empty string before.
	 */
	public String getDeviceKey() {
		return mDeviceKey;
	}

	/**
	 * Asks TelephonyManager only while the cached id is null or empty, so an empty result is
	 * fetched again on the next call instead of being kept.
	 */
	public String getDeviceId_2() {
		if (TextUtils.isEmpty(mDeviceId)) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			mDeviceId = telephonyManager.getDeviceId();
		}
		return mDeviceId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // instance, appContext and mHandler are assigned first because the chat managers and the
        // static helpers read them in later steps.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		instance = this;
		appContext = this;
        mHandler = new Handler();
		// Writes a log line, then passes the exception on to the handler it replaces, so the
		// platform's own crash handling still ends the app.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				LogUtils.writeLogtoFile("e", "uncaughtException", "thread:" + thread.getId() + ",exception:"
						+ throwable.toString());
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, throwable);
				}
			}
		});
        // LiveTelecastManager is a process singleton; this field only caches it so logOut can
        // clear its user and session.
        if (mWerRecManager == null) {
        	mWerRecManager = LiveTelecastManager.getInstance(this);
		}
		mDeviceKey = Build.MODEL;
		Log.e("appdebug","mDeviceKey:" + mDeviceKey);
		MultiUserChatMgr.getInstance().init(appContext);
		RongCloudChatMgr.getInstance().init(appContext);
		initStatService();
        // Runs RongIM.init only in the main process or the io.rong.push process; see
        // initRongCloudChat.
        initRongCloudChat();
		registerApplicationReceiver();
        initExtraPropInfo();
        // Replies to requests sent through this helper come back to this Application's empty
        // callbacks.
        httpUtils = new HttpUtils(this);
        // Two worker threads shared through getExecutor; extra tasks wait in the queue until a
        // thread is free.
        mExecutor = Executors.newFixedThreadPool(2);
        // 目录创建
        initDir();
        // 初始化imageLoder
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY)
                .denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).diskCacheSize(100*1024*1024/2).memoryCacheSize(2*1024*1024).build();
		// The disk cache is 100*1024*1024/2 = 52,428,800 bytes (50 MB) and the memory cache is 2
		// MB. The newest requests load first (LIFO), only one size of each image is kept in
		// memory, and cache file names come from URL hash codes.
		ImageLoader.getInstance().init(config);

		int fromPid = android.os.Process.myPid();

    }

	public static LiveTelecastApplication getInstance() {
		return instance;
	}

    /**
     * The videoId is autoboxed as the key, and an existing entry for the same id is overwritten.
     */
    public static void setCurrentPlayPos(int videoId, long currentPlayPos) {
        mCurrentPlayPosMap.put(videoId, currentPlayPos);
    }

    /**
     * Returns the live static map, not a copy, so a change made by one caller is seen by every
     * reader.
     */
    public static HashMap<Integer, Long> getCurrentPlayPosMap() {
        return mCurrentPlayPosMap;
    }
	// 初始化文件操作
	private void initDir() {
		// mkdir creates only the last path element and its result is ignored; the third folder
		// uses mkdirs, which also creates any missing parents.
		File file = new File(Constants.work_space);
		if (!file.exists()) {
			file.mkdir();
		}
		File Imagefile = new File(Constants.image_Path);
		if (!Imagefile.exists()) {
			Imagefile.mkdir();
		}	
		File sdcardDir = Environment.getExternalStorageDirectory();
        File	mkDir = new File(sdcardDir.getPath() + "/werec.tv/");
        if (!mkDir.exists()) {
            mkDir.mkdirs();
        }
	}
	
    /**
     * Joins, with commas, the package of each launcher activity whose app lacks FLAG_SYSTEM: user
     * apps a and b give "a,b", and none gives "". A package with two launcher activities appears
     * twice; a package whose lookup fails is skipped.
     */
    public String getApp() {
		String apps = "";
		PackageManager packageManager = getPackageManager();
		// 获取手机内所有应用
		Intent mIntent = new Intent(Intent.ACTION_MAIN, null);
		mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> listAllApps = packageManager.queryIntentActivities(mIntent, 0);
		for (ResolveInfo appInfo : listAllApps) {
			try {
				String pkgName = appInfo.activityInfo.packageName;
				PackageInfo mPackageInfo = getPackageManager().getPackageInfo(pkgName, 0);
				if ((mPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					if (TextUtils.isEmpty(apps)) {
						apps += pkgName;
					} else {
						apps += ("," + pkgName);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return apps;
	}

    /**
     * Empty, so replies to shareReport, and to logOut without a listener, are ignored.
     */
    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {

    }

    /**
     * Empty, so failures of those same requests are ignored as well.
     */
    @Override
    public void onFail(int postType, int errorCode, JSONObject errorResponse) {

    }

	/**
	 * Looks at no more than 30 running services for the float-window service.
	 */
	public static boolean isFloatServiceWorked() {
		ActivityManager myManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

		ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
				.getRunningServices(30);
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName().toString()
					.equals(LivetelecastFloatWindowService.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When connectivity changes and the network is usable, flushes pending statistics events
	 * through commitEvents with -1; with no usable network it does nothing.
	 */
	private class ApplicationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {// 处理手机网络
				if (!Utils.isNetUseable(appContext)) {// 没网络的处理
					return;
				}
				StatService.commitEvents(appContext, -1);
			}
		}
	}

    /**
     * Only onHomePressed is called in this class; onHomeBacked is never invoked here.
     */
    public interface OnHomeListener{
        void onHomePressed();
        void onHomeBacked();
    }
    /**
     * Application.onCreate runs again in each process of the app, so RongIM.init is limited to the
     * main process (named after the package) and the io.rong.push process.
     */
    private void initRongCloudChat(){
        if (getApplicationInfo().packageName.equals(getCurProcessName(getApplicationContext()))
                || "io.rong.push".equals(getCurProcessName(getApplicationContext()))) {
            RongIM.init(this);
        }
    }
    /**
     * Matches this process's pid against the running app processes and returns that process's
     * name, or null if no entry matches.
     */
    public static String getCurProcessName(Context context) {

        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {

            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;

    }

    /**
     * Walks the running processes until one has pID and returns its process name; an entry whose
     * lookup throws is skipped, and null means no process matched.
     */
    private String getAppName(int pID) {
        String processName = null;
        ActivityManager am = (ActivityManager) this
                .getSystemService(ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        PackageManager pm = this.getPackageManager();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i
                    .next());
            try {
                if (info.pid == pID) {
                    processName = pm.getApplicationLabel(pm.getApplicationInfo(info.processName,PackageManager.GET_META_DATA)) + "";
                    processName = info.processName;
                    break;
                }
            } catch (Exception e) {
            }
        }
        return processName;
    }
}
