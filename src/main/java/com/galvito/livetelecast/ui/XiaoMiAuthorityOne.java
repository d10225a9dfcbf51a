/*
 * Lets a rooted MIUI phone open up the framebuffer device for screen capture, then sends the user
 * on according to the MIUI edition and the recording flag. onCreate reads the MIUI version name
 * from the system build.prop into miuiVersion before the views are wired. Each button checks for
 * an su binary, runs the shared chmod commands on a worker thread and posts a message code to the
 * handler. The handler runs on the main thread and picks the next screen or dialog.
 * isStableOrDevelop runs only when code 1 arrives, and it writes isState, which the handler reads
 * right after.
 */
package com.galvito.livetelecast.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.ui.view.HintDialog;
import com.galvito.livetelecast.utils.ShellUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MIUI一代授权相关
 */

public class XiaoMiAuthorityOne extends BaseActivity implements View.OnClickListener {
    private TextView tv_next_one;
    private Button btn_authority;
    /**
     * Written by isStableOrDevelop: true for a development build, false for a stable one. It
     * starts false and stays unchanged for versions other than V5 and V6, so such devices take the
     * stable path.
     */
    private boolean isState;

    /**
     * These chmod commands are run through ShellUtils on a worker thread by both buttons. Only the
     * message code sent afterwards differs, and that code picks the follow-up step in the handler.
     * The screen capture only reads the framebuffer, so the folders stay searchable and fb0 gets
     * read access for other users; nothing becomes writable for them.
     */
    private final String[] cmds = {"chmod 755 /dev", "chmod 755 /dev/graphics", "chmod 664 /dev/graphics/fb0"};

    Properties properties;

    /**
     * MIUI版本（V7，V6等）
     */
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private final String XIAOMI = "Xiaomi";
    private final String ONEPLUS = "oneplus";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiaomi_one_authority);
        // Stays empty if build.prop can't be opened or read, and the lookup below then yields
        // null.
        properties = new Properties();

        try {
            FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
            properties.load(in);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The null default makes miuiVersion null when the key is missing, not the empty
            // string it starts as, so isStableOrDevelop checks for both.
            miuiVersion = properties.getProperty(KEY_MIUI_VERSION_NAME, null);
            Log.i("xxfff", "xiaoName===" + miuiVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // initView must run first, because init sets listeners on the views that initView looks
        // up.
        initView();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initView() {
        super.initView();
        tv_next_one = (TextView) findViewById(R.id.tv_next_one);
        btn_authority = (Button) findViewById(R.id.btn_authority);
    }

    @Override
    protected void init() {
        super.init();
        tv_next_one.setOnClickListener(this);
        btn_authority.setOnClickListener(this);

    }

    //判断是否是（稳定版，开发版）版本
    String miuiVersion = "";

    /**
     * Guesses the MIUI edition from Build.VERSION.INCREMENTAL with its dots removed. Digits only
     * means stable (isState false), and any other character means development (isState true). For
     * example "6.1.28" becomes "6128", which is all digits, so isState is false. Nothing changes
     * when the version name is null, empty or not V5/V6, or when the stripped string is empty.
     */
    private void isStableOrDevelop() {
        String incremental = Build.VERSION.INCREMENTAL;
        String brand = Build.BRAND;
        if (!"".equals(miuiVersion) && miuiVersion != null) {
            if (miuiVersion.equals("V6") || miuiVersion.equals("V5")) {
                String withoutDots = incremental.replace(".", "");
                if (!"".equals(withoutDots)) {
                    if (!isNumeric(withoutDots)) {
                        isState = true;
                        //开发版
                    } else {
                        //稳定版
                        isState = false;
                    }
                }
            }
        }
    }

    /**
     * 判断是否为整数
     *
     * @param str 传入的字符串
     * @return 是整数返回true, 否则返回false
     */
    public boolean isNumeric(String str) {
        // matches() needs the whole string to be digits, and "[0-9]*" also accepts the empty
        // string, so the caller rules that out first.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (isNum.matches()) {
            return true;
        } else {
            return false;
        }
    }

    //检测是否ROOT
    public boolean isRoot() {
        boolean bool = false;
        try {
            // Root is assumed when an su binary exists in /system/bin or /system/xbin. An
            // exception while checking leaves the result false.
            if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists())){
                bool = false;
            } else {
                bool = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bool;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.tv_next_one:
                // Without root no message is sent, and a hint dialog with code 2 is shown instead.
                if (!isRoot()) {
                    HintDialog hintDialog = new HintDialog(this, "您还未获取ROOT权限，可下载", "我知道了", this, 2);
                    hintDialog.show();
                } else {
                    // The shell call blocks, so it runs off the main thread and hands its result
                    // back through the handler.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            ShellUtils.execCommand(cmds, true, true);
                            Message msg = new Message();
                            msg.what = 2;
                            handler.sendMessage(msg);

                        }
                    }).start();
                }

                break;



            case R.id.btn_authority:
                if (!isRoot()) {
                    HintDialog hintDialog = new HintDialog(this, "您还未获取ROOT权限，可下载", "我知道了", this, 2);
                    hintDialog.show();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ShellUtils.execCommand(cmds, true, true);
                            Message msg = new Message();
                            msg.what = 1;
                            handler.sendMessage(msg);

                        }
                    }).start();
                }
                break;


            default:
                break;
        }
    }

    /**
     * The no-argument constructor binds it to the looper of the thread that builds the activity,
     * the main thread, so handleMessage can start activities and show dialogs.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = new Intent();
            switch (msg.what) {
                case 1:
                    isStableOrDevelop();
                    if (!isState) {
                        //稳定版
                        //自动打开弹出MIUI界面授权

                        intent.setAction("miui.intent.action.ROOT_MANAGER");
                        // Opens MIUI's root-manager screen by action alone, so the target is
                        // whatever activity the system resolves.
                        intent.addCategory("android.intent.category.DEFAULT");
                        startActivity(intent);
                    } else {
                        if (LiveTelecastApplication.isReocrding) {
                            Toast.makeText(getBaseContext(), "您已给凸凸授权，不需要再授权了！", Toast.LENGTH_SHORT).show();
                        } else {
                            //开发版
                            HintDialog hintDialog = new HintDialog(XiaoMiAuthorityOne.this, "您的手机是MIUI系统稳定版，可手动打开授权管理给凸凸授权才能进行录制奥!", "我知道了", XiaoMiAuthorityOne.this, 3);
                            hintDialog.show();
                        }

                    }

                    break;

                case 2:
                    //进入一代授权
                    if (LiveTelecastApplication.isReocrding) {
                        // With the recording flag set, the user moves on to XiaoMiSettingActivity,
                        // and this screen finishes so that Back doesn't return to it.
                        intent.setClass(XiaoMiAuthorityOne.this, XiaoMiSettingActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        HintDialog hintDialog = new HintDialog(XiaoMiAuthorityOne.this, "您的手机是MIUI系统稳定版，可手动打开授权管理给凸凸授权才能进行录制奥!", "我知道了", XiaoMiAuthorityOne.this, 3);
                        hintDialog.show();
                    }

                    break;

                default:
                    break;
            }
        }
    };
}
