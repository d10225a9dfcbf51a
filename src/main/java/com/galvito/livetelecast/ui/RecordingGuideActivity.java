/*
 * Runs the screen-recording start page: the user picks landscape or portrait, then taps record,
 * and the page checks login, root, the Android version and whether the system is MIUI before
 * opening a live room. Tapping record leads to the handler's what 2 case, which posts the
 * open-room request; onSuccess turns the reply into what 1, which starts recording through the
 * float-window service or shows the one-time guide page. On first launch onCreate works out and
 * stores a default capture size from the screen width. Several one-shot flags in SharedPreferences
 * make guide pages and permission dialogs appear only once.
 */
package com.galvito.livetelecast.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.utils.Constants;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.rongcloudchat.MultiUserChatMgr;
import com.galvito.livetelecast.service.LivetelecastFloatWindowService;
import com.galvito.livetelecast.ui.view.FloatWindowSmallView;
import com.galvito.livetelecast.ui.view.HintDialog;
import com.galvito.livetelecast.ui.view.TipDialog;
import com.galvito.livetelecast.ui.view.UserSignOutLoginDialog;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.JsonCreater;
import com.galvito.livetelecast.utils.RecUtils;
import com.galvito.livetelecast.utils.ShellUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 录制引导页面
 */
public class RecordingGuideActivity extends BaseActivity implements
        View.OnClickListener {

    private TextView tv_use_help;
    private ImageView landIv,// 横屏图片
            portIv;// 竖屏图片
    private Button recordBtn;// 开始录制
    private ImageButton recordBack;// 返回按钮
    /**
     * Preference file "RecDefinitionOpenOrClose", which holds the stored capture size (SW/SH) and
     * the chosen angle; it is assigned in onCreate, before any click can reach the handler.
     */
    private SharedPreferences openClose;
    /**
     * Static, so other classes can still read it after this activity finishes; set true only on
     * the non-MIUI start path.
     */
    public static boolean rgvIsOpen;
    /**
     * 90 means landscape and 0 means portrait, as set by the two image taps. It is read in
     * onCreate with a default of 90, then either passed to the guide page or saved back to
     * openClose.
     */
    private int angle;// 录制角度
    /**
     * Both screen fields are filled only by setDefinition, which runs only when no size is stored
     * yet; otherwise they stay 0.
     */
    private int screenHeight;// 手机屏幕的高度
    private int screenWidth;// 手机屏幕的宽度
    private HttpUtils mHttpUtils;// 网络请求类

    private Context mContext;
    private Handler handler;
    private UserSignOutLoginDialog userSignOutLoginDialog;

    /**
     * Recomputed from miuiVersion by judgeSysMobileVersion2 at the start of every what 1 message,
     * before the start path is chosen.
     */
    private boolean isXiaoMiRecord;

    private final String MIUI_V5 = "5";
    /**
     * Default true, so the root guide runs on the first pre-Android 5 launch; onCreate then stores
     * false.
     */
    private static final String ROOT_KEY = "isRecordRoots";// 是否需要root引导标志
    private static final String RECORD_GUIDE_KEY = "isFirst";// 是否是第一次（引导）标志
    private static final String Open_Float_KEY = "isOpenFloat";// openFloat标志
    private static final String RECORD_ANGLE_KEY = Constants.KEY_RECORD_ANGLE;// 用户选择录制角度标记

    private final String XIAOMI = "Xiaomi";// 小米品牌名

    private final String ONEPLUS = "oneplus";
    private final String XIAOMI_STABLE = "KXDCNBK";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

    /**
     * These shell commands are passed to ShellUtils with root requested, before the live room is
     * opened on pre-Android 5 devices. The capture only reads the framebuffer, so the folders stay
     * searchable and fb0 gets read access for other users; nothing becomes writable for them.
     */
    private final String[] cmds = new String[]{"chmod 755 /dev",
            "chmod 755 /dev/graphics", "chmod 664 /dev/graphics/fb0"};

    /**
     * Set once in onCreate. When true, root checks, the build.prop read and the shell chmod are
     * all skipped.
     */
    private boolean android5later = false;
    /**
     * Static flag set true on every record tap, whether or not recording actually starts.
     */
    public static boolean isRecordGuideClick = false;
    /**
     * Created from onCreate on the main thread, so this Handler is bound to the main Looper;
     * messages sent from worker threads are therefore handled where dialogs and toasts may be
     * shown.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 1 is sent only by onSuccess after the open-room request for type 65650
                // succeeds.
                if (msg.what == 1) {
                    judgeSysMobileVersion2();
                    FloatWindowSmallView.FloatRecord(RecordingGuideActivity.this);
                    dissmissWait();
                    // FloatRecord runs first, so this check reads the recording state it may have
                    // just updated; if a recording is in progress, nothing else happens.
                    if(FloatWindowSmallView.isRecord){
                        Toast.makeText(getApplicationContext(), "正在录制，请先停止录制再重新开始录制",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The default is true, so the guide page shows on the first start; the flag is
                    // stored as false before leaving, so later starts skip it.
                    if (pref.getBoolean(RECORD_GUIDE_KEY, true)) {// 第一次弹出引导页面
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean(RECORD_GUIDE_KEY, false);
                        edit.commit();

                        Intent intent = new Intent(RecordingGuideActivity.this,
                                RecordingGuideViewActivity.class);
                        intent.putExtra(RECORD_ANGLE_KEY, angle);
                        startActivity(intent);
                        finish();
                    } else {
                        // The MIUI path: it starts the float-window service only if it is not
                        // already running, then may ask the user to allow floating windows.
                        if (isXiaoMiRecord) {// 小米手机
                            if (!LiveTelecastApplication.isFloatServiceWorked()) {
                                LivetelecastFloatWindowService.startService(
                                        RecordingGuideActivity.this,
                                        RecordingGuideActivity.this);
                                Intent it = new Intent(
                                        "create_room_success");
                                sendBroadcast(it, Constants.PERMISSION_BROADCAST);
                                FloatWindowSmallView.isFloatService = true;
                                // Stores false under RecOpen_Close_Key in the
                                // "RecordingOpenOrClose" file whenever this path starts the
                                // service.
                                SharedPreferences recordingOpenClose = getSharedPreferences(
                                        "RecordingOpenOrClose", MODE_PRIVATE);
                                boolean open_close = false;
                                SharedPreferences.Editor editor = recordingOpenClose.edit();
                                editor.putBoolean(Constants.RecOpen_Close_Key,
                                        open_close);
                                editor.commit();
                            }
                            // Default true; it is flipped to false right after the dialog shows,
                            // so the floating-window hint appears at most once per install.
                            boolean isOpenFloat = pref.getBoolean(
                                    Open_Float_KEY, true);
                            // Before Android 5 the hint is shown only on a device where isRoot
                            // finds a su binary; on 5 and later only the once-only flag matters.
                            if(!android5later){
                                if (isRoot() && isOpenFloat) {// 是root过的手机并且是第一次弹出floatview
                                    userSignOutLoginDialog = new UserSignOutLoginDialog(
                                            RecordingGuideActivity.this,
                                            R.style.DialogStyle,
                                            "温馨提示：使用录制功能需要允许显示悬浮窗",
                                            "已设置", "去设置", 2);
                                    userSignOutLoginDialog.show();
                                    SharedPreferences.Editor edit = pref.edit();
                                    edit.putBoolean(Open_Float_KEY, !isOpenFloat);
                                    edit.commit();

                                }
                            }else{
                                if (isOpenFloat) {// 是第一次弹出floatview
                                    userSignOutLoginDialog = new UserSignOutLoginDialog(
                                            RecordingGuideActivity.this,
                                            R.style.DialogStyle,
                                            "温馨提示：使用录制功能需要允许显示悬浮窗",
                                            "已设置", "去设置", 2);
                                    userSignOutLoginDialog.show();
                                    SharedPreferences.Editor edit = pref.edit();
                                    edit.putBoolean(Open_Float_KEY, !isOpenFloat);
                                    edit.commit();

                                }
                            }
                        } else {
                            // The non-MIUI path logs the analytics event, saves the chosen angle
                            // so it persists, marks the room as open, and starts the service in
                            // recording mode (third argument true).
                            MobclickAgent.onEvent(RecordingGuideActivity.this,
                                    "start_record");
                            SharedPreferences.Editor editor = openClose.edit();
                            editor.putInt(RECORD_ANGLE_KEY, angle);
                            editor.commit();
                            rgvIsOpen = true;
                            FloatWindowSmallView.isFloatService = true;
                            Intent it = new Intent("create_room_success");
                            sendBroadcast(it, Constants.PERMISSION_BROADCAST);
                            // finish only schedules destruction, so the activity is still a usable
                            // Context for the startService call that follows.
                            finish();
                            LivetelecastFloatWindowService.startService(
                                    RecordingGuideActivity.this,
                                    RecordingGuideActivity.this, true);

                        }
                    }
                } else if (msg.what == 2) {
                    // what 2 arrives either from ShellUtils after the root commands (pre-Android
                    // 5) or from the worker thread in onClick (Android 5 and later).
                    waitProgressDialog.setContent("正在打开直播间...");

                    showWait();
                    // The room id from MultiUserChatMgr is cast to int before it goes into the
                    // JSON body.
                    String params = JsonCreater
                            .createOpenLiveRoomJson((int) MultiUserChatMgr
                                    .getInstance().getRoomId());
                    // 65650 is the request tag that onSuccess and onFail match to route this
                    // call's reply back here.
                    mHttpUtils.excuteHttpPost(RecordingGuideActivity.this,
                            params, 65650,
                            "http://api.live.example",
                            "/zhibo/room/open/");
                }
            }
        };
    }

    /**
     * Logs and returns the OS release string, for example "4.4.2".
     */
    private String getVersionName() {
        Log.e("devtag", "android.os.Build.VERSION.RELEASE:"+android.os.Build.VERSION.RELEASE);
        return android.os.Build.VERSION.RELEASE;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_guide);
        mHttpUtils = new HttpUtils(this);
        initHandler();
        // The version decides everything below: root prompts and the build.prop read apply only
        // before Android 5.
        android5later = RecUtils.getInstance().isAndroid5Later();
        // On Android 5 and later this stays empty, so getProperty later returns null and the
        // device is never treated as MIUI.
        properties = new Properties();
        if (!android5later) {
            // Read before the file is loaded; if the load fails, properties stays empty and the
            // MIUI check sees null.
            boolean isRecordRoot = pref.getBoolean(ROOT_KEY, true);// 是否还需弹出root引导的标记
            try {
                FileInputStream in = new FileInputStream(new File(Environment
                        .getRootDirectory(), "build.prop"));
                properties.load(in);
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // On the first pre-5 launch this routes to the MIUI setting page or shows the root
            // hint; later launches skip it, so miuiVersion stays "" until the help link is tapped.
            if (isRecordRoot) {
                judgeSysMobileVersion(true);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean(ROOT_KEY, !isRecordRoot);
                edit.commit();// 弹出root引导一次再缓存一次标志
            }
        } else {// 则判断是小米
            // On 5 and later this always takes the non-MIUI branch with isEnter true, which does
            // nothing there because the root check is limited to pre-5.
            judgeSysMobileVersion(true);
        }

        initView();
        init();
        mContext = this;

        // 尚未保存录制尺寸时，根据屏幕宽度计算并保存
        openClose = getSharedPreferences("RecDefinitionOpenOrClose", MODE_PRIVATE);
        // The same key the handler writes, so the last saved angle becomes the starting choice.
        angle = openClose.getInt(com.galvito.livetelecast.utils.Constants.KEY_RECORD_ANGLE, 90);
        // 0 means no capture size is stored yet; once written, this whole block is skipped on
        // later launches.
        int width = openClose.getInt("SW", 0);
        if (width == 0) {
            setDefinition();
            SharedPreferences.Editor editor = openClose.edit();
            // Worked values: 720x1280 stores 360x640; 1080 wide stores a fixed 320x568; 1440x2560
            // stores 480x853; 480x854 stores 240x427; 900x1600 stores 300x533.
            switch (screenWidth) {
                case 720:
                    editor.putInt("SW", screenWidth / 2);
                    editor.putInt("SH", screenHeight / 2);
                    break;
                case 1080:
                    editor.putInt("SW", 320);
                    editor.putInt("SH", 568);
                    break;
                default:
                    if (screenWidth > 1080) {
                        editor.putInt("SW", screenWidth / 3);
                        editor.putInt("SH", screenHeight / 3);
                    } else if (screenWidth < 720) {
                        editor.putInt("SW", screenWidth / 2);
                        editor.putInt("SH", screenHeight / 2);
                    } else {
                        editor.putInt("SW", screenWidth / 3);
                        editor.putInt("SH", screenHeight / 3);
                    }
                    break;
            }
            editor.commit();
        }

        // Shown on every pre-Android 5 launch, separate from the once-only root guide above.
        if (!android5later) {
            TipDialog dlg = new TipDialog(
                    mContext,
                    "温馨提示：直播需要root权限，记得允许root授权哟！",
                    "好的");
            dlg.show();
        }



    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    // 得到手机屏幕的宽高
    private void setDefinition() {
        // Reads the default display's pixel size into the screen fields; the values follow the
        // current orientation.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    protected void initView() {
        tv_use_help = (TextView) findViewById(R.id.tv_use_help);
        landIv = (ImageView) findViewById(R.id.iv_record_land);
        portIv = (ImageView) findViewById(R.id.iv_record_port);
        recordBtn = (Button) findViewById(R.id.btn_guide_record);
        recordBack = (ImageButton) findViewById(R.id.ib_record_back);
    }

    /**
     * Every view sends its clicks to onClick, which switches on the view id.
     */
    @Override
    protected void init() {
        landIv.setOnClickListener(this);
        portIv.setOnClickListener(this);
        recordBtn.setOnClickListener(this);
        recordBack.setOnClickListener(this);
        tv_use_help.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the floating-window dialog from outliving its window when the
        // activity is destroyed while it is showing.
        if (userSignOutLoginDialog != null) {
            userSignOutLoginDialog.dismiss();
        }
    }

    /**
     * Filled from /system/build.prop only before Android 5; otherwise it stays an empty
     * Properties.
     */
    Properties properties;
    /**
     * Starts as "", becomes null or the property value once judgeSysMobileVersion runs; both ""
     * and null mean not MIUI.
     */
    String miuiVersion = "";

    /**
     * 判断手机型号
     *
     * @param isEnter 若为true，则根据判断值进入相应的页面，若为false，直接进入手机型号相应帮助页面
     */
    private void judgeSysMobileVersion(boolean isEnter) {
        try {
            // The default is null, so an unloaded or failed load yields null rather than an
            // exception.
            miuiVersion = properties.getProperty(KEY_MIUI_VERSION_NAME, null);
            Log.i("xxfff", "xiaoName===" + miuiVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 判断型号
        String incremental = Build.VERSION.INCREMENTAL;// 版本
        String brand = android.os.Build.BRAND;
        Intent intent = new Intent();
        String sub = incremental.substring(0, 1);
        // Any non-empty MIUI version name counts as MIUI; its value is not checked.
        if (!"".equals(miuiVersion) && miuiVersion != null) {
            if (!isEnter) {
                intent.setClass(this, XiaoMiUseHelpActivity.class);
                startActivity(intent);
            } else {
                intent.setClass(this, XiaoMiSettingActivity.class);
                startActivity(intent);
            }
        } else {
            if (!isEnter) {
                intent.setClass(this, UseHelpActivity.class);
                startActivity(intent);
            } else {

                // 判断是否获取ROOT权限
                if(!android5later){
                    if (!isRoot()) {// 判断用户是否已经获取ROOT权限
                        HintDialog hintDialog = new HintDialog(this,
                                "您还未获取ROOT权限，可下载", "我知道了", this, 2);
                        hintDialog.show();
                    }
                }

            }
        }
    }

    /**
     * Only reads miuiVersion and never loads it, so the result depends on an earlier
     * judgeSysMobileVersion call; if none ran, miuiVersion is "" and the result is false.
     */
    private void judgeSysMobileVersion2() {
        Intent intent = new Intent();
        if (!"".equals(miuiVersion) && miuiVersion != null) {
            this.isXiaoMiRecord = true;
        } else {
            this.isXiaoMiRecord = false;
        }

    }

    /*
     * 判断String类型数据是否为数字类型
     */
    public boolean isNumeric(String str) {
        // "[0-9]*" also matches the empty string, so "" returns true, "123" true and "12a" false;
        // a null argument makes matcher throw a NullPointerException.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (isNum.matches()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onResume() {
        // onPageStart and onPageEnd are paired in onResume and onPause so the analytics page time
        // covers only when the page is visible.
        MobclickAgent.onPageStart("录制引导");
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("录制引导");
        super.onPause();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_use_help:// 用户帮助
                judgeSysMobileVersion(false);
                break;
            case R.id.iv_record_land:// 选择横屏
                // setBackground exists only from API 16, so older devices use
                // setBackgroundResource with the same drawables.
                angle = 90;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    landIv.setBackgroundResource(R.drawable.icon_left_land_light);
                    portIv.setBackgroundResource(R.drawable.icon_port);
                } else {
                    landIv.setBackground(getResources().getDrawable(
                            R.drawable.icon_left_land_light));
                    portIv.setBackground(getResources().getDrawable(
                            R.drawable.icon_port));
                }
                break;

            case R.id.iv_record_port:// 选择竖屏
                angle = 0;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    landIv.setBackgroundResource(R.drawable.icon_left_land);
                    portIv.setBackgroundResource(R.drawable.icon_port_light);
                } else {
                    landIv.setBackground(getResources().getDrawable(
                            R.drawable.icon_left_land));
                    portIv.setBackground(getResources().getDrawable(
                            R.drawable.icon_port_light));
                }
                break;
            case R.id.btn_guide_record:// 开始录制
                // Clears any wait dialog left from an earlier tap before a new attempt starts.
                dissmissWait();
                isRecordGuideClick = true;
                // Before Android 5 the checks run in this order: root first, then login, then the
                // shell chmod; a missing su binary stops the flow before the login check.
                if (!android5later) {
                    if (!isRoot()) {// root判断
                        HintDialog hintDialog = new HintDialog(this,
                                "您还未获取ROOT权限，可下载", "我知道了",
                                RecordingGuideActivity.this, 2);
                        hintDialog.show();
                    } else if (!LiveTelecastManager.getInstance(this).isLogin()) {
                        // When not logged in, the user goes to the login page and this activity
                        // closes, so the chosen angle is kept only if it was saved earlier.
                        Intent i = new Intent(this, LoginPreActivity.class);
                        i.putExtra("key_from",
                                "VALUE_JUMP_HISTORY");
                        startActivity(i);
                        finish();
                    } else {// 申请root权限

                        waitProgressDialog.setContent("正在获取root权限...");
                        showWait();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Gives this worker thread a Looper before ShellUtils runs on it;
                                // loop() is never called here.
                                Looper.prepare();
                                Message msg = new Message();
                                msg.what = 2;
                                // Runs cmds as root (the second argument is true). The msg with
                                // what 2 and the main-thread handler are passed in; what 2 is the
                                // handler case that opens the live room.
                                ShellUtils.execCommand(cmds, true, true,
                                        mContext, msg, handler);
                            }
                        }).start();
                    }
                } else {
                    // Android 5 and later needs no root, so only login is checked before the
                    // recording flags are set.
                    if (!LiveTelecastManager.getInstance(this).isLogin()) {
                        Intent i = new Intent(this, LoginPreActivity.class);
                        i.putExtra("key_from",
                                "VALUE_JUMP_HISTORY");
                        startActivity(i);
                        finish();
                    } else {// 标记录制状态后打开直播间
                        showWait();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The recording flags are set on a worker thread and then what 2
                                // is posted, so the room-open request is issued from the main
                                // thread.
                                LivetelecastFloatWindowService.isReocrding = true;
                                LiveTelecastApplication.isReocrding = true;
                                Message msg = new Message();
                                msg.what = 2;
                                handler.sendMessage(msg);
                            }

                        }).start();
                    }
                }
                break;
            case R.id.ib_record_back:// 退出当前页面
                finish();
                break;


        }
    }

    /**
     * Treats the device as rooted if su exists in /system/bin or /system/xbin; the file is only
     * checked for existence and never run, and any exception yields false.
     */
    public boolean isRoot() {
        try {
            if ((!new File("/system/bin/su").exists())
                    && (!new File("/system/xbin/su").exists())) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true at once, before the worker thread does anything, so the return value says
     * nothing about the outcome.
     */
    private boolean ChmodScreenRecord() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without root permission the thread ends silently, with no toast.
                if (ShellUtils.checkRootPermission()) {
                    Process process = null;
                    DataOutputStream os = null;
                    try {
                        String str_packet_name = getPackageName();
                        String str_name;
                        // Picks a native library by API level 14 to 19; any other level posts 0 to
                        // mHandler, which shows the "device not supported" toast.
                        switch (android.os.Build.VERSION.SDK_INT) {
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
                            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                                str_name = "libyxtlx_v43.so";
                                break;
                            case Build.VERSION_CODES.KITKAT:
                                str_name = "libyxtlx_v44.so";
                                break;
                            default:
                                mHandler.sendEmptyMessage(0);
                                return;
                        }

                        // Example: with package p on API 16, the command is "mv
                        // /data/data/p/lib/libyxtlx_v41.so /data/data/p/lib/yxtlx".
                        String str_mv_cmd = String
                                .format("mv /data/data/%s/lib/%s /data/data/%s/lib/yxtlx",
                                        str_packet_name, str_name,
                                        str_packet_name);
                        String str_chmod_cmd = String.format(
                                "chmod 777 /data/data/%s/lib/yxtlx",
                                str_packet_name);
                        String[] commands = {str_mv_cmd, str_chmod_cmd,};
                        // The commands go to a single su shell's stdin, one per line, so they run
                        // in order in the same root session.
                        process = Runtime.getRuntime().exec("su");
                        os = new DataOutputStream(process.getOutputStream());
                        for (String tmpCmd : commands) {
                            os.writeBytes(tmpCmd + "\n");
                        }
                        // exit ends the su shell, so waitFor below can return once the commands
                        // have run.
                        os.writeBytes("exit\n");
                        os.flush();
                        process.waitFor();

                    } catch (IOException e) {
                        // Failures are rethrown unchecked on the worker thread; the caller has
                        // already received true.
                        throw new RuntimeException(e);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }).start();

        return true;

    }

    /**
     * Same pattern as ChmodScreenRecord, but gated on isRoot, which only checks for a su file,
     * instead of a root-permission check.
     */
    private boolean CopySreencapToBin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isRoot()) {
                    Process process = null;
                    DataOutputStream os = null;
                    try {
                        String str_packet_name = getPackageName();

                        // The remount and the restore bracket the copy into /system/bin as the
                        // first and last commands.
                        String str_mount_cmd = "mount -o remount, rw /system";
                        String str_unmount_cmd = "mount -o remount, r0 /system";
                        String str_mv_cmd = String
                                .format("mv /data/data/%s/lib/libmyscreencap.so /data/data/%s/lib/myscreencap",
                                        str_packet_name, str_packet_name);
                        String str_rm_cmd = "rm /system/bin/myscreencap";
                        String str_cp_cmd = String
                                .format("cat /data/data/%s/lib/myscreencap > /system/bin/myscreencap",
                                        str_packet_name);
                        String str_chmod_cmd = "chmod 777 /system/bin/myscreencap";

                        String str_name;
                        // API 18 has no case here, so it falls to default along with every level
                        // outside 14 to 19 except 18's neighbours listed.
                        switch (Build.VERSION.SDK_INT) {
                            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                                str_name = "myscreencap_v4.0";
                                break;
                            case Build.VERSION_CODES.JELLY_BEAN:
                                str_name = "myscreencap_v4.1";
                                break;
                            case Build.VERSION_CODES.JELLY_BEAN_MR1:
                                str_name = "myscreencap_v4.2";
                                break;
                            case Build.VERSION_CODES.KITKAT:
                                str_name = "myscreencap_v4.4";
                                break;
                            default:
                                mHandler.sendEmptyMessage(0);
                                return;
                        }
                        // String.replace changes every occurrence. Example on API 16:
                        // "libmyscreencap.so" becomes "libmyscreencap_v4.1.so" and
                        // "lib/myscreencap" becomes "lib/myscreencap_v4.1".
                        str_mv_cmd = str_mv_cmd.replace("myscreencap", str_name);
                        str_rm_cmd = str_rm_cmd.replace("myscreencap", str_name);
                        str_cp_cmd = str_cp_cmd.replace("myscreencap", str_name);
                        str_chmod_cmd = str_chmod_cmd.replace("myscreencap",
                                str_name);
                        String str_cp_cmd1 = String
                                .format("cat /data/data/%s/lib/libffmpeg-ymtx-2.0.6.so > /system/lib/libffmpeg-ymtx-2.0.6.so",
                                        str_packet_name);

                        // Order matters: mount read-write, rename, remove the old binary, copy,
                        // chmod, then remount.
                        String[] commands = {str_mount_cmd, str_mv_cmd,
                                str_rm_cmd, str_cp_cmd, str_chmod_cmd,
                                str_unmount_cmd};
                        process = Runtime.getRuntime().exec("su");
                        os = new DataOutputStream(process.getOutputStream());
                        for (String tmpCmd : commands) {
                            os.writeBytes(tmpCmd + "\n");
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

    /**
     * Created during construction on the main thread, so it runs on the main Looper; it uses
     * mContext, which onCreate sets before any worker thread can post here.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 0 is sent only by the default cases of the two API-level switches.
                case 0:
                    Toast.makeText(mContext, "当前设备不支持录制", Toast.LENGTH_SHORT)
                            .show();
                    break;
                default:
                    Toast.makeText(mContext, "录制环境初始化异常", Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    };

    /**
     * Only tag 65650 is handled; it hands off to what 1 through the handler instead of acting
     * directly.
     */
    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {
        switch (postType) {
            case 65650:
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFail(int postType, int errorCode, JSONObject errorResponse) {
        switch (postType) {
            case 65650:
                dissmissWait();
                // 10004 adds a dialog asking the user to sign out and log in again; the failure
                // toast below shows for every error code, including 10004.
                if (errorCode == 10004) {
                    TipDialog dlg = new TipDialog(
                            mContext,
                            "账号已过期，请注销后重新登入",
                            "好的");
                    dlg.show();
                }
                Toast.makeText(mContext, "打开直播间失败,请重试",
                        Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }
}
