/*
 * Floating chat panel, shown in its own WindowManager window, that joins a chat room through the
 * Rong IM client, lists incoming room messages, shows the latest one in a one-line animated
 * ticker, and sends text the user types. The constructor wires everything up: it inflates the
 * layout, registers a broadcast receiver, subscribes to RongCloudService message callbacks, starts
 * a thread that retries the room join every two seconds, and starts a timer that resets the ticker
 * after three minutes without messages. Incoming messages are parsed on the delivering thread and
 * passed to registered packet listeners, then posted to the main Handler, which edits the shared
 * static message list and the ticker. The online count comes from websocket JSON or from message
 * extras; it is kept in the static onlineNum and pushed to one static listener. setParams must be
 * called before the first drag, and detaching from the window undoes the registrations and clears
 * the shared list.
 */
package com.galvito.livetelecast.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.codebutler.android_websockets.WebSocketClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.adapter.ChatMessageAdapter;
import com.galvito.livetelecast.app.GiftInfosManager;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.app.UserIdentifyMgr;
import com.galvito.livetelecast.model.AdminUser;
import com.galvito.livetelecast.model.ChatMessage;
import com.galvito.livetelecast.model.HtmlImageGetter1;
import com.galvito.livetelecast.model.MutedUser;
import com.galvito.livetelecast.rongcloudchat.MultiUserChatMgr;
import com.galvito.livetelecast.rongcloudchat.RongCloudChatMgr;
import com.galvito.livetelecast.rongcloudchat.RongCloudChatTool;
import com.galvito.livetelecast.service.RongCloudService;
import com.galvito.livetelecast.utils.Constants;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.JsonCreater;
import com.galvito.livetelecast.utils.LogUtils;
import com.galvito.livetelecast.utils.SmileUtils;
import com.galvito.livetelecast.utils.StatUtil;
import com.galvito.livetelecast.utils.Utils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloatWindowMsgViewNew extends LinearLayout implements WebSocketClient.Listener,
        HttpUtils.HttpBackListener, View.OnClickListener, ViewSwitcher.ViewFactory,
        RongCloudService.OnReceiveMsgListener {

    /**
     * Cap on the shared message list, checked before each add: when the list holds more than 100
     * entries it is cleared first. With 100 entries a new message makes 101; the next one finds
     * 101 > 100, clears, and leaves just 1.
     */
    public static final int MAX_MSG_NUM = 100;

    static final String TAG = "FloatWindowCamerView";

    /**
     * Set by the constructor, so it refers to the most recently constructed panel; getInstance
     * returns it.
     */
    public static FloatWindowMsgViewNew mInstance;
    
    /**
     * Broadcast actions handled by MyReceiver. The receiver is registered with
     * Constants.PERMISSION_BROADCAST, so a sender must hold that permission for its broadcast to
     * arrive.
     */
    public static final String ACTION_INIT_WEBSOCKET = "action_init_websocket";
    public static final String ACTION_DISCONN_WEBSOCKET = "action_disconn_websocket";
    public static final String ACTION_OPEN_TELECAST_ROOM = "action_open_telecast_room";
    public static final String ACTION_EDITTEXT_CHANGED = "action_edittext_changed";
    public static final String ACTION_SEND_MSG = "action_send_msg";
    
    /**
     * ACTION_SEND_MSG carries its text under this key and is read with getSerializableExtra.
     * KEY_EDITTEXT_DATA, for ACTION_EDITTEXT_CHANGED, is read with getStringExtra.
     */
    public static final String KEY_MSG_DATA = "key_msg_data";
    public static final String KEY_EDITTEXT_DATA = "key_edittext_data";

    /**
     * Cached status-bar height in pixels, shared by all instances; 0 means not looked up yet, or
     * the reflective lookup failed.
     */
    private static int statusBarHeight;

    /**
     * Raw width and height taken from layout_content's XML layout params at construction: either a
     * pixel size or a negative MATCH_PARENT/WRAP_CONTENT constant.
     */
    public static int viewWidth;
    public static int viewHeight;

    private WindowManager windowManager;

    private View mContentView;

    private WindowManager.LayoutParams mParams;

    /**
     * Finger offset inside this view at ACTION_DOWN; it is subtracted during moves so the window
     * does not jump under the finger.
     */
    private float xInView;
    private float yInView;
    private float xDownInScreen;
    private float yDownInScreen;
    /**
     * Current raw finger position with the status-bar height subtracted from y, refreshed on every
     * ACTION_MOVE.
     */
    private float xInScreen;
    private float yInScreen;
    private boolean mWebSocketReconnFlag = true;
    private Thread mWebSocketReconnectTh;
    /**
     * Websocket client that reconnWebSocketRun reconnects; disconnWebSocket nulls it, which turns
     * any queued reconnect into a no-op.
     */
    private WebSocketClient mClient;

    /**
     * 消息列表
     */
    private ListView mListView;
    /**
     * 消息编辑框
     */
    public EditText mMsgEt;
    /**
     * 发送按钮
     */
    private Button mSendBtn;

    /**
     * Gift icon beside the ticker; it is made visible and loaded for gift messages and hidden for
     * other messages and when the ticker resets.
     */
    private ImageView mNewMsgGiftIv;
    /**
     * Ticker whose two child TextViews come from makeView; each setText slides the old text out at
     * the top and the new text in from the bottom.
     */
    private TextSwitcher mNewMsgTv;
    /**
     * 在线人数
     */
    private TextView mOnlineNumTv;
    /**
     * 隐藏显示发送消息栏
     */
    private Button mToggleMsgBtn;

    /**
     * Mirrors whether the send bar is visible; set only by showMsgLayout and hideMsgLayout.
     */
    private boolean mMsgShown;

    /**
     * HTTP helper whose results come back through onSuccess and onFail, keyed by the request code
     * passed to excuteHttpPost.
     */
    private HttpUtils mHttpUtils;

    /**
     * Time of the last received text message, or of the last ticker reset. It starts at 0, so the
     * timer's first tick, at delay 0, finds more than three minutes elapsed and sets the idle
     * ticker text at once.
     */
    private long mLastReceiveMsgTime;

    private Timer mTimer;

    private static int[] mColors = {Color.RED, Color.parseColor("#F0B012"),
            Color.BLUE};

    /**
     * Posted 4 s after each websocket disconnect or error while reconnects are allowed.
     * onDetachedFromWindow removes it, so a queued reconnect does not run after teardown.
     */
    private Runnable reconnWebSocketRun = new Runnable() {

        @Override
        public void run() {
            if (mClient != null) {
                mClient.connect();
            }
        }
    };

    /**
     * Reconnect switch read by onDisconnect and onError; disconnWebSocket clears it before
     * disconnecting.
     */
    private boolean mWebSocketReconn = true;
    /**
     * Created in the constructor, so it is bound to the thread that built the view. Timer ticks,
     * websocket callbacks and Rong message callbacks post their UI work here.
     */
    private Handler mHandler;
    private ChatMessageAdapter mAdapter;
    /**
     * Message list shared by every instance and backing the adapter. All changes shown here happen
     * on the main thread, inside Handler runnables or in onDetachedFromWindow.
     */
    public static List<ChatMessage> mAllMsgList = new ArrayList<ChatMessage>();
    private MyReceiver mReceiver;
    /**
     * Time the main edit box last opened the input popup, used to ignore clicks within 800 ms of
     * it.
     */
    private long mLastClickMsgEtTime;
    /**
     * Volatile because the Rong join callback writes it while the join thread's loop reads it.
     */
    private volatile boolean roomEntered = false;
    private Thread mEnterRoomTh;
    /**
     * Last known online count, shared by all instances. It starts at 1 and is overwritten by
     * websocket messages and by message extras.
     */
    public static int onlineNum = 1;
    /**
     * Image options for gift icons: cache loaded images in memory and on disc.
     */
    private DisplayImageOptions mOptions;
    /**
     * Host read from the config response; getOnlineNumUrl keeps polling while it is null.
     */
    private String mOnlineNumUrl;
    /**
     * Holds a single listener; registering replaces any earlier one.
     */
    private static OnOnlineNumChangeListener mOnlienNumChangeListenr;
    private View mSendMsgLayout;

    public static interface OnOnlineNumChangeListener {
        public void onOnlineNumChanged(int onlineNum);
    }

    public static void registerOnlineNumChangedListener(
            OnOnlineNumChangeListener listener) {
        mOnlienNumChangeListenr = listener;
    }

    public static void unregisterOnlineNumChangedListener(
            OnOnlineNumChangeListener listener) {
        mOnlienNumChangeListenr = null;
    }

    /**
     * Receives every ChatMessage whose mtype is not "data", on the thread that delivered it,
     * before the message reaches the list. Rare-gift system copies are also delivered, from the
     * main thread.
     */
    public static interface OnProcessPacketListener {

        public void processPacket(ChatMessage msg);
    };

    /**
     * Synchronized wrapper, so register and unregister may be called from other threads than the
     * delivery thread that iterates it.
     */
    private static List<OnProcessPacketListener> mListeners = Collections
            .synchronizedList(new ArrayList<OnProcessPacketListener>());

    /**
     * Null is ignored, and contains (equals) keeps a listener from being added twice.
     */
    public static void registerOnProcessPacketListener(
            OnProcessPacketListener listener) {
        if (null != listener) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * Null is ignored; removing a listener that was never added leaves the list unchanged.
     */
    public static void unregisterOnProcessPacketListener(
            OnProcessPacketListener listener) {
        if (null != listener) {
            mListeners.remove(listener);
        }
    }

    /**
     * Order matters: mHandler must exist before startResetMsgPannelTimer posts to it, and initView
     * needs the inflated children. The join thread starts last, after the message callback is
     * registered, so messages that arrive once the join succeeds find a listener.
     */
    public FloatWindowMsgViewNew(Context context) {
        super(context);
        mInstance = this;
        mHandler = new Handler();
        mHttpUtils = new HttpUtils(this);
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // With this view as root, the layout's children attach to this LinearLayout and inflate
        // returns this same view.
        View view = LayoutInflater.from(context).inflate(
                R.layout.float_window_msg_new, this);
        mContentView = findViewById(R.id.layout_content);
        viewWidth = mContentView.getLayoutParams().width;
        viewHeight = mContentView.getLayoutParams().height;
        initView(view);
        registerReceiver();
        RongCloudService.registerOnReceiveMsgListener(this);
        enterMultiChatRoom();
        startResetMsgPannelTimer();
    }

    // 三分钟没有收到新消息时，重置新消息提示栏
    private void startResetMsgPannelTimer() {
        mTimer = new Timer();

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // 1000 * 60 * 3 = 180000 ms. If the last message came at time t, the reset fires
                // on the first tick after t + 180000.
                if (System.currentTimeMillis() - mLastReceiveMsgTime > 1000 * 60 * 3) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mNewMsgTv.setText("聊天");
                            mNewMsgGiftIv.setVisibility(View.GONE);
                            // Restamping here stops the reset from repeating every second; the
                            // next reset can come three minutes later at the earliest.
                            mLastReceiveMsgTime = System.currentTimeMillis();
                        }
                    });
                }
            }
        };

        // Delay 0 and period 1000 ms: the first check runs at once.
        mTimer.schedule(task, 0, 1000);
    }
    
    /**
     * Does nothing for a null view. The toggle button's tag records what its next click will do,
     * and the final performClick depends on that tag.
     */
    private void initView(View view) {
        if (view != null) {
            mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisc(true).build();
            mMsgEt = (EditText) view.findViewById(R.id.et_msg);
            mMsgEt.setOnClickListener(this);
            mSendBtn = (Button) view.findViewById(R.id.btn_send);
            mSendBtn.setOnClickListener(this);
            mListView = (ListView) view.findViewById(R.id.lv_msg);
            mOnlineNumTv = (TextView) view.findViewById(R.id.tv_onlien_num);
            mToggleMsgBtn = (Button) view.findViewById(R.id.btn_toggle_msg);
            // COLLAPSE means the next click hides the bar; the performClick at the end of this
            // method relies on it.
            mToggleMsgBtn.setTag(COLLAPSE);
            mToggleMsgBtn.setOnClickListener(this);
            mMsgShown = true;
            mSendMsgLayout = view.findViewById(R.id.layout_send_msg);
            mNewMsgTv = (TextSwitcher)view.findViewById(R.id.tv_new_msg);
            // The factory must be set before any setText; TextSwitcher calls makeView to build
            // both of its children.
            mNewMsgTv.setFactory(this);

            Animation in = AnimationUtils.loadAnimation(getContext(),
                    R.anim.slide_in_bottom);
            Animation out = AnimationUtils.loadAnimation(getContext(),
                    R.anim.slide_out_top);

            mNewMsgTv.setInAnimation(in);
            mNewMsgTv.setOutAnimation(out);

            
            mNewMsgGiftIv = (ImageView) view.findViewById(R.id.iv_new_msg_gift);

            
            // The adapter wraps the shared static list, so messages left by an earlier instance
            // still show until a detach clears them.
            mAdapter = new ChatMessageAdapter(getContext(),
                    mAllMsgList);
            mListView.setAdapter(mAdapter);

            mMsgEt.requestFocus();
            // 默认收起发送消息栏
            mToggleMsgBtn.performClick();
        }
    }

    /**
     * Unregistered in onDetachedFromWindow; with a null scheduler Handler, onReceive runs on the
     * main thread.
     */
    private void registerReceiver() {
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DISCONN_WEBSOCKET);
        filter.addAction(ACTION_INIT_WEBSOCKET);
        filter.addAction(ACTION_OPEN_TELECAST_ROOM);
        filter.addAction(ACTION_EDITTEXT_CHANGED);
        filter.addAction(ACTION_SEND_MSG);
        getContext().registerReceiver(mReceiver, filter, Constants.PERMISSION_BROADCAST, null);
    }

    /**
     * Background poller: every 7 s it posts the config request to the main thread until onSuccess
     * for code 65648 sets mOnlineNumUrl. optString returns "" rather than null for a missing
     * "host", so any success with a non-null body ends the loop. It is started from onSuccess for
     * request code 65650.
     */
    private void getOnlineNumUrl() {
        new Thread() {

            @Override
            public void run() {
                while (mOnlineNumUrl == null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mHttpUtils != null
                                    && FloatWindowMsgViewNew.this != null) {
                                // Request code 65648 is the code that onSuccess and onFail match
                                // to store or log this response.
                                mHttpUtils.excuteHttpPost(
                                        FloatWindowMsgViewNew.this.getContext(),
                                        "", 65648,
                                        "http://api.livecast.example",
                                        "/zhibo/room/push/configs/");
                            }
                        }
                    });

                    try {
                        // 7000 ms between attempts. An interrupt is only printed, and the loop
                        // keeps polling.
                        Thread.sleep(1000 * 7);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                super.run();
            }

        }.start();
    }

    /**
     * Teardown in the reverse order of setup. Clearing the static list empties the chat for the
     * next instance, and removing the reconnect runnable, receiver, timer and Rong listener stops
     * callbacks from reaching a detached view. Interrupting the join thread ends it at its next
     * sleep.
     */
    @Override
    protected void onDetachedFromWindow() {
        Log.e("chatdbg1", "FloatViewMsgWindow onDetachedFromWindow");
        mAllMsgList.clear();
        if (mHandler != null && reconnWebSocketRun != null) {
            mHandler.removeCallbacks(reconnWebSocketRun);
        }

        if (mReceiver != null) {
            getContext().unregisterReceiver(mReceiver);
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        RongCloudService.unregisterOnReceiveMsgListener(this);
        if (mEnterRoomTh != null) {
            try {
                mEnterRoomTh.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * The reconnect switch is cleared before disconnect(), so the onDisconnect this triggers does
     * not schedule a reconnect. Nulling mClient makes any reconnect already queued do nothing.
     */
    private void disconnWebSocket() {
        mWebSocketReconn = false;
        if (mClient != null) {
            mClient.disconnect();
            mClient = null;
        }
    }

    /**
     * Asynchronous: this returns at once, and roomEntered changes only when a callback arrives.
     * Because the join loop calls it every 2 s until success is seen, several join requests can be
     * in flight together.
     */
    private void joinRongCloudChatRoom() {
        RongIM.getInstance()
                .getRongIMClient()
                .joinChatRoom(
                        String.valueOf(MultiUserChatMgr.getInstance()
                                .getRoomId()), -1,
                        new RongIMClient.OperationCallback() {

                            @Override
                            public void onSuccess() {
                                Log.e("chatdbg", "join success");
                                // Ends the retry loop in enterMultiChatRoom at its next check.
                                roomEntered = true;
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                // Keeps the join loop retrying after any error, including a kick
                                // from the room; the two branches differ only in what they log.
                                roomEntered = false;
                                if (errorCode
                                        .equals(RongIMClient.ErrorCode.KICKED_FROM_CHATROOM)) {// 被踢出聊天室
                                    Log.e("chatdbg", "KICKED_FROM_CHATROOM");
                                } else {
                                    Log.e("chatdbg", "joinRongCloudChatRoom errorCode:"
                                            + errorCode);
                                }
                            }
                        });
    }

    /**
     * Retries the join every 2 s until the callback sets roomEntered. A synchronous exception is
     * written to the log file and reported to stats only when the network is usable, so offline
     * failures are not reported.
     */
    private void enterMultiChatRoom() {
        mEnterRoomTh = new Thread() {

            @Override
            public void run() {
                while (!roomEntered) {
                    try {
                        joinRongCloudChatRoom();
                    } catch (Exception e) {
                        LogUtils.writeLogtoFile("e", "enterMultiChatRoom exception",
                                e.toString());
                        if (Utils.isNetUseable(getContext())) {
                            StatUtil.reportXmppInfo(
                                    StatUtil.CODE_XMPP_ENTER_MULTICHAT_ROOM,
                                    "ENTER_MULTICHAT_ROOM",
                                    e.toString());
                        }
                        e.printStackTrace();
                        roomEntered = false;
                    }

                    try {
                        // 2000 ms between attempts. An interrupt here, from release or
                        // onDetachedFromWindow, is the only way this thread ends without a
                        // successful join.
                        Thread.sleep(1000 * 2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        };

        mEnterRoomTh.start();
    }

    /**
     * Stops the join retries without detaching the view. An interrupt that arrives during the join
     * call keeps the flag set, so the next sleep throws and the thread returns.
     */
    public void release() {
        if (mEnterRoomTh != null) {
            try {
                mEnterRoomTh.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drags the floating window. Returning true consumes ACTION_DOWN, so the MOVE events that
     * follow come to this view. Example: down at view-local (20, 30); move to raw (300, 500) with
     * a 50 px status bar gives yInScreen 450 and a window origin of (280, 420).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            xInView = event.getX();
            yInView = event.getY();
            xDownInScreen = event.getRawX();
            // The status-bar height is subtracted so the stored y is in the same frame as
            // mParams.y.
            yDownInScreen = event.getRawY() - getStatusBarHeight();
            Log.e("chatdbg", "FloatWindowMsgView onTouchEvent:");
            break;
        case MotionEvent.ACTION_MOVE:
            xInScreen = event.getRawX();
            yInScreen = event.getRawY() - getStatusBarHeight();
            updateViewPosition();
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Must be the same LayoutParams object used to add this view to the WindowManager;
     * updateViewPosition edits it in place and would fail on null.
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    /**
     * New window origin = finger position on screen minus the finger's offset inside the view,
     * applied through updateViewLayout.
     */
    private void updateViewPosition() {
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }

    /**
     * Reads the platform's internal status_bar_height dimen id by reflection and converts it to
     * pixels once. On any failure the cache stays 0, so 0 is returned and the lookup runs again on
     * the next touch.
     */
    private int getStatusBarHeight() {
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

    @Override
    public void onConnect() {
        Log.e("chatdbg", "webSocket onConnect");
        LogUtils.writeLogtoFile("e", "webSocket", "onConnect");
    }

    /**
     * While reconnects are allowed, queues reconnWebSocketRun 4000 ms later on the main thread.
     * Each disconnect queues its own attempt.
     */
    @Override
    public void onDisconnect(int code, String reason) {
        Log.e("chatdbg", "onDisconnect mWebSocketReconn:" + mWebSocketReconn);
        LogUtils.writeLogtoFile(
                "e",
                "webSocket",
                "onDisconnect mWebSocketReconn:" + mWebSocketReconn);
        if (mWebSocketReconn) {
            try {
                if (mHandler != null) {
                    mHandler.postDelayed(reconnWebSocketRun, 1000 * 4);
                }
                Log.e("chatdbg", "onDisconnect mClient.connect");
                LogUtils.writeLogtoFile("e", "webSocket",
                        "onDisconnect mClient.connect");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same reconnect scheduling as onDisconnect: 4 s later, only while mWebSocketReconn is true.
     */
    @Override
    public void onError(Exception error) {
        Log.e("chatdbg", "onError mWebSocketReconn:" + mWebSocketReconn);
        LogUtils.writeLogtoFile("e", "webSocket", "onError mWebSocketReconn:"
                + mWebSocketReconn);
        if (mWebSocketReconn) {
            try {
                if (mHandler != null) {
                    mHandler.postDelayed(reconnWebSocketRun, 1000 * 4);
                }
                Log.e("chatdbg", "onError mClient.connect");
                LogUtils.writeLogtoFile("e", "webSocket", "onError mClient.connect");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects a JSON object. optInt gives 0 when "count" is missing, so such a message sets the
     * count to 0. An err_code of 1 stops reconnecting, but the count from the same message is
     * still applied. The TextView update is posted to the main thread, while the count listener is
     * called directly on the websocket thread. Text that is not JSON throws JSONException, which
     * is caught, and nothing changes.
     */
    @Override
    public void onMessage(String str) {
        if (null != str) {
            try {
                Log.e("chatdbg", "str:" + str);
                LogUtils.writeLogtoFile("e", "webSocket", "onMessage:" + str);
                JSONObject obj = new JSONObject(str);
                onlineNum = obj.optInt("count");
                if (obj.optInt("err_code") == 1) {
                    disconnWebSocket();
                }
                if (mHandler != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mOnlineNumTv.setText(onlineNum + "人");
                        }
                    });

                }
                if (mOnlienNumChangeListenr != null) {
                    mOnlienNumChangeListenr.onOnlineNumChanged(onlineNum);
                }
                Log.e("chatdbg", "onlineNum:" + onlineNum);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binary frames are ignored.
     */
    @Override
    public void onMessage(byte[] bytes) {
    }

    /**
     * 65648 stores the "host" field, which ends the getOnlineNumUrl polling; 65650 starts that
     * polling thread. Other codes are ignored.
     */
    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {
        switch (postType) {
        case 65648:
            Log.e("chatdbg", "HTTP_GET_ONLINE_NUM_URL onSuccess：" + jsonObject);
            if (null != jsonObject) {
                mOnlineNumUrl = jsonObject.optString("host");
            }

            break;
        case 65650:
            getOnlineNumUrl();
            Log.e("chatdbg", "HTTP_OPEN_LIVE_TELECAST_ROOM onSuccess");
            break;

        default:
            break;
        }
    }

    /**
     * Failures are only logged. For 65648 the poller simply tries again 7 s later, because
     * mOnlineNumUrl is still null.
     */
    @Override
    public void onFail(int postType, int errorCode, JSONObject errorResponse) {
        switch (postType) {
        case 65648:
            Log.e("chatdbg", "HTTP_GET_ONLINE_NUM_URL onFail");
            break;
        case 65650:
            Log.e("chatdbg", "HTTP_OPEN_LIVE_TELECAST_ROOM onFail");
            break;

        default:
            break;
        }
    }

    /**
     * Returns false with a toast when the user is not logged in or the chat connection is down;
     * those checks run in that order. Otherwise it attaches an extra JSON string with the sender's
     * ids, nickname and avatar, which receivers read back in onReceiveMsg. A true result only
     * means the send call returned without an exception, not that the message was delivered.
     */
    private boolean sendXmppMsg(String content) {
        boolean res = false;
        if (!LiveTelecastManager.getInstance(getContext()).isLogin()) {
            Toast.makeText(getContext(), "还没登入，发送消息失败", Toast.LENGTH_SHORT)
                    .show();
        } else if (!RongCloudChatMgr.getInstance().isConnected()) {
            Toast.makeText(getContext(), "聊天服务器已断开连接，发送消息失败",
                    Toast.LENGTH_SHORT).show();
        } else {
            try {
                String extra = JsonCreater.getCommonMsgExtraJson(
                        LiveTelecastManager.getInstance(getContext())
                                .getUserDao().getUser_id(),
                        RongCloudChatMgr.getInstance().getRongCloudUserId(),
                        LiveTelecastManager.getInstance(getContext())
                                .getUserDao().getNickName(),
                        LiveTelecastManager.getInstance(getContext())
                                .getUserDao().getAvatar());
                RongCloudChatTool.sendChatRoomTextMsg(mHandler,
                        RongCloudChatMgr.getInstance().getRongCloudUserId(),
                        String.valueOf(MultiUserChatMgr.getInstance()
                                .getRoomId()), content, extra);
                res = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return res;
    }
    
    /**
     * TextUtils.isEmpty covers both null and "", so a broadcast without text gets the toast
     * instead of a send. The edit box is cleared only after a successful hand-off, so failed text
     * stays in place for a retry.
     */
    private void sendMsg(String s){
        if (TextUtils.isEmpty(s)) {
            Toast.makeText(getContext(), "消息不能为空", Toast.LENGTH_SHORT)
                    .show();
        } else {
            boolean sendRes = sendXmppMsg(s);

            if (sendRes) {
                mMsgEt.setText("");
            }
        }
    }
    
    public void requestEtFocus(){
        if(mMsgEt != null){
            mMsgEt.requestFocus();
        }
    }
    
    /**
     * May return null before any panel is constructed.
     */
    public static FloatWindowMsgViewNew getInstance(){
        return mInstance;
    }
    
    public boolean isMsgLayoutShown(){
        return mMsgShown;
    }
    
    /**
     * Guarded for the time before initView has found the layout; switches the toggle tag so the
     * next click expands.
     */
    public void hideMsgLayout(){
        if(mSendMsgLayout != null){
            mMsgShown = false;
            mSendMsgLayout.setVisibility(View.GONE);
            mToggleMsgBtn.setTag(EXPAND);
            mToggleMsgBtn.setBackgroundResource(R.drawable.icon_pull_down);
        }
    }
    
    /**
     * Also moves focus back to the edit box after expanding.
     */
    public void showMsgLayout(){
        if(mSendMsgLayout != null){
            mMsgShown = true;
            mSendMsgLayout.setVisibility(View.VISIBLE);
            requestEtFocus();
            mToggleMsgBtn.setTag(COLLAPSE);
            mToggleMsgBtn.setBackgroundResource(R.drawable.icon_pull_up);
        }
    }

    /**
     * Tag values on the toggle button naming what its next click will do.
     */
    public static final String COLLAPSE = "collapse";
    public static final String EXPAND = "expand";

    /**
     * The send button checks for empty text before sendMsg does the same check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_send:
            String msg = mMsgEt.getText().toString();
            if (TextUtils.isEmpty(msg)) {
                Toast.makeText(getContext(), "消息不能为空", Toast.LENGTH_SHORT)
                        .show();
            } else {
                sendMsg(msg);
            }
            break;
        case R.id.btn_toggle_msg:
            String tag = (String) v.getTag();
            if (EXPAND.equals(tag)) {
                showMsgLayout();
            } else if (COLLAPSE.equals(tag)) {
                hideMsgLayout();
            }
            break;
        case R.id.et_msg:
            Log.e("chatdbg", "onClick et");
            // 800 ms debounce: a click at t = 1000 opens the popup, one at 1500 is ignored (500 <
            // 800), and one at 1900 opens it again.
            if (System.currentTimeMillis() - mLastClickMsgEtTime >= 800) {
                showInputWindow(this);
                mLastClickMsgEtTime = System.currentTimeMillis();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Opens a 1 x 1 px focusable popup that owns its own EditText, so the keyboard goes to the
     * popup while the panel's window stays as it is. Text and cursor are copied from mMsgEt into
     * the popup, and every edit is copied back. Touches that land on the panel's send button send
     * mMsgEt's text.
     */
    private void showInputWindow(View parent) {
        View view = ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.activity_input, null);
        final EditText et = (EditText) view.findViewById(R.id.et);

        // 创建一个PopuWidow对象
        final PopupWindow pop = new PopupWindow(view, 1, 1);

        // 使其聚集
        pop.setFocusable(true);
        // 设置允许在外点击消失
        pop.setOutsideTouchable(true);
        // 设置背景
        pop.setBackgroundDrawable(new BitmapDrawable());
        // Unspecified soft-input state; the keyboard is requested explicitly below instead.
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        // 设置显示的位置
        WindowManager manager = ((WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE));
        // 获取xoff
        @SuppressWarnings("deprecation")
        int xpos = manager.getDefaultDisplay().getWidth() / 2
                - pop.getWidth() / 2;
        // With Gravity.RIGHT, x is measured from the right edge of the screen. The popup sits 130
        // px below the top of the parent view.
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        pop.showAtLocation(parent, Gravity.TOP | Gravity.RIGHT, location[0],
                location[1] + 130);

        // 设置让弹框自己弹出键盘
        final InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // showSoftInput is deferred 100 ms, until after showAtLocation has returned.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    imm.showSoftInput(et, 0);
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 拦截触摸，点在发送按钮区域时发送消息
        pop.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Screen rectangle of the send button. Example: a button at (600, 1200) sized 100
                // x 60 gives (600, 1200, 700, 1260), and a touch at raw (650, 1230) sends.
                int[] location = new int[2];
                mSendBtn.getLocationOnScreen(location);
                Rect rectBtnSend = new Rect(location[0], location[1],
                        location[0] + mSendBtn.getWidth(), location[1]
                                + mSendBtn.getHeight());

                if (rectBtnSend.contains((int) event.getRawX(),
                        (int) event.getRawY())) {
                    String msg = mMsgEt.getText().toString();
                    if (TextUtils.isEmpty(msg)) {
                        Toast.makeText(getContext(), "消息不能为空",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        sendMsg(msg);
                    }
                }

                // Returning false leaves normal popup touch handling, including dismissal by an
                // outside touch, in place.
                return false;
            }
        });
        // 当关闭popup的时候
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Hides the keyboard the popup asked for whenever the popup closes, whatever the
                // reason.
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
        });
        // 监听返回的时候，结束popup
        et.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back dismisses the popup; returning false lets the key event continue.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    pop.dismiss();
                }
                return false;
            }
        });
        String data = mMsgEt.getText().toString();
        if (data != null) {
            et.setText(data);
        }

        // 光标位置与原编辑框一致
        int index = mMsgEt.getSelectionStart();
        // The popup's EditText holds the same text, so this index is in range.
        et.setSelection(index);
        // 弹框里et的值改变时，同步到原编辑框
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // setText resets the selection, so the popup's cursor index is read first and
                // applied to mMsgEt afterward.
                int index = et.getSelectionStart();
                mMsgEt.setText(s);
                mMsgEt.setSelection(index);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Called twice by the TextSwitcher, once per child. Text size is a pixel value from a dimen
     * resource, each child is a single line ellipsized at the end within a maximum width, and
     * MATCH_PARENT FrameLayout params fill the switcher.
     */
    @Override
    public View makeView() {
        final TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
        		.getDimensionPixelSize(R.dimen.common_measure_24sp));
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.parseColor("#ffffff"));
        textView.setMaxWidth(getContext().getResources().getDimensionPixelSize(
                R.dimen.common_measure_400dp));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        return textView;
    }
    
    /**
     * Only TextMessage content is handled; other kinds are ignored. The extra JSON fills a
     * ChatMessage, and a parse failure leaves defaults while the message still goes on. An mtype
     * other than "data" goes to the packet listeners and then to the UI; "data" only updates
     * state: the online count or the room admin set.
     */
    @Override
    public void onReceiveMsg(Message message) {
        try {

            MessageContent mc = message.getContent();
            TextMessage msg = null;
            if (mc instanceof TextMessage) {
                msg = (TextMessage) mc;
            }
            if (msg != null) {
                // Any text message, including "data" ones, postpones the idle ticker reset.
                mLastReceiveMsgTime = System.currentTimeMillis();
                final String msgContent = msg.getContent();

                final ChatMessage chatMsg = new ChatMessage();

                // The transport-level sender id; the "tt_10000" checks below compare against it.
                chatMsg.setMsgSenderId(message.getSenderUserId());
                String extra = msg.getExtra();
                if (extra != null) {
                    try {
                        JSONObject o = new JSONObject(extra);
                        chatMsg.setFromUserId(o.optInt("user_id"));
                        chatMsg.setFromUserRcId(o.optString("rc_user_id"));
                        chatMsg.setMsgFrom(o.optString("nickname"));
                        chatMsg.setSmallAvatar(o.optString("small_avatar"));
                        chatMsg.setMtype(o.optString("mtype"));
                        chatMsg.setGiftType(o.optString("gift_type"));
                        JSONObject g = o.optJSONObject("gift");
                        if (g != null) {
                            chatMsg.setSentGiftId(g.optInt("id"));
                            chatMsg.setSentGiftName(g.optString("name"));
                            chatMsg.setSentGiftIcon(g.optString("img_url"));
                        }
                        JSONObject receiveUser = o.optJSONObject("receive_user");
                        if (receiveUser != null) {
                            chatMsg.setRecvGiftUserId(receiveUser
                                    .optInt("user_id"));
                            chatMsg.setRecvUserNickName(receiveUser
                                    .optString("nickname"));
                            chatMsg.setRecvUserAvatar(receiveUser
                                    .optString("small_avatar"));
                        }

                        chatMsg.setSysType(o.optString("sys_type"));
                        // 被禁言用户信息
                        JSONObject m = o.optJSONObject("muted_user");
                        if (m != null) {
                            MutedUser mu = new MutedUser();
                            mu.setUserId(m.optInt("user_id"));
                            mu.setNickName(m.optString("nickname"));
                            mu.setSmallAvatar(m.optString("small_avatar"));
                            mu.setMutedTime(m.optString("mute_time"));
                            chatMsg.setMutedUser(mu);
                        }

                        chatMsg.setDataType(o.optString("data_type"));
                        chatMsg.setOnlineNum(o.optInt("user_count"));

                        JSONObject adminU = o.optJSONObject("admin_user");
                        if (adminU != null) {
                            AdminUser au = new AdminUser();
                            au.setUserId(adminU.optInt("user_id"));
                            au.setNickName(adminU.optString("nickname"));
                            au.setaType(adminU.optString("atype"));
                            au.setSmallAvatar(adminU.optString("small_avatar"));
                            chatMsg.setAdminUser(au);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                chatMsg.setMsgContent(msgContent);
                // A missing mtype (null) also takes this branch, since "data".equals(null) is
                // false.
                if (!"data".equals(chatMsg.getMtype())) {
                    // Counts gifts received by the local user by gift id. Example: the map holds
                    // {7: 2} and a gift with id 7 stores 3; an id that is absent stores 1.
                    if ("gift".equals(chatMsg.getMtype())
                            && chatMsg.getRecvGiftUserId() == LiveTelecastManager
                                    .getInstance(getContext()).getUserDao()
                                    .getUser_id()) {
                        int num = 0;
                        if (GiftInfosManager.getInstance(getContext())
                                .getReceivedGiftsMap()
                                .containsKey(chatMsg.getSentGiftId())) {
                            num = GiftInfosManager.getInstance(getContext())
                                    .getReceivedGiftsMap()
                                    .get(chatMsg.getSentGiftId());
                        }
                        GiftInfosManager.getInstance(getContext())
                                .getReceivedGiftsMap()
                                .put(chatMsg.getSentGiftId(), num + 1);
                    }
                   
                    // Runs on the delivering thread, before the UI runnable is posted.
                    for (int i = 0; i < mListeners.size(); i++) {
                        OnProcessPacketListener listener = mListeners.get(i);
                        if (null != listener) {
                            listener.processPacket(chatMsg);
                        }

                    }
                    
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Trimming happens here on the main thread, so the adapter never sees
                            // the list change off the main thread.
                            if (mAllMsgList.size() > MAX_MSG_NUM) {
                                mAllMsgList.clear();
                            }
                            mAllMsgList.add(chatMsg);
                            
                            // Ticker text is "<sender> 送给主播一个<gift>". A rare gift sent to someone
                            // other than the local user is taken out of the list and replaced
                            // below by a system-style copy.
                            if ("gift".equals(chatMsg.getMtype())) {
                                if ("rare".equals(chatMsg.getGiftType())
                                        && LiveTelecastManager.getInstance(getContext()).getUserDao()!= null
                                        && chatMsg.getRecvGiftUserId() != LiveTelecastManager.getInstance(getContext()).getUserDao().getUser_id()) {
                                    mAllMsgList.remove(chatMsg);
                                }
                                Spannable span = SmileUtils
                                        .getSmiledText(getContext(), chatMsg.getMsgFrom()+" 送给主播一个"+chatMsg.getSentGiftName());
                                // Both spans use the same color; they are split at the end of the
                                // sender name.
                                span.setSpan(new ForegroundColorSpan(Color.parseColor("#69f2fe")), 0, chatMsg.getMsgFrom().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                span.setSpan(new ForegroundColorSpan(Color.parseColor("#69f2fe")), chatMsg.getMsgFrom().length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mNewMsgTv.setText(span);
                                mNewMsgGiftIv.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(
                                        chatMsg.getSentGiftIcon(),
                                        mNewMsgGiftIv, mOptions);
                                
                                if ("rare".equals(chatMsg.getGiftType())
                                        && LiveTelecastManager.getInstance(getContext()).getUserDao()!= null
                                        && chatMsg.getRecvGiftUserId() != LiveTelecastManager.getInstance(getContext()).getUserDao().getUser_id()) {
                                    String msgFrom = chatMsg.getMsgFrom();
                                    String recvUserNickName = chatMsg.getRecvUserNickName();
                                    String sentGiftName = chatMsg.getSentGiftName();
                                    mNewMsgGiftIv.setVisibility(View.VISIBLE);
                                    ImageLoader.getInstance().displayImage(
                                            chatMsg.getSentGiftIcon(),
                                            mNewMsgGiftIv, mOptions);
                                    String prefix = "系统消息：";
                                    // The prefix is 5 characters long, so the first span covers
                                    // indices 0 to 6: the prefix plus the first character of the
                                    // sender.
                                    span = Spannable.Factory.getInstance().newSpannable(prefix
                                            + msgFrom + "送给" + recvUserNickName
                                            + "1个" + sentGiftName);
                                    span.setSpan(new ForegroundColorSpan(Color
                                            .parseColor("#00be7d")), 0,
                                            prefix.length() + 1,
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    span.setSpan(new ForegroundColorSpan(Color
                                            .parseColor("#00be7d")), prefix
                                            .length() + 1, span.length(),
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    mNewMsgTv.setText(span);
                                    
                                    ChatMessage newMsg = new ChatMessage();
                                    // The copy is relabeled as a system gift from "tt_10000", so
                                    // the list renders it the way it renders other system gift
                                    // messages.
                                    newMsg.clone(chatMsg);
                                    newMsg.setMtype("system");
                                    newMsg.setSysType("gift");
                                    newMsg.setFromUserRcId("tt_10000");
                                    newMsg.setMsgSenderId("tt_10000");
                                    mAllMsgList.add(newMsg);
                                    
                                    // Notified before the listeners run, so the list already shows
                                    // the copy when they see it.
                                    mAdapter.notifyDataSetChanged();
                                    
                                    for (int i = 0; i < mListeners.size(); i++) {
                                        OnProcessPacketListener listener = mListeners
                                                .get(i);
                                        if (null != listener) {
                                            listener.processPacket(newMsg);
                                        }
                        
                                    }
                                }
                                
                                // Gifts to the local user can carry a new count; it is applied
                                // only when it is nonzero and differs from the current one.
                                if (chatMsg.getRecvGiftUserId() == LiveTelecastManager
                                        .getInstance(getContext()).getUserDao()
                                        .getUser_id()
                                        && onlineNum != chatMsg.getOnlineNum() && chatMsg.getOnlineNum()!= 0) {
                                    onlineNum = chatMsg.getOnlineNum();
                                    if (mHandler != null) {
                                        mHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                mOnlineNumTv.setText(onlineNum
                                                        + "人");
                                            }
                                        });

                                    }
                                    if (mOnlienNumChangeListenr != null) {
                                        mOnlienNumChangeListenr
                                                .onOnlineNumChanged(onlineNum);
                                    }
                                }
                            } else if ("system".equals(chatMsg.getMtype())) {
                                // 系统消息
                                if (!"tt_10000".equals(chatMsg.getMsgSenderId())) {
                                    mAllMsgList.remove(chatMsg);
                                    return;
                                }

                                String prefix = "系统消息：";
                                StringBuilder s = new StringBuilder("");
                                // A join leaves the ticker unchanged but keeps the message in the
                                // list.
                                if ("join".equals(chatMsg.getSysType())) {// 进入直播间，不做处理
                                } else if ("mute".equals(chatMsg.getSysType())) {// 被禁言
                                    if (chatMsg.getMutedUser() != null) {
                                        s.append("系统消息：");
                                        s.append(chatMsg.getMutedUser()
                                                .getNickName());
                                        s.append("被管理员禁言");
                                        s.append(chatMsg.getMutedUser()
                                                .getMutedTime());
                                    }
                                    mNewMsgGiftIv.setVisibility(View.GONE);
                                    Spannable span = Spannable.Factory.getInstance().newSpannable(
                                            s.toString());
                                    // A span end of prefix.length() + 1 = 6 needs at least 6
                                    // characters.
                                    if (span.length() >= prefix.length() + 1) {
                                        span.setSpan(new ForegroundColorSpan(
                                                Color.parseColor("#00be7d")), 0,
                                                prefix.length() + 1,
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        span.setSpan(new ForegroundColorSpan(
                                                Color.parseColor("#00be7d")),
                                                prefix.length() + 1, span.length(),
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    mNewMsgTv.setText(span);
                                } else if ("gift".equals(chatMsg.getSysType())) {// 直播间上送礼物了
                                    s.append("系统消息：");
                                    s.append(chatMsg.getMsgFrom());
                                    s.append("送给");
                                    s.append(chatMsg.getRecvUserNickName());
                                    s.append("1个");
                                    s.append(chatMsg.getSentGiftName());
                                    mNewMsgGiftIv.setVisibility(View.VISIBLE);
                                    ImageLoader.getInstance().displayImage(
                                            chatMsg.getSentGiftIcon(),
                                            mNewMsgGiftIv, mOptions);
                                    Spannable span = Spannable.Factory.getInstance().newSpannable(
                                            s.toString());
                                    span.setSpan(new ForegroundColorSpan(
                                            Color.parseColor("#00be7d")), 0,
                                            prefix.length() + 1,
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    span.setSpan(new ForegroundColorSpan(
                                            Color.parseColor("#00be7d")),
                                            prefix.length() + 1, span.length(),
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    mNewMsgTv.setText(span);
                                } else if ("close_room".equals(chatMsg
                                        .getSysType())) {// 关闭房间,从List中移除
                                    mAllMsgList.remove(chatMsg);
                                } else if ("room_admin"
                                        .equals(chatMsg.getSysType())) {// 直播间房管变动
                                    if (chatMsg.getAdminUser() != null) {
                                        if ("add".equals(chatMsg.getAdminUser()
                                                .getaType())) {
                                            s.append("系统消息：恭喜");
                                            s.append(chatMsg.getAdminUser()
                                                    .getNickName());
                                            s.append("成为了房管！");

                                        } else if ("remove"
                                                .equals(chatMsg.getAdminUser()
                                                        .getaType())) {
                                            s.append("系统消息：");
                                            s.append(chatMsg.getAdminUser()
                                                    .getNickName());
                                            s.append("被移除房管");
                                        }
                                    }
                                    mNewMsgGiftIv.setVisibility(View.GONE);
                                    Spannable span = Spannable.Factory.getInstance().newSpannable(
                                            s.toString());
                                    if (span.length() >= prefix.length() + 1) {
                                        span.setSpan(new ForegroundColorSpan(
                                                Color.parseColor("#00be7d")), 0,
                                                prefix.length() + 1,
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        span.setSpan(new ForegroundColorSpan(
                                                Color.parseColor("#00be7d")),
                                                prefix.length() + 1, span.length(),
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    mNewMsgTv.setText(span);
                                } else if ("common".equals(chatMsg.getSysType())) {
                                    if (msgContent != null) {
                                        try {
                                            JSONArray o = new JSONArray(
                                                    msgContent);
                                            for (int i = 0; i < o.length(); i++) {
                                                JSONObject j = o.optJSONObject(i);
                                                if (j != null) {
                                                    String eType = j.optString("etype");
                                                    if ("txt".equals(eType)) {
                                                        s.append("<font color='");
                                                        s.append(j.optString("color"));
                                                        s.append("'>");
                                                        s.append(j.optString("text"));
                                                        s.append("</font></br>");
                                                    } else if ("img".equals(eType)) {
                                                        s.append("<img src='");
                                                        s.append(j.optString("url"));
                                                        s.append("'/></br>");
                                                    }
                                                }
                                            }
                                            mNewMsgTv.setText(Html.fromHtml(s.toString(), new HtmlImageGetter1(mNewMsgTv), null));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // System messages other than gift ones may carry a new count; 0 or
                                // an unchanged value is ignored.
                                if (!"gift".equals(chatMsg.getSysType())
                                        && onlineNum != chatMsg.getOnlineNum() && chatMsg.getOnlineNum() != 0) {
                                    onlineNum = chatMsg.getOnlineNum();

                                    if (mHandler != null) {
                                        mHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                mOnlineNumTv.setText(onlineNum
                                                        + "人");
                                            }
                                        });

                                    }
                                    if (mOnlienNumChangeListenr != null) {
                                        mOnlienNumChangeListenr
                                                .onOnlineNumChanged(onlineNum);
                                    }
                                }

                            } else if ("common".equals(chatMsg.getMtype())
                                    && LiveTelecastManager
                                            .getInstance(getContext()).getUserDao() != null) {
                                if (LiveTelecastManager
                                        .getInstance(getContext()).getUserDao()
                                        .getUser_id() == chatMsg.getFromUserId()) {
                                    Spannable span = SmileUtils.
                                            getSmiledText(getContext(), "主播：" + chatMsg.getMsgContent());
                                    
                                    span.setSpan(new ForegroundColorSpan(Color.parseColor("#69f2fe")), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    span.setSpan(new ForegroundColorSpan(Color.parseColor("#69f2fe")), 3, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    mNewMsgTv.setText(span);
                                    mNewMsgGiftIv.setVisibility(View.GONE);
                                } else {
                                    Spannable span = SmileUtils.
                                            getSmiledText(getContext(), chatMsg.getMsgFrom() + "：" + chatMsg.getMsgContent());
                                    span.setSpan(new ForegroundColorSpan(Color.parseColor("#78ceff")), 0, chatMsg.getMsgFrom().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    span.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), chatMsg.getMsgFrom().length() + 1, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    mNewMsgTv.setText(span);
                                    mNewMsgGiftIv.setVisibility(View.GONE);
                                }
                            }
                            // Every kept message ends here; selecting the position after the last
                            // index scrolls to the newest entry.
                            mAdapter.notifyDataSetChanged();
                            mListView.setSelection(mAllMsgList.size());
                        }
                    });
                    
                } else {
                    // Sets the count even when it is 0, unlike the extras-based updates above. The
                    // TextView update is posted to the main thread, and the listener is called on
                    // the delivering thread.
                    if ("user_count".equals(chatMsg.getDataType())) {
                        Log.e("chatdbg",
                                "DATA_TYPE_USER_COUNT:" + chatMsg.getOnlineNum());
                        onlineNum = chatMsg.getOnlineNum();
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    mOnlineNumTv.setText(onlineNum + "人");
                                }
                            });

                        }
                        if (mOnlienNumChangeListenr != null) {
                            mOnlienNumChangeListenr
                                    .onOnlineNumChanged(onlineNum);
                        }
                    } else if ("room_admin"
                            .equals(chatMsg.getDataType())) {
                        // Admin changes are applied only when sent by "tt_10000" with admin data.
                        // "add" stores the user id as both key and value; "remove" drops the entry
                        // keyed by that id.
                        if (chatMsg.getAdminUser() != null
                                && "tt_10000".equals(chatMsg.getMsgSenderId())) {
                            Log.e("chatdbg", "DATA_TYPE_ROOM_ADMIN："
                                    + chatMsg.getAdminUser().getNickName() + ","
                                    + chatMsg.getAdminUser().getUserId()
                                    + ",getRoomMagIdList:"
                                    + UserIdentifyMgr
                                            .getInstance(getContext())
                                            .getRoomMagIdList());
                            if ("add".equals(chatMsg
                                    .getAdminUser().getaType())) {
                                UserIdentifyMgr
                                        .getInstance(getContext())
                                        .getRoomMagIdList().put(
                                                chatMsg
                                                        .getAdminUser()
                                                        .getUserId(),
                                                chatMsg
                                                        .getAdminUser()
                                                        .getUserId());
                            } else if ("remove"
                                    .equals(chatMsg.getAdminUser()
                                            .getaType())) {
                                UserIdentifyMgr
                                        .getInstance(getContext())
                                        .getRoomMagIdList()
                                        .remove(Integer.valueOf(chatMsg.getAdminUser()
                                                .getUserId()));
                            }
                        }
                    }
                }

                Log.e("chatdbg", "message:" + msgContent + ",from:"
                        + message.getSenderUserId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread, so the UI changes it makes need no posting. The init and open-room
     * actions are accepted but do nothing.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_INIT_WEBSOCKET.equals(intent.getAction())) {
                // 不做处理
            } else if (ACTION_DISCONN_WEBSOCKET.equals(intent.getAction())) {
                disconnWebSocket();
            } else if (ACTION_SEND_MSG.equals(intent.getAction())) {
                // Cast to String; a missing extra gives null, which sendMsg answers with the
                // empty-message toast.
                String msg = (String)intent.getSerializableExtra(KEY_MSG_DATA);
                sendMsg(msg);
            } else if (ACTION_OPEN_TELECAST_ROOM.equals(intent.getAction())) {
                // 不做处理
            } else if(ACTION_EDITTEXT_CHANGED.equals(intent.getAction())){
                String data = intent.getStringExtra(KEY_EDITTEXT_DATA);
                // Only a present extra replaces the edit box text; a missing one leaves it as it
                // is.
                if(data != null){
                    mMsgEt.setText(data);
                }
            }
        }
    }

}
