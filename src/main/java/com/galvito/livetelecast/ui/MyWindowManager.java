/*
 * Keeps at most one instance of each floating overlay view (small, big, record, chat message,
 * camera, tips and countdown) in static fields, and adds or removes each one through a single
 * cached WindowManager. Each create method does nothing while its view field is non-null. Most
 * create methods build that window's LayoutParams only the first time, so the params object and
 * its position survive later remove-and-create cycles. Each remove method detaches the view and
 * clears its field, so the next create call builds a fresh view. The chat and camera views can
 * also be hidden or shown in place with GONE and VISIBLE, and the small view is told of each
 * change. mShowMsgWindow remembers whether the user wants the chat window open, so it can be
 * restored after the keyboard hides.
 */
package com.galvito.livetelecast.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.galvito.livetelecast.ui.view.FloatCountDownTime;
import com.galvito.livetelecast.ui.view.FloatWindowBigView;
import com.galvito.livetelecast.ui.view.FloatWindowCamerView;
import com.galvito.livetelecast.ui.view.FloatWindowMsgViewNew;
import com.galvito.livetelecast.ui.view.FloatWindowRecordView;
import com.galvito.livetelecast.ui.view.FloatWindowSmallView;
import com.galvito.livetelecast.ui.view.FloatWindowTips;

/**
 * 用于控制在Window显示悬浮窗以及移除悬浮窗
 */
public class MyWindowManager {
    /**
     * 悬浮窗View实例。定义为静态
     */

    /** 小悬浮窗View的实例 */
    private static FloatWindowSmallView smallWindow;
    /** 大悬浮窗View的实例 */
    private static FloatWindowBigView bigWindow;

    /**
     * The record view has no params of its own; createRecordWindow lays it out with
     * smallWindowParams.
     */
    private static FloatWindowRecordView recordWindow;

    private static FloatWindowMsgViewNew msgWindow;

    private static FloatWindowCamerView camerWindow;

    private static FloatWindowTips tipsWindow;

    private static FloatCountDownTime floatCountDownTime;

    /**
     * Each params field outlives its view: the remove methods clear only the view field, so a
     * re-created view is added with the same object and its last position.
     */
    private static WindowManager.LayoutParams countDownTimeWindowParams;
    /**
     * 悬浮窗View的参数
     */
    private static WindowManager.LayoutParams smallWindowParams;
    private static WindowManager.LayoutParams bigWindowParams;

    private static WindowManager.LayoutParams msgWindowParams;

    private static WindowManager.LayoutParams camerWindowParams;

    private static WindowManager.LayoutParams tipsWindowParams;

    private static WindowManager.LayoutParams recordWindowParams;

    /**
     * 用于控制在屏幕上添加或移除悬浮窗
     */
    private static WindowManager mWindowManager;

    /**
     * True while the user wants the chat window open. createMsgWindowNew and the opening branch of
     * toggleMsgWindow set it, the closing branch clears it, and showMsgWindowOnHideKeyboard checks
     * it.
     */
    private static boolean mShowMsgWindow = false;


    /**
     * 创建一个小悬浮窗。初始位置为屏幕的靠右中间位置。
     *
     * @param context
     *            必须为应用程序的Context.
     */
    public static void createSmallWindow(Context context) {
        // The screen size is read on every call, but it is only used the first time the params are
        // built.
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (smallWindow == null) {
            smallWindow = new FloatWindowSmallView(context);
            // The params survive removeSmallWindow, so a re-created small view reuses the same
            // object and does not go back to the default spot.
            if (smallWindowParams == null) {
                smallWindowParams = new LayoutParams();
                // From KitKat on, the window uses TYPE_TOAST and may lay out over the whole screen
                // with FLAG_LAYOUT_IN_SCREEN. On both branches, FLAG_NOT_FOCUSABLE keeps key input
                // away from the overlay, and FLAG_NOT_TOUCH_MODAL lets touches outside it reach
                // the windows behind.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    smallWindowParams.type = LayoutParams.TYPE_TOAST;
                    smallWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                            | LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                } else {
                    // Before KitKat the window is of type TYPE_PHONE and gets only the two flags
                    // that keep focus and outside touches away.
                    smallWindowParams.type = LayoutParams.TYPE_PHONE;
                    smallWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                }
                smallWindowParams.format = PixelFormat.RGBA_8888;
                // LEFT|TOP gravity makes x and y absolute offsets from the top-left corner of the
                // screen.
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                smallWindowParams.width = FloatWindowSmallView.viewWidth;
                smallWindowParams.height = FloatWindowSmallView.viewHeight;
                // Example: on a 1080x1920 screen with a view 120 pixels wide, x = 1080 - 120 = 960
                // puts the right edge flush with the screen, and y = 1920 / 2 = 960 puts the top
                // edge at mid-height.
                smallWindowParams.x = screenWidth - smallWindowParams.width;
                smallWindowParams.y = screenHeight / 2;
            }
            // The view receives the same params object that is passed to addView, so this class
            // and the view hold one shared instance.
            smallWindow.setParams(smallWindowParams);
            windowManager.addView(smallWindow, smallWindowParams);
        }

    }

    /**
     * GONE keeps the chat and camera views attached to the window manager while hiding them.
     * mShowMsgWindow is left unchanged, so the keyboard-hide check still sees the user's last
     * choice.
     */
    public static void hideFloatWindow() {
        if (msgWindow != null) {
            msgWindow.setVisibility(View.GONE);
        }
        if (smallWindow != null) {
            smallWindow.onHideMsgLayout();
        }
        if (camerWindow != null) {
            camerWindow.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the chat and camera views visible without checking mShowMsgWindow, and tells the small
     * view that the chat layout is shown.
     */
    public static void showFloatWindow() {
        if (msgWindow != null) {
            msgWindow.setVisibility(View.VISIBLE);
        }
        if (smallWindow != null) {
            smallWindow.onShowMsgLayout();
        }
        if (camerWindow != null) {
            camerWindow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only when the chat view is currently VISIBLE. It leaves mShowMsgWindow set, so
     * showMsgWindowOnHideKeyboard can bring the view back afterwards.
     */
    public static void hideMsgWindowOnShowKeyboard(Context context) {
        if (msgWindow != null && msgWindow.getVisibility() == View.VISIBLE) {
            msgWindow.setVisibility(View.GONE);
            if (smallWindow != null) {
                smallWindow.onHideMsgLayout();
            }
        }
    }

    public static void showMsgWindowOnHideKeyboard(Context context) {
        // Three things must all hold here: the view exists, it is GONE, and mShowMsgWindow is
        // true. A chat window the user closed through toggleMsgWindow therefore stays closed when
        // the keyboard hides.
        if (msgWindow != null && msgWindow.getVisibility() == View.GONE && mShowMsgWindow) {
            msgWindow.setVisibility(View.VISIBLE);
            msgWindow.requestEtFocus();
            if (smallWindow != null) {
                smallWindow.onShowMsgLayout();
            }
        }
    }

    public static void createCountDownTimeWindow(final Context context) {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // Only the first call after creation or removal builds and adds the countdown view;
        // further calls change nothing.
        if (floatCountDownTime == null) {
            floatCountDownTime = new FloatCountDownTime(context);
            if (countDownTimeWindowParams == null) {
                countDownTimeWindowParams = new LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    countDownTimeWindowParams.type = LayoutParams.TYPE_TOAST;
                    countDownTimeWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                            | LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                } else {
                    countDownTimeWindowParams.type = LayoutParams.TYPE_PHONE;
                    countDownTimeWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                }
                countDownTimeWindowParams.format = PixelFormat.RGBA_8888;
                countDownTimeWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                countDownTimeWindowParams.width = FloatCountDownTime.viewWidth;
                countDownTimeWindowParams.height = FloatCountDownTime.viewHeight;
                // Example: on a 1080x1920 screen with a view 200 pixels wide, x = (1080 - 200) / 2
                // = 440 centres it horizontally, and y = 1920 - 160 = 1760 puts its top edge 160
                // pixels above the bottom.
                countDownTimeWindowParams.x = (screenWidth - countDownTimeWindowParams.width) / 2;
                countDownTimeWindowParams.y = screenHeight - 160;
            }
            // Unlike the small, big, chat and camera views, the countdown view is not handed its
            // params object.
            windowManager.addView(floatCountDownTime, countDownTimeWindowParams);
        }
    }

    public static void createCamerWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (camerWindow == null) {
            camerWindow = new FloatWindowCamerView(context);
            if (camerWindowParams == null) {
                camerWindowParams = new LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    camerWindowParams.type = LayoutParams.TYPE_TOAST;
                    camerWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                            | LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                } else {
                    camerWindowParams.type = LayoutParams.TYPE_PHONE;
                    camerWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                }
                camerWindowParams.format = PixelFormat.RGBA_8888;
                camerWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                camerWindowParams.width = FloatWindowCamerView.viewWidth;
                camerWindowParams.height = FloatWindowCamerView.viewHeight;
                // With LEFT|TOP gravity, the camera view starts pinned to the top-left corner.
                camerWindowParams.x = 0;
                camerWindowParams.y = 0;
            }
            camerWindow.setParams(camerWindowParams);
            windowManager.addView(camerWindow, camerWindowParams);

            // The toast appears only when a new camera view is actually added, not on repeated
            // calls while one exists.
            Toast.makeText(context, "前置摄像头已打开", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * hintStr reaches the view only when it is first created. While a tips view exists this call
     * changes nothing, and the text must be changed through setTipsWindowHint.
     */
    public static void createTipsWindowNew(Context context, String hintStr) {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (tipsWindow == null) {
            tipsWindow = new FloatWindowTips(context, hintStr);
            if (tipsWindowParams == null) {
                tipsWindowParams = new LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    tipsWindowParams.type = LayoutParams.TYPE_TOAST;
                    tipsWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                            | LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                } else {
                    tipsWindowParams.type = LayoutParams.TYPE_PHONE;
                    tipsWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                }
                tipsWindowParams.format = PixelFormat.RGBA_8888;
                // CENTER gravity makes x and y offsets from the centre of the screen, so 0,0
                // centres the tips view.
                tipsWindowParams.gravity = Gravity.CENTER;
                tipsWindowParams.width = FloatWindowTips.viewWidth;
                tipsWindowParams.height = FloatWindowTips.viewHeight;
                tipsWindowParams.x = 0;
                tipsWindowParams.y = 0;
            }
            windowManager.addView(tipsWindow, tipsWindowParams);
        }

    }

    public static void setTipsWindowHint(String str) {
        if (tipsWindow != null) {
            tipsWindow.setHint(str);
        }
    }

    /**
     * Returns GONE when no tips view exists, so callers treat an absent view the same as a hidden
     * one.
     */
    public static int getTipsWindowVisibility() {
        return tipsWindow != null ? tipsWindow.getVisibility() : View.GONE;
    }

    public static void removeTipsWindow(Context context) {
        if (tipsWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(tipsWindow);
            // Clearing the field lets the next createTipsWindowNew build a new view carrying its
            // new hint.
            tipsWindow = null;
        }
    }

    public static void createMsgWindowNew(Context context) {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (msgWindow == null) {
            msgWindow = new FloatWindowMsgViewNew(context);
            if (msgWindowParams == null) {
                msgWindowParams = new LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    msgWindowParams.type = LayoutParams.TYPE_TOAST;
                    msgWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                            | LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                } else {
                    msgWindowParams.type = LayoutParams.TYPE_PHONE;
                    msgWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                }
                msgWindowParams.format = PixelFormat.RGBA_8888;
                msgWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                msgWindowParams.width = FloatWindowMsgViewNew.viewWidth;
                msgWindowParams.height = FloatWindowMsgViewNew.viewHeight;
                msgWindowParams.x = 0;
                msgWindowParams.y = 0;
            }
            msgWindow.setParams(msgWindowParams);
            windowManager.addView(msgWindow, msgWindowParams);
            // A newly created chat window counts as opened by the user, which lets
            // showMsgWindowOnHideKeyboard restore it.
            mShowMsgWindow = true;
        }

    }

    /**
     * Returns GONE when no chat view exists, so callers treat an absent view the same as a hidden
     * one.
     */
    public static int getMsgWindowVisibility() {
        return msgWindow != null ? msgWindow.getVisibility() : View.GONE;
    }

    /**
     * Flips the chat view between GONE and VISIBLE. Each branch updates the small view, shows a
     * toast and records the choice in mShowMsgWindow. A view that is INVISIBLE matches neither
     * branch and is left as it is.
     */
    public static void toggleMsgWindow(Context context) {
        if (msgWindow != null) {
            if (msgWindow.getVisibility() == View.GONE) {
                msgWindow.setVisibility(View.VISIBLE);
                msgWindow.requestEtFocus();
                if (smallWindow != null) {
                    smallWindow.onShowMsgLayout();
                }
                Toast.makeText(context, "聊天窗口已打开", Toast.LENGTH_SHORT).show();
                mShowMsgWindow = true;
            } else if (msgWindow.getVisibility() == View.VISIBLE) {
                msgWindow.setVisibility(View.GONE);
                if (smallWindow != null) {
                    smallWindow.onHideMsgLayout();
                }
                Toast.makeText(context, "聊天窗口已关闭", Toast.LENGTH_SHORT).show();
                mShowMsgWindow = false;
            }

        }

    }

    /**
     * Uses smallWindowParams rather than params of its own, so createSmallWindow must have built
     * them first. The record view then takes the small window's size and position, and both views
     * hold the same params object.
     */
    public static void createRecordWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (recordWindow == null) {
            recordWindow = new FloatWindowRecordView(context);
            recordWindow.setParams(smallWindowParams);
            windowManager.addView(recordWindow, smallWindowParams);
        }
    }

    /**
     * 将小悬浮窗从屏幕上移除。
     *
     * @param context
     *            必须为应用程序的Context.
     */
    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            // onDestroy runs before the view is detached from the window manager.
            smallWindow.onDestroy();
            windowManager.removeView(smallWindow);
            smallWindow = null;
        }
    }

    public static void removeCountDownTime(Context context) {
        if (floatCountDownTime != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(floatCountDownTime);
            floatCountDownTime = null;
        }
    }

    public static void removeRecordWindow(Context context) {
        if (recordWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(recordWindow);
            recordWindow = null;
        }
    }

    public static void removeCamerWindow(Context context) {
        if (camerWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(camerWindow);
            // The toast is shown only when a camera view was actually removed.
            Toast.makeText(context, "前置摄像头已关闭", Toast.LENGTH_SHORT).show();
            camerWindow = null;
        }
    }

    public static void removeMsgWindow(Context context) {
        if (msgWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(msgWindow);
            // release is called after the view has been detached from the window manager.
            msgWindow.release();
            msgWindow = null;
        }
    }

    /**
     * 创建一个大悬浮窗。初始位置为屏幕右侧、纵向中间。
     *
     * @param context
     *            必须为应用程序的Context.
     */
    public static void createBigWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (bigWindow == null) {
            bigWindow = new FloatWindowBigView(context);
            if (bigWindowParams == null) {
                bigWindowParams = new LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bigWindowParams.type = LayoutParams.TYPE_TOAST;
                    bigWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                            | LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                } else {
                    bigWindowParams.type = LayoutParams.TYPE_PHONE;
                    bigWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                }
                bigWindowParams.format = PixelFormat.RGBA_8888;
                bigWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                bigWindowParams.width = FloatWindowBigView.viewWidth;
                bigWindowParams.height = FloatWindowBigView.viewHeight;
                // x = screenWidth puts the window's left edge at the screen's right edge. y =
                // screenHeight / 2 is mid-height, for example 960 on a 1920-pixel screen.
                bigWindowParams.x = screenWidth;
                bigWindowParams.y = screenHeight / 2;
            }
            bigWindow.setBigParams(bigWindowParams);
            windowManager.addView(bigWindow, bigWindowParams);
        }
    }

    /**
     * 将大悬浮窗从屏幕上移除。
     *
     * @param context
     *            必须为应用程序的Context.
     */
    public static void removeBigWindow(Context context) {
        // The big view is only detached and its field cleared; bigWindowParams are kept for the
        // next createBigWindow.
        if (bigWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(bigWindow);
            bigWindow = null;
        }
    }

    /**
     * 是否有悬浮窗(包括小悬浮窗和大悬浮窗)显示在屏幕上。
     *
     * @return 有悬浮窗显示在桌面上返回true，没有的话返回false。
     */
    public static boolean isWindowShowing() {
        // Only the small and big views count here; the chat, camera, tips, record and countdown
        // views are ignored.
        return smallWindow != null || bigWindow != null;
    }

    /**
     * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
     *
     * @param context
     *            必须为应用程序的Context.
     * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
     */
    public static WindowManager getWindowManager(Context context) {
        // The context of the first caller decides which WindowManager is cached, and the contexts
        // passed in later calls are ignored.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

}
