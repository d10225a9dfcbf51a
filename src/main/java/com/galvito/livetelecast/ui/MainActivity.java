/*
 * Runs the broadcaster's home screen. It shows the login state and switches between a create-room
 * panel and a live-room panel. When RecUtils reports isAndroid5Later, it also captures the screen
 * through MediaProjection and pushes raw RGBA frames to WeRec. Most state changes arrive as
 * broadcasts handled by MyReceiver, which registers or unregisters this activity as a
 * FloatWindowMsgViewNew packet and online-count listener and resets the panels on failures. Room
 * closing, muting and room-manager changes go out through mHttpUtils and return to onSuccess or
 * onFail, keyed by the post type number passed with each request. Capture needs a fixed order:
 * initAndroid5Rec sizes the frame and builds the ImageReader, startProjection asks for consent,
 * and onActivityResult binds a virtual display to the reader's surface; ImageAvailableListener
 * then copies each frame on a background looper.
 */
package com.galvito.livetelecast.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.adapter.HomeChatMessageAdapter;
import com.galvito.livetelecast.app.GiftInfosManager;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.app.UserIdentifyMgr;
import com.galvito.livetelecast.listener.BaseUiListener;
import com.galvito.livetelecast.model.ChatMessage;
import com.galvito.livetelecast.model.Gift;
import com.galvito.livetelecast.rongcloudchat.MultiUserChatMgr;
import com.galvito.livetelecast.rongcloudchat.RongCloudChatMgr;
import com.galvito.livetelecast.rongcloudchat.RongCloudChatTool;
import com.galvito.livetelecast.service.LivetelecastFloatWindowService;
import com.galvito.livetelecast.share.ShareUtils;
import com.galvito.livetelecast.ui.view.CallBackDialog;
import com.galvito.livetelecast.ui.view.FloatWindowMsgViewNew;
import com.galvito.livetelecast.ui.view.FloatWindowMsgViewNew.OnOnlineNumChangeListener;
import com.galvito.livetelecast.ui.view.FloatWindowMsgViewNew.OnProcessPacketListener;
import com.galvito.livetelecast.ui.view.SharePopupWindow;
import com.galvito.livetelecast.ui.view.TipDialog;
import com.galvito.livetelecast.utils.Constants;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.IPManager;
import com.galvito.livetelecast.utils.JsonCreater;
import com.galvito.livetelecast.utils.ParseUtils;
import com.galvito.livetelecast.utils.RecUtils;
import com.galvito.livetelecast.utils.ScreenUtils;
import com.galvito.livetelecast.utils.StatUtil;
import com.galvito.livetelecast.utils.TelecastUtils;
import com.galvito.livetelecast.utils.Utils;
import com.galvito.werec.utils.WeRec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 主activity
 */
@SuppressLint("NewApi")
public class MainActivity extends BaseActivity implements OnClickListener, HttpUtils.HttpBackListener, CallBackDialog.ResultBackListener, 
													OnProcessPacketListener, OnOnlineNumChangeListener{
	/**
	 * Request codes handed to CallBackDialog, TipDialog and startActivityForResult; callBack and
	 * onActivityResult compare against these values to know which prompt answered.
	 */
	private static final int REQUEST_CODE_LOGOUT = 0x9001;
	private static final int REQUEST_CODE_CLOSE_TELECAST_ROOM = 0x9003;
	private static final int REQUEST_CODE_START_PROJ_TIP = 0x10112;
	private static final int REQUEST_CODE_STOP_TELECAST = 0x10111;
	/**
	 * Same object as this, set in onCreate; the inner listeners use it as the Context for dialogs,
	 * toasts, HTTP calls and the singleton managers.
	 */
	private Activity mActivity;
	private ImageView mUserHeaderIv;
	private TextView mUserNameTv;
    private TextView mVersionTv;
	private TextView mLogoutTv;
	private ImageButton mLoginBtn;
	/**
	 * Root view used as the anchor for every popup this screen shows at the bottom.
	 */
	private View mWholeView;
	/**
	 * Its String tag holds the room state that onClick reads: "create" opens the create-room or
	 * login screen and "close" asks whether to close the room. Every reset path sets the tag back
	 * to "create" together with the label.
	 */
	private Button mTelecastRoomBtn;
	private View mCreateRoomView;
	private View mLiveRoomView;
	private TextView mOnlineNumTv;
	private TextView mTeleStateTv;
	private TextView mAnchorNameTv;
	private ImageView mToChatIv;
	private ImageView mMsgSwitchIv;
	private ImageView mShareIv;
	private ImageView mSetRoomMgrIv;
	private ImageView mCloseTelecastIv;
	private ListView mLv;
	private LinearLayout mGiftLayout;
	/**
	 * Adapter over mMsgList; every change to that list is followed by notifyDataSetChanged on the
	 * main thread.
	 */
	private HomeChatMessageAdapter mAdapter;
	private PopupWindow popupWindow;
	/**
	 * One inflated item per gift in mReceivedGifts, each tagged with its gift id, so processPacket
	 * can find and redraw a single count without rebuilding the whole row.
	 */
	private List<View> mGiftViews = new ArrayList<View>();
	/**
	 * Backing list of mAdapter. It is seeded from FloatWindowMsgViewNew.mAllMsgList and changed
	 * only on the main thread.
	 */
	private List<ChatMessage> mMsgList = new ArrayList<ChatMessage>();
	private List<Gift> mReceivedGifts = new ArrayList<Gift>();
    private MyReceiver mReceiver;
    private HttpUtils mHttpUtils;
    /**
     * Counts consecutive refusals of screen capture; onActivityResult sets it back to 0 once the
     * stop dialog is shown.
     */
    private int mRetryCount;
    /**
     * Created in onCreate on the main looper; callbacks that arrive elsewhere post their view work
     * through it.
     */
    private Handler mHandler;
    private DisplayImageOptions mOptions;
    private TextView mSettingTv;
    private ImageLoader mImageLoader;
    /**
     * Broadcast actions handled by MyReceiver; registerReceiver adds each of them to the filter.
     */
    public static final String ACTION_START_PROJ = "start_proj";
    public static final String ACTION_STOP_PROJ = "stop_proj";
	private static final int REQUEST_CODE_START_MEDIA_PROJ = 0x9001;
    /**
     * The extra under KEY_LIVETEL_REFRESH_MSG_BTN carries "hide" or "show"; any other value leaves
     * the switch icon unchanged.
     */
    public static final String ACTION_LIVETEL_REFRESH_MSG_BTN = "action_livetel_refresh_msg_btn";
    public static final String KEY_LIVETEL_REFRESH_MSG_BTN = "key_livetel_refresh_msg_btn";
    public static final String ACTION_START_TELECAST_SUCC = "action_start_rec_succ";
	/**
	 * 分享弹出框
	 */
	private  SharePopupWindow mShareWindow;
	/**
	 * Tencent instance passed to the QQ and Qzone share calls in onItemClickListener.
	 */
	Tencent mTencent;
    /**
     * Static, so the last count outlives a single instance of the activity; it starts at 1 and is
     * set back to 1 whenever the room is closed.
     */
    private static int mOnlineNum = 1;
    private int video_id;
	public static final String ACTION_CONNECT_RTMP_SERVER_FAILED = "action_conn_rtmp_server_fail";

    public static final String ACTION_SCREENRECORD_FAILED = "action_screenrec_fail";
    public static final String ACTION_LOSE_FRAME_INFO = "action_lose_frame_info";
    public static final String ACTION_NET_TOO_BAD = "action_net_too_bad";
    public static final String ACTION_CONNECTION_CONFLICT = "action_connection_conflict";
    public static final String ACTION_CREATE_ROOM_SUCCESS = "create_room_success";
    public static final String ACTION_LOGIN_SUCCESS = "login_success";

    private static final int REQUEST_CODE_ALREADY_LOGINED = 0x9002;

    private ImageView mRankTopIv;
    /**
     * Frame buffer reused for every captured image. It is allocated on the first frame at stride ×
     * height × 4 bytes and set to null on ACTION_STOP_PROJ, so the next session allocates one that
     * matches its own geometry.
     */
    private byte[] rgbaData;


    /**
     * Capture size in pixels chosen by initAndroid5Rec and rounded down to multiples of 16; both
     * the ImageReader and the virtual display use it.
     */
    private int screenWidth;
    private int screenHeight;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    /**
     * Handler on the background "capture" thread; ImageReader callbacks and virtual display
     * callbacks are delivered there.
     */
    private Handler mAndroid5Handler;
    /**
     * Time of the last consent request or of the last screenshot sent; ImageAvailableListener
     * measures the screenshot interval from it.
     */
    private long mTelecastTime = System.currentTimeMillis();
    private MediaProjectionManager projectionManager;
    private VirtualDisplay virtualDisplay;


    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        ScreenUtils.initDisplayMetrics(this);
        mActivity = this;
        mHandler = new Handler();
        mImageLoader = ImageLoader.getInstance();
        mHttpUtils = new HttpUtils(this);
        // Avatar options: a placeholder drawable for empty or failed URIs, disc caching, and
        // rounded corners whose radius comes from a dimension resource.
        mOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.personmal_head)
                .showImageOnFail(R.drawable.personmal_head)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer((int) getResources()
                        .getDimension(R.dimen.common_measure_90sp)))
                .build();
        // Gift icons are cached in memory as well as on disc; initGiftLayout loads every icon
        // again each time it rebuilds the row.
        mGiftIconOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // The receiver is registered before initView finds the views. A receiver registered this
        // way runs on the main thread, so no broadcast can be handled before onCreate returns and
        // the views exist.
        registerReceiver();
        initView();
		//在线更新
         MobclickAgent.updateOnlineConfig(this);
        //读取data下面的更新强制标识
		String upgradeMode = MobclickAgent.getConfigParams(this, "upgrade_mode");
		Log.e("LiveDebug", "upgradeMode:"+upgradeMode);
        if (!TextUtils.isEmpty(upgradeMode)) {
        	try {
        		String[] upgrade_mode_array = upgradeMode.split(";");
        		UmengUpdateAgent.setUpdateOnlyWifi(false);
        		UmengUpdateAgent.update(this);
        		boolean forceUpdate = false;
        		if (upgrade_mode_array!=null) {
        			for (String mode:upgrade_mode_array) {
            			if (mode.contains("f")||mode.contains("F")) {
            				forceUpdate = true;
            				break;
            			}
            		}
				}
				if (forceUpdate) {
					  UmengUpdateAgent.forceUpdate(this);
					  UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					  @Override
					  public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {}
					  });
					  // In forced mode, any dialog button status other than 5 ends the app: a
					  // toast is shown, and one second later the activity finishes, kills its own
					  // process and calls System.exit.
					  UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
					  @Override
					  public void onClick(int status) {
					  switch (status) {
					  case 5:
					  break;
					  default:
					    try {
					         Utils.showToast(mHandler, MainActivity.this, "您需要更新后才能使用");
					         mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									finish();
					                android.os.Process.killProcess(android.os.Process.myPid());

					                System.exit(0);
								}
					         }, 1000);
					    } catch (Exception e) {
					        e.printStackTrace();
					    }
						}
					    }
					});
				}else {
					UmengUpdateAgent.update(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }else {
        	UmengUpdateAgent.update(this);
		}
    }

    /**
     * Chooses the capture size and creates the ImageReader that frames are read from. It must run
     * before startProjection and onActivityResult, which use projectionManager, screenWidth,
     * screenHeight and imageReader. The size depends on the saved definition, on whether the
     * display ratio is nearer 16:9 or 4:3, and on the saved angle: 90 gives a landscape size and
     * any other value a portrait one.
     */
    @SuppressLint("NewApi")
    private void initAndroid5Rec() {

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The angle defaults to 90 and the definition to 0 when nothing has been saved.
        pref = getSharedPreferences("RecDefinitionOpenOrClose", MODE_PRIVATE);
        int angle = pref.getInt(Constants.KEY_RECORD_ANGLE, 90);
        WindowManager mgr = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int width = mgr.getDefaultDisplay().getWidth();
        int height = mgr.getDefaultDisplay().getHeight();

        // Long side over short side, so the shape is the same whichever way the screen is held.
        double ratio = (double) Math.max(height, width) / Math.min(height, width);
        double fourThirds = 4.0 / 3;
        double sixteenNines = 16.0 / 9;

        int definition = pref.getInt(Constants.KEY_SHARE_PREF_DEFINITION, 0);

        // Example: a 1920×1080 display gives a ratio of 1.778, which is 0.444 from 4/3 and 0 from
        // 16/9, so the 16:9 sizes apply; high definition at angle 90 gives 746×420. When both
        // distances are equal, the 16:9 sizes win because the comparison uses >=.
        if (definition == Constants.DEFINITION_HIGH) {
            if (Math.abs(ratio - fourThirds) >= Math.abs(ratio - sixteenNines)) {
                if (angle == 90) {
                    screenWidth = 746;
                    screenHeight = 420;
                } else {
                    screenWidth = 420;
                    screenHeight = 746;
                }
            } else {
                if (angle == 90) {
                    screenWidth = 560;
                    screenHeight = 420;
                } else {
                    screenWidth = 420;
                    screenHeight = 560;
                }
            }
        } else if (definition == Constants.DEFINITION_NORMAL) {
            // Normal and low definitions use the same sizes: 568×320 for 16:9 and 426×320 for 4:3,
            // swapped when the angle is not 90.
            if (Math.abs(ratio - fourThirds) >= Math.abs(ratio - sixteenNines)) {
                if (angle == 90) {
                    screenWidth = 568;
                    screenHeight = 320;
                } else {
                    screenWidth = 320;
                    screenHeight = 568;
                }
            } else {
                if (angle == 90) {
                    screenWidth = 426;
                    screenHeight = 320;
                } else {
                    screenWidth = 320;
                    screenHeight = 426;
                }
            }
            Log.e("LiveDebug", "initAndroid5Rec screenWidth:"+screenWidth+",screenHeight:"+screenHeight+",angle:"+angle);
        } else if (definition == Constants.DEFINITION_LOW) {
            if (Math.abs(ratio - fourThirds) >= Math.abs(ratio - sixteenNines)) {
                if (angle == 90) {
                    screenWidth = 568;
                    screenHeight = 320;
                } else {
                    screenWidth = 320;
                    screenHeight = 568;
                }
            } else {
                if (angle == 90) {
                    screenWidth = 426;
                    screenHeight = 320;
                } else {
                    screenWidth = 320;
                    screenHeight = 426;
                }
            }
        } else if (definition == Constants.DEFINITION_HIGHER) {
            // Higher definition uses 1280×720 for 16:9 and 960×720 for 4:3. A definition matching
            // none of the four branches leaves the size from the previous call, or 0×0 on the
            // first call.
            if (Math.abs(ratio - fourThirds) >= Math.abs(ratio - sixteenNines)) {
                if (angle == 90) {
                    screenWidth = 1280;
                    screenHeight = 720;
                } else {
                    screenWidth = 720;
                    screenHeight = 1280;
                }
            } else {
                if (angle == 90) {
                    screenWidth = 960;
                    screenHeight = 720;
                } else {
                    screenWidth = 720;
                    screenHeight = 960;
                }
            }
        }
        // 宽高对齐到16的倍数
        screenWidth = (screenWidth / 16) * 16;
        // Integer division rounds down: 746 becomes 46×16 = 736 and 420 becomes 26×16 = 416, while
        // 1280, 720, 960 and 320 are already multiples of 16 and stay as they are.
        screenHeight = (screenHeight / 16) * 16;
        // A dedicated looper thread receives ImageReader callbacks so that frame copying stays off
        // the UI thread. It is started once and reused by later rooms; getLooper waits until the
        // thread's looper is ready, so the handler is set before the reader below uses it.
        if (mAndroid5Handler == null) {
            HandlerThread thread = new HandlerThread("capture");
            thread.start();
            mAndroid5Handler = new Handler(thread.getLooper());
        }
        // RGBA_8888 gives a single plane with 4 bytes per pixel, which ImageAvailableListener
        // relies on. Up to 4 images can be held at once, and acquireLatestImage drops the older
        // ones. A new reader is built on every room creation.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 4);
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), mAndroid5Handler);

    }

    /**
     * Handles each action added in registerReceiver on the main thread, so it updates views
     * directly. The three failure actions reset the panels after a 3000 ms delay rather than at
     * once.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CONNECTION_CONFLICT.equals(intent.getAction())) {
                onAlreadyLogined();
            } else if (ACTION_CREATE_ROOM_SUCCESS.equals(intent.getAction())) {
                Log.e("LiveDebug", "isAndroid5Later:" + RecUtils.getInstance().isAndroid5Later());
                // The reader and capture size are prepared as soon as the room is created, ahead
                // of ACTION_START_PROJ, whose consent result needs them.
                if (RecUtils.getInstance().isAndroid5Later()) {
                    initAndroid5Rec();
                }
                TelecastUtils.getInstance(LiveTelecastApplication.getInstance()).setTelecastRoomOpened(true);
                getGiftInfos();
                mCreateRoomView.setVisibility(View.GONE);
                mLiveRoomView.setVisibility(View.VISIBLE);
                // The list is rebuilt from FloatWindowMsgViewNew.mAllMsgList, and both listeners
                // are registered again, because the failure paths and the room-close reply
                // unregister them.
                mMsgList.clear();
                mMsgList.addAll(FloatWindowMsgViewNew.mAllMsgList);
                mOnlineNumTv.setText("（在线：" + mOnlineNum + "）");
                if (LiveTelecastManager.getInstance(mActivity).getUserDao() != null) {
                    mAnchorNameTv.setText(LiveTelecastManager.getInstance(mActivity).getUserDao().getNickName());
                }
                mAdapter.notifyDataSetChanged();
                FloatWindowMsgViewNew.registerOnProcessPacketListener(MainActivity.this);
                FloatWindowMsgViewNew.registerOnlineNumChangedListener(
                        MainActivity.this);
            } else if (ACTION_LOGIN_SUCCESS.equals(intent.getAction())) {
                if (LiveTelecastManager.getInstance(MainActivity.this).getUserDao() != null) {
                    mImageLoader.displayImage(LiveTelecastManager.getInstance(MainActivity.this)
                            .getUserDao().getBigAvatar(), mUserHeaderIv, mOptions);
                    mUserNameTv.setVisibility(View.VISIBLE);
                    mUserNameTv.setText(LiveTelecastManager.getInstance(MainActivity.this)
                            .getUserDao().getNickName());
                    mLoginBtn.setVisibility(View.GONE);
                    mLogoutTv.setVisibility(View.VISIBLE);
                }
            } else if (ACTION_START_PROJ.equals(intent.getAction())) {
                TipDialog.ResultBackListener listener = new TipDialog.ResultBackListener() {

                    @Override
                    public void callBack(int resultType, int requestCode) {

                    }

                    @Override
                    public void callBack(int resultType) {

                    }

                };
                // Records the start time and opens the system consent screen; the answer arrives
                // in onActivityResult.
                startProjection();
            } else if (ACTION_STOP_PROJ.equals(intent.getAction())) {

                // Stopping the projection ends capture. Closing the reader and dropping rgbaData
                // lets the next room allocate a buffer for its own stride and height. Any
                // exception here, for instance with no reader yet, is printed and ignored.
                try {
                    if (mediaProjection != null) {
                        mediaProjection.stop();
                    }
                    imageReader.close();
                    rgbaData = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (ACTION_LIVETEL_REFRESH_MSG_BTN.equals(intent.getAction())) {
                String key = intent.getStringExtra(KEY_LIVETEL_REFRESH_MSG_BTN);
                if ("hide".equals(key)) {
                    mMsgSwitchIv.setBackgroundResource(R.drawable.icon_open_msg1);
                } else if ("show".equals(key)) {
                    mMsgSwitchIv.setBackgroundResource(R.drawable.icon_close_msg1);
                }
            } else if (ACTION_START_TELECAST_SUCC.equals(intent.getAction())) {
                // Static flag that onResume also reads; the live label shows only while it is
                // true.
                if (RecUtils.isStartScreenRecord) {
                    mTeleStateTv.setVisibility(View.VISIBLE);
                    mTeleStateTv.setText("正在直播中...");
                } else {
                    mTeleStateTv.setVisibility(View.INVISIBLE);
                }
            } else if (ACTION_CONNECT_RTMP_SERVER_FAILED.equals(intent.getAction())) {
                // The reset waits 3000 ms and runs through mHandler: the listeners are dropped and
                // the create panel returns. Unlike closeTelecastOnFail, no close request is sent
                // here and the room-opened flag is left untouched.
                try {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FloatWindowMsgViewNew.unregisterOnProcessPacketListener(MainActivity.this);
                            FloatWindowMsgViewNew.unregisterOnlineNumChangedListener(MainActivity.this);
                            mCreateRoomView.setVisibility(View.VISIBLE);
                            mLiveRoomView.setVisibility(View.GONE);
                            mTelecastRoomBtn.setTag("create");
                            mTelecastRoomBtn.setText("创建直播间");
                        }
                    }, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (ACTION_SCREENRECORD_FAILED.equals(intent.getAction())) {
                // Same 3000 ms reset as for a failed server connection; ACTION_NET_TOO_BAD below
                // also uses it.
                try {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FloatWindowMsgViewNew.unregisterOnProcessPacketListener(MainActivity.this);
                            FloatWindowMsgViewNew.unregisterOnlineNumChangedListener(MainActivity.this);
                            mCreateRoomView.setVisibility(View.VISIBLE);
                            mLiveRoomView.setVisibility(View.GONE);
                            mTelecastRoomBtn.setTag("create");
                            mTelecastRoomBtn.setText("创建直播间");
                        }
                    }, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (ACTION_LOSE_FRAME_INFO.equals(intent.getAction())) {

            } else if (ACTION_NET_TOO_BAD.equals(intent.getAction())) {

                try {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FloatWindowMsgViewNew.unregisterOnProcessPacketListener(MainActivity.this);
                            FloatWindowMsgViewNew.unregisterOnlineNumChangedListener(MainActivity.this);
                            mCreateRoomView.setVisibility(View.VISIBLE);
                            mLiveRoomView.setVisibility(View.GONE);
                            mTelecastRoomBtn.setTag("create");
                            mTelecastRoomBtn.setText("创建直播间");
                        }
                    }, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Closes the room after capture could not start. It sends the close request with post type
     * 65641 and resets the screen at once, without waiting for the reply. A successful reply makes
     * onSuccess apply the same reset again, setting the same values; a failed reply shows the
     * close-failure toast.
     */
    private void closeTelecastOnFail() {
        // getRoomId is cast to int, which keeps only its low 32 bits, for the request JSON.
        int id = (int) MultiUserChatMgr.getInstance().getRoomId();
        String params = JsonCreater.createCloseLiveRoomJson(id);
        mHttpUtils.excuteHttpPost(this, params,
                65641, "http://api.streamapp.example",
                "/zhibo/room/close/");
        FloatWindowMsgViewNew.unregisterOnProcessPacketListener(MainActivity.this);
        FloatWindowMsgViewNew.unregisterOnlineNumChangedListener(MainActivity.this);
        mCreateRoomView.setVisibility(View.VISIBLE);
        mLiveRoomView.setVisibility(View.GONE);
        Intent i = new Intent(this, LivetelecastFloatWindowService.class);
        stopService(i);
        mTelecastRoomBtn.setTag("create");
        mTelecastRoomBtn.setText("创建直播间");
        TelecastUtils.getInstance(LiveTelecastApplication.getInstance()).setTelecastRoomOpened(false);
        mOnlineNum = 1;
    }

    /**
     * Finds every view, wires the click handlers to this activity, shows the package version name,
     * fills the chat list, fetches gifts when logged in, and registers for packets and online
     * counts. It runs once from onCreate; onResume refreshes the login and room parts each time
     * the screen shows.
     */
    @Override
    public void initView() {
        mUserHeaderIv = (ImageView) findViewById(R.id.iv_user_header);
        mLogoutTv = (TextView)findViewById(R.id.tv_logout);
        mUserNameTv = (TextView) findViewById(R.id.tv_user_name);
        mVersionTv = (TextView) findViewById(R.id.tv_version);
        mRankTopIv = (ImageView) findViewById(R.id.iv_rank_top);
        mRankTopIv.setOnClickListener(this);

        String pkName = this.getPackageName();
        try {
            String versionName = this.getPackageManager().getPackageInfo(pkName, 0)
                    .versionName;

            // If NameNotFoundException is thrown, this line is skipped and the version label keeps
            // its layout text.
            mVersionTv.setText("版本号：" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mLoginBtn = (ImageButton) findViewById(R.id.btn_login);
        mLogoutTv.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
        mSettingTv = (TextView) findViewById(R.id.tv_setting);
        mSettingTv.setOnClickListener(this);
        mTelecastRoomBtn = (Button) findViewById(R.id.btn_telecast_room);
        mTelecastRoomBtn.setOnClickListener(this);
        mWholeView = findViewById(R.id.whole_view);
        mCreateRoomView = findViewById(R.id.layout_home_page1);
        mLiveRoomView = findViewById(R.id.layout_home_page2);
        mTeleStateTv = (TextView) findViewById(R.id.tv_tele_state);
        mOnlineNumTv = (TextView) findViewById(R.id.tv_online_num);
        mAnchorNameTv = (TextView) findViewById(R.id.tv_anchor_name);
        mToChatIv = (ImageView) findViewById(R.id.iv_to_chat);
        mMsgSwitchIv = (ImageView) findViewById(R.id.iv_msg_switch);
        mShareIv = (ImageView) findViewById(R.id.iv_share);
        mSetRoomMgrIv = (ImageView) findViewById(R.id.iv_set_room_mgr);
        mToChatIv.setOnClickListener(this);
        mMsgSwitchIv.setOnClickListener(this);
        mShareIv.setOnClickListener(this);
        mSetRoomMgrIv.setOnClickListener(this);
        mCloseTelecastIv = (ImageView) findViewById(R.id.iv_close_telecast);
        mCloseTelecastIv.setOnClickListener(this);
        mGiftLayout = (LinearLayout) findViewById(R.id.layout_receice_gifts);
        // Later messages arrive through processPacket once the listener is registered further
        // down.
        mMsgList.addAll(FloatWindowMsgViewNew.mAllMsgList);
        mLv = (ListView) findViewById(R.id.lv_chat_msg);
        mAdapter = new HomeChatMessageAdapter(mActivity, mMsgList);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ChatMessage msg = mAdapter.getItem(position);
                // A tapped line opens the mute and room-manager popup only for a non-system
                // message whose sender id differs from the logged-in user's. With no user object,
                // every non-system message opens it.
                if (!"system".equals(msg.getMtype())) {
                    if (LiveTelecastManager.getInstance(mActivity).getUserDao() == null || LiveTelecastManager.getInstance(mActivity).getUserDao().getUser_id()
                            != msg.getFromUserId()) {
                        showSetRoomMgrWindow(mWholeView, msg);
                    }
                }
            }

        });

        if (LiveTelecastManager.getInstance(mActivity).isLogin()) {
            getGiftInfos();
        }
        mOnlineNumTv = (TextView) findViewById(R.id.tv_online_num);
        if (LiveTelecastManager.getInstance(mActivity).getUserDao() != null) {
            mAnchorNameTv.setText(LiveTelecastManager.getInstance(mActivity).getUserDao().getNickName());
        }
        mOnlineNumTv.setText("（在线：" + mOnlineNum + "）");
        FloatWindowMsgViewNew.registerOnProcessPacketListener(MainActivity.this);
        FloatWindowMsgViewNew.registerOnlineNumChangedListener(MainActivity.this);
        // The switch icon mirrors the message window: icon_close_msg1 while the window is visible,
        // icon_open_msg1 while it is hidden.
        if (MyWindowManager.getMsgWindowVisibility() == View.VISIBLE) {
            mMsgSwitchIv.setBackgroundResource(R.drawable.icon_close_msg1);
        } else {
            mMsgSwitchIv.setBackgroundResource(R.drawable.icon_open_msg1);
        }

    }

    /**
     * 获取礼物列表
     */
    private void getGiftInfos() {
        // Uses its own HttpUtils and listener, so the reply comes here and not to this activity's
        // onSuccess. A failed request leaves the previous gift list and row as they were.
        final HttpUtils httpUtils = new HttpUtils(new HttpUtils.HttpBackListener() {

            @Override
            public void onSuccess(int postType, JSONObject jsonObject) {
                ParseUtils util = new ParseUtils();
                Log.e("LiveDebug", "jsonObject:" + jsonObject);
                List<Gift> gifts = util.parseGiftInfos(jsonObject);
                // Example: if GiftInfosManager's map holds gift id 3 → 12, the listed gift with id
                // 3 gets receivedNum 12. Gifts absent from the map keep the count the parser gave
                // them.
                for (int i = 0; i < gifts.size(); i++) {
                    Gift gift = gifts.get(i);
                    if (GiftInfosManager.getInstance(mActivity).
                            getReceivedGiftsMap()
                            .containsKey(gift.getId())) {
                        int num = GiftInfosManager.getInstance(mActivity).
                                getReceivedGiftsMap().get(gift.getId());
                        gift.setReceivedNum(num);
                    }
                }
                // The fetched list replaces both mReceivedGifts and the manager's shared gift list
                // before the row is rebuilt from it.
                mReceivedGifts.clear();
                mReceivedGifts.addAll(gifts);
                GiftInfosManager.getInstance(mActivity).
                        getGiftInfos().clear();
                GiftInfosManager.getInstance(mActivity).getGiftInfos().addAll(mReceivedGifts);
                initGiftLayout(mGiftLayout);


            }

            @Override
            public void onFail(int postType, int errorCode, JSONObject errorResponse) {

            }


        });
        // The request is started from a post on mHandler, with an empty body and post type 65652.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (httpUtils != null && mActivity != null) {
                    httpUtils.excuteHttpPost(mActivity, "", 65652, "http://api.streamapp.example", "/gifts/list/");
                }
            }

        });


    }

    private DisplayImageOptions mGiftIconOptions;

    /**
     * Rebuilds the gift row from scratch: all old children and mGiftViews entries are dropped,
     * then one item per non-null gift is inflated with its icon and a "（count）" label. Each item
     * is tagged with its gift id, which processPacket matches against. With a null layout or
     * activity, nothing is drawn.
     */
    private void initGiftLayout(LinearLayout giftLayout) {
        if (giftLayout != null) {
            giftLayout.removeAllViews();
            if (mActivity != null) {
                mGiftViews.clear();
                for (int i = 0; i < mReceivedGifts.size(); i++) {
                    Gift gift = mReceivedGifts.get(i);
                    if (gift != null) {
                        View item = LayoutInflater.from(mActivity).inflate(R.layout.item_gift, null);
                        TextView giftNumTv = (TextView) item.findViewById(R.id.tv_gift_num);
                        ImageView giftIv = (ImageView) item.findViewById(R.id.iv_gift);
                        ImageLoader.getInstance().displayImage(gift.getGiftIcon(), giftIv, mGiftIconOptions);
                        giftNumTv.setText("（" + gift.getReceivedNum() + "）");
                        mGiftViews.add(item);
                        item.setTag(gift.getId());
                        giftLayout.addView(item);
                    }
                }

            }
        }
    }

    @Override
    protected void onResume() {
        // The float window is hidden while this screen is showing; onStop shows it again.
        MyWindowManager.hideFloatWindow();
        mMsgSwitchIv.setBackgroundResource(R.drawable.icon_open_msg1);
        // This branch dereferences getUserDao, so isLogin being true requires a non-null user
        // object.
        if (LiveTelecastManager.getInstance(this).isLogin()) {
            mLogoutTv.setVisibility(View.VISIBLE);
            mLoginBtn.setVisibility(View.GONE);
            mUserNameTv.setVisibility(View.VISIBLE);
            new ImageSpan(new BitmapDrawable());
            ImageLoader.getInstance().displayImage(LiveTelecastManager.getInstance(this).getUserDao().getAvatar(), mUserHeaderIv, mOptions);
            mUserNameTv.setText(LiveTelecastManager.getInstance(this).getUserDao().getNickName());
        } else {
            mLogoutTv.setVisibility(View.GONE);
            mLoginBtn.setVisibility(View.VISIBLE);
            mUserNameTv.setVisibility(View.GONE);
            mUserHeaderIv.setImageResource(R.drawable.personmal_head);
        }
        // The panel choice follows TelecastUtils' room-opened flag, which room creation sets and
        // every room close clears.
        if (TelecastUtils.getInstance(this).isTelecastRoomOpend()) {
            mCreateRoomView.setVisibility(View.GONE);
            mLiveRoomView.setVisibility(View.VISIBLE);
        } else {
            mCreateRoomView.setVisibility(View.VISIBLE);
            mLiveRoomView.setVisibility(View.GONE);
            mTelecastRoomBtn.setTag("create");
            mTelecastRoomBtn.setText("创建直播间");
        }
        if (RecUtils.isStartScreenRecord) {
            mTeleStateTv.setVisibility(View.VISIBLE);
            mTeleStateTv.setText("正在直播中...");
        } else {
            mTeleStateTv.setVisibility(View.INVISIBLE);
        }

        super.onResume();

    }

    /**
     * Shows the float window again once this screen is no longer visible and sets the switch icon
     * to match.
     */
    @Override
    protected void onStop() {
        MyWindowManager.showFloatWindow();
        mMsgSwitchIv.setBackgroundResource(R.drawable.icon_close_msg1);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.e("LiveDebug", "MainActivity onDestroy");

        // A pending mDelayRun is removed so it cannot touch views after destruction, and the
        // receiver registered in onCreate is released.
        if (mHandler != null) {
            mHandler.removeCallbacks(mDelayRun);
        }
        unregisterReceiver(mReceiver);
        super.onDestroy();

    }

    private void registerReceiver() {
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CONNECTION_CONFLICT);
        filter.addAction(ACTION_CREATE_ROOM_SUCCESS);
        filter.addAction(ACTION_LOGIN_SUCCESS);
        filter.addAction(ACTION_START_PROJ);
        filter.addAction(ACTION_STOP_PROJ);
        filter.addAction(ACTION_LIVETEL_REFRESH_MSG_BTN);
        filter.addAction(ACTION_START_TELECAST_SUCC);
        filter.addAction(ACTION_CONNECT_RTMP_SERVER_FAILED);
        filter.addAction(ACTION_SCREENRECORD_FAILED);
        filter.addAction(ACTION_LOSE_FRAME_INFO);
        filter.addAction(ACTION_NET_TOO_BAD);
        // Registered with Constants.PERMISSION_BROADCAST, so only senders holding that permission
        // can reach the receiver.
        registerReceiver(mReceiver, filter, Constants.PERMISSION_BROADCAST, null);
    }

    /**
     * Creates a new SharePopupWindow on each call, shows it at the bottom of mWholeView and logs a
     * "share" event; the chosen channel is handled by onItemClickListener.
     */
    private void openShareWindow() {
        mShareWindow = new SharePopupWindow(this, onItemClickListener, false, false, "",this);
        mShareWindow.showAtLocation(mWholeView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        MobclickAgent.onEvent(MainActivity.this, "share");
    }

    /**
     * Thumbnail address handed to the QQ and Qzone shares.
     */
    private String image_url = "http://static.streamapp.example/mobile/images/app/telecast_default.png";
    
    /**
	 * 分享页监听器
	 */
	AdapterView.OnItemClickListener  onItemClickListener  = new AdapterView.OnItemClickListener()
	{
		// Positions 0, 1 and 4 (the WX, WXMoments and SinaWB keys) first build a thumbnail in
		// ShareAsynTask, while positions 2 and 3 (QQ and QQZone) share at once using image_url.
		// The share_success event goes out as soon as a channel is picked, before any share
		// finishes. A position outside 0 to 4 shares nothing but still logs the event with only
		// the title.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			//分享视频
			String shareUrl = "http://m.streamapp.example/zhibo/live/" + MultiUserChatMgr.getInstance().getRoomId() + "/";
			
			if(TextUtils.isEmpty(shareUrl))
			{
				Toast.makeText( MainActivity.this,"视频地址为空，分享失败", Toast.LENGTH_SHORT ).show();
			}
			else
			{
				String title = LiveTelecastApplication.getInstance().getTeleRoomTitle();
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("title", title);
				switch( position )
				{
					case 0:
						//获取分享缩略图
						new ShareAsynTask(0).execute();
						//微信好友分享
						map.put("WX", "WX");
						break;
					case 1:
						//获取分享缩略图
						new ShareAsynTask(1).execute();
						//微信好友朋友圈
						map.put("WXMoments", "WXMoments");
						break;
					case 2:
						Log.e("LiveDebug", "image_url:"+image_url);
						//QQ好友分享
						ShareUtils.shareToQQFri( MainActivity.this, new BaseUiListener(MainActivity.this), shareUrl, title, image_url,MainActivity.this, video_id, mTencent );
						map.put("QQ", "QQ");
						break;
					case 3:
						//QQ空间分享
						ShareUtils.shareToQzone( MainActivity.this,  MainActivity.this, new BaseUiListener(MainActivity.this), shareUrl, title, image_url, mTencent);
						map.put("QQZone", "QQZone");
						break;
					case 4:
						//获取分享缩略图
						new ShareAsynTask(4).execute();
						//sina微博分享
						map.put("SinaWB", "SinaWB");
						break;
				}
				Log.d("ShareDebug","position is "+position);

				if(mShareWindow != null)
				{
					mShareWindow.dismiss();
				}
			 
				MobclickAgent.onEvent(MainActivity.this, "share_success", map);
			}
		}
	};




	/**
	 * Builds the default thumbnail bytes off the UI thread and then shares from onPostExecute on
	 * the UI thread; type is the list position that picked the channel. showWait and dissmissWait
	 * bracket the work.
	 */
	class ShareAsynTask extends AsyncTask<Void, Void, byte[]>{

		public int type;
		public ShareAsynTask(int type){
			this.type = type;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWait();
		}
		
		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
			dissmissWait();
			String shareUrl = "http://m.streamapp.example/zhibo/live/" + MultiUserChatMgr.getInstance().getRoomId() + "/";
    		String title = LiveTelecastApplication.getInstance().getTeleRoomTitle();
			// A null result comes from an exception in imageByter and ends in the retry toast
			// instead of a share.
			if(result != null){
				switch (type) {
				// Types 0 and 1 both call shareToWX, with the last flag false or true. Type 4
				// decodes the bytes back into a Bitmap for sendSinaWeiBo. The share URL and title
				// are read again here, so they reflect the room at the moment the task finishes.
				case 0:
					ShareUtils.shareToWX(MainActivity.this, iwxApi, shareUrl, title, result,false);
					break;

				case 1:
					ShareUtils.shareToWX(MainActivity.this, iwxApi, shareUrl, title, result,true);
					break;
				case 4:
					ShareUtils.sendSinaWeiBo("主播助手",title , shareUrl, shareUrl, shareUrl, title, getThumbnails(result) , MainActivity.this, MainActivity.this);
					break;
				default:
					break;
				}
			}else{
				Toast.makeText(MainActivity.this, "网络异常，请稍后重试!", Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected byte[] doInBackground(Void... params) {
			return imageByter();
		}
		
		
	}

	/**
	 * Returns null when the bytes cannot be decoded; a null array throws inside the try and also
	 * ends in null.
	 */
	private Bitmap getThumbnails(byte[] b){  
    	Bitmap bitmap = null;  
        try{  
        	bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);  
        } catch (Exception e){  
        	e.printStackTrace();  
        }  
        return bitmap;  
    }  
    
    /**
     * 获取默认分享图片流
     * @return 分享图片的字节数组
     */
    protected byte[] imageByter(){
    	// Decodes the default image in two passes: first bounds only, then at the sample size
    	// Utils.calculateInSampleSize picks for a 160×100 target. RGB_565 uses 2 bytes per pixel
    	// instead of 4. The bitmap is written as PNG, which is lossless, so the quality value 100
    	// has no effect. Any exception returns null.
    	byte[] bt = null;
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			//读取默认图片流
			BitmapFactory.Options opt = new BitmapFactory.Options();  
	        opt.inJustDecodeBounds = true;
	        BitmapFactory.decodeResource(getResources(), R.drawable.icon_telecast_default, opt);
	        int sampleSize = Utils.calculateInSampleSize(opt, 160, 100);
	        opt.inJustDecodeBounds = false;  
	        opt.inSampleSize = sampleSize;
	        opt.inPreferredConfig = Bitmap.Config.RGB_565;
	        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_telecast_default, opt);
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			bt = output.toByteArray();

		}catch (Exception e) {
			e.printStackTrace();
		}
		return bt;
		
    }

    /**
     * Dispatches on the clicked view's id. Logout needs a network connection. When the room button
     * tag is "close", logout first asks through CallBackDialog with REQUEST_CODE_LOGOUT, and the
     * answer lands in callBack(int, int).
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_logout:
                if (Utils.getNetworkType(MainActivity.this) == Utils.NetworkType.NONE) {
                	Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
                	return;
				}
                String roomState = (String) mTelecastRoomBtn.getTag();
                if ("close".equals(roomState)) {
                    CallBackDialog dlg = new CallBackDialog(this, REQUEST_CODE_LOGOUT, MainActivity.this, "注销的话将会关闭直播间");
                    dlg.show();
                } else {
                    showWait();
                    LiveTelecastApplication.getInstance().logOut(MainActivity.this);
                }


                break;
            // The ranking screen needs a login; without one, the login screen opens and the method
            // returns.
            case R.id.iv_rank_top: {
                if (!LiveTelecastManager.getInstance(mActivity).isLogin()) {
                    Intent i = new Intent(this, LoginPreActivity.class);
                    i.putExtra("key_from",
                            "VALUE_JUMP_HISTORY");
                    startActivity(i);
                    return;
                }
                Intent i = new Intent(this, AnchorRankTopActivity.class);
                startActivity(i);
                break;
            }
            case R.id.btn_login: {
                Intent i = new Intent(this, LoginPreActivity.class);
                i.putExtra("key_from",
                        "VALUE_JUMP_HISTORY");
                startActivity(i);
            }
            case R.id.btn_telecast_room: {
                Intent i;
                String tag = (String) v.getTag();
                // With tag "create", a logged-in user goes to room creation; otherwise the login
                // screen opens with key_from "message".
                if ("create".equals(tag)) {
                    if (LiveTelecastManager.getInstance(this).isLogin()) {
                        i = new Intent(this, CreateLiveRoomActivity.class);
                    } else {
                        i = new Intent(this, LoginPreActivity.class);
                        i.putExtra("key_from", "message");
                    }
                    startActivity(i);
                } else if ("close".equals(tag)) {
                    CallBackDialog dlg = new CallBackDialog(this,
                            REQUEST_CODE_CLOSE_TELECAST_ROOM, MainActivity.this,
                            "是否关闭直播间");
                    dlg.show();
                }
                break;
            }
            case R.id.tv_setting:
                Intent settingIntent = new Intent(this, SettingActivity.class);
                startActivity(settingIntent);
                break;
            // Asks the same question as the room button with tag "close"; a confirm reaches
            // callBack with REQUEST_CODE_CLOSE_TELECAST_ROOM.
            case R.id.iv_close_telecast:
                CallBackDialog dlg = new CallBackDialog(this,
                        REQUEST_CODE_CLOSE_TELECAST_ROOM, MainActivity.this,
                        "是否关闭直播间");
                dlg.show();
                break;

            case R.id.iv_to_chat:
                showWindow(mWholeView);
                break;

            case R.id.iv_msg_switch:
                // The icon is chosen from the visibility read before toggleMsgWindow runs, so it
                // shows the state the window is about to switch to, matching the mapping used in
                // initView.
                if (MyWindowManager.getMsgWindowVisibility() == View.VISIBLE) {
                    mMsgSwitchIv.setBackgroundResource(R.drawable.icon_open_msg1);
                } else {
                    mMsgSwitchIv.setBackgroundResource(R.drawable.icon_close_msg1);
                }

                MyWindowManager.toggleMsgWindow(this);
                break;
            case R.id.iv_share:
                openShareWindow();
                break;
            case R.id.iv_set_room_mgr:
                Intent setRoomMgrIntent = new Intent(mActivity, RoomMgrSettingActivity.class);
                startActivity(setRoomMgrIntent);
                break;
        }

    }

    /**
     * 聊天输入框
     *
     * @param parent
     */
    private void showWindow(View parent) {
        // Shows a chat input popup as wide as the display and as tall as its measured content. The
        // send button checks, in order, empty text, login and chat connection, and shows a toast
        // for the first check that fails. Otherwise it builds the sender extra JSON from the
        // current user, sends the text to the room id given as a string, and clears the field.
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.layout_input_msg, null);
        final EditText et = (EditText) view.findViewById(R.id.et_input_msg);
        Button sendBtn = (Button) view.findViewById(R.id.btn_send);
        sendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(et.getText().toString())) {
                    Toast.makeText(mActivity, "消息不能为空！", Toast.LENGTH_SHORT).show();
                } else if (!LiveTelecastManager.getInstance(mActivity).isLogin()) {
                    Toast.makeText(mActivity, "您还没有登入", Toast.LENGTH_SHORT).show();
                } else if (!RongCloudChatMgr.getInstance().isConnected()) {
                    Toast.makeText(mActivity, "与聊天服务器断开，无法发送消息", Toast.LENGTH_SHORT).show();
                } else if (LiveTelecastManager.getInstance(mActivity).isLogin() && RongCloudChatMgr.getInstance().isConnected()) {
                    String extra = JsonCreater.getCommonMsgExtraJson(LiveTelecastManager.getInstance(mActivity).getUserDao().getUser_id(),
                            RongCloudChatMgr.getInstance().getRongCloudUserId(),
                            LiveTelecastManager.getInstance(mActivity).getUserDao().getNickName(),
                            LiveTelecastManager.getInstance(mActivity).getUserDao().getAvatar());
                    RongCloudChatTool.sendChatRoomTextMsg(mHandler, RongCloudChatMgr.getInstance().getRongCloudUserId(),
                            MultiUserChatMgr.getInstance().getRoomId() + "", et.getText().toString(), extra);
                    et.setText("");
                }


            }
        });
        // Height comes from getHeight, which measures the not-yet-attached view without limits.
        popupWindow = new PopupWindow(view, this.getWindowManager().getDefaultDisplay().getWidth(),
                MainActivity.getHeight(view));
        // Focusable lets the EditText take keyboard input. The background drawable, set together
        // with outside touch, lets a tap outside dismiss the popup. SOFT_INPUT_ADJUST_RESIZE
        // resizes the window to make room for the keyboard.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(mWholeView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        et.requestFocus();
        // Posting with a 0 delay runs showSoftInput after the current message, once the popup has
        // been added and focus requested.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager manager = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                manager.showSoftInput(et, 0);
            }

        }, 0);

    }


    /**
     * Resets the header and room button to the logged-out state. onAlreadyLogined posts it and
     * onDestroy removes it.
     */
    private Runnable mDelayRun = new Runnable() {

        @Override
        public void run() {
            Log.e("LiveDebug", "mDelayRun");
            mLogoutTv.setVisibility(View.GONE);
            mUserNameTv.setVisibility(View.GONE);
            mLoginBtn.setVisibility(View.VISIBLE);
            mUserHeaderIv.setImageResource(R.drawable.personmal_head);
            mTelecastRoomBtn.setTag("create");
            mTelecastRoomBtn.setText("创建直播间");
        }

    };

    /**
     * 禁言
     */
    private void muteSomeOne(int mutedUserId) {
        // Sends the mute request for the current room with post type 65656; the wait dialog stays
        // up until onSuccess or onFail handles that type.
        showWait();
        String params = JsonCreater.createMuteSomeoneJson((int)MultiUserChatMgr.getInstance().getRoomId(), mutedUserId);
        mHttpUtils.excuteHttpPost(mActivity, params, 65656, "http://api.streamapp.example", "/zhibo/mute/");
    }

    /**
     * 设置房管
     */
    private void setRoomMgr(int targetUserId, String targetNickName, String action) {
        // action is "add" or "remove", as chosen in showSetRoomMgrWindow; the reply comes back
        // with post type 65657.
        showWait();
        String params = JsonCreater.createSetRoomMgr((int)MultiUserChatMgr.getInstance().getRoomId(), targetUserId, targetNickName, action);
        mHttpUtils.excuteHttpPost(mActivity, params, 65657, "http://api.streamapp.example", "/zhibo/room/admin/");
    }


    /**
     * Popup for acting on a chat sender. The manager label shows the remove text when the sender
     * id is already in UserIdentifyMgr's room-manager map, and the click checks the map again at
     * that moment to choose "remove" or "add". Muting is refused with a TipDialog for senders in
     * the super or patrol id maps. Every action dismisses the popup first.
     */
    private void showSetRoomMgrWindow(View parent, final ChatMessage msg) {
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.layout_set_room_mgr_window, null);
        TextView nickNameTv = (TextView) view.findViewById(R.id.tv_nick_name);
        TextView setRoomMgrTv = (TextView) view.findViewById(R.id.tv_set_room_mgr);
        TextView muteSomeOneTv = (TextView) view.findViewById(R.id.tv_mute_some_one);
        TextView cancelTv = (TextView) view.findViewById(R.id.tv_cancel);
        nickNameTv.setText(msg.getMsgFrom());
        if (UserIdentifyMgr.getInstance(mActivity).getRoomMagIdList().containsKey(msg.getFromUserId())) {
            setRoomMgrTv.setText("取消房管");
        } else {
            setRoomMgrTv.setText("设为房管");
        }
        muteSomeOneTv.setText("禁言");
        final PopupWindow popupWindow = new PopupWindow(view, this.getWindowManager().getDefaultDisplay().getWidth(),
                MainActivity.getHeight(view));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mWholeView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        cancelTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        setRoomMgrTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (UserIdentifyMgr.getInstance(mActivity).getRoomMagIdList().containsKey(msg.getFromUserId())) {
                    setRoomMgr(msg.getFromUserId(), msg.getMsgFrom(), "remove");
                } else {
                    setRoomMgr(msg.getFromUserId(), msg.getMsgFrom(), "add");
                }
            }
        });
        muteSomeOneTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (UserIdentifyMgr.getInstance(mActivity).getSuperTubeIdList().containsKey(msg.getFromUserId())
                        || UserIdentifyMgr.getInstance(mActivity).getPatrolTubeIdList().containsKey(msg.getFromUserId())) {
                    TipDialog dlg = new TipDialog(mActivity, "别这样，大家都是管理员", "放过他");
                    dlg.show();
                } else {
                    muteSomeOne(msg.getFromUserId());
                }
            }
        });
    }

    /**
     * Measures with UNSPECIFIED specs, so the result is the width the view asks for with no parent
     * limit. It calls measure on the view, replacing any earlier measurement.
     */
    public static int getWidth(View view) {
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        int width = view.getMeasuredWidth();
        return width;
    }

    /**
     * Same unlimited measurement as getWidth, but returns the height; both popups use it so that
     * their height wraps their content.
     */
    public static int getHeight(View view) {
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        int height = view.getMeasuredHeight();
        return height;
    }

    /**
     * Dispatches on the post type given to excuteHttpPost. 65570 resets the header to logged out.
     * 65641 is the room close sent by the close dialogs, the logout path, the refusal dialog and
     * closeTelecastOnFail. 65651 stores a host, and 65656 and 65657 answer mute and room-manager
     * requests. Other types are ignored.
     */
    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {
        switch (postType) {
            case 65570:
                dissmissWait();
                mLogoutTv.setVisibility(View.GONE);
                mUserNameTv.setVisibility(View.GONE);
                mLoginBtn.setVisibility(View.VISIBLE);
                mUserHeaderIv.setImageResource(R.drawable.personmal_head);
                break;
            case 65641:
                try {
                    // A closed room resets the panels, stops the float window service, clears the
                    // room-opened flag and sets the online count back to 1. Exceptions are caught
                    // so that dissmissWait below still runs.
                    FloatWindowMsgViewNew.unregisterOnProcessPacketListener(this);
                    FloatWindowMsgViewNew.unregisterOnlineNumChangedListener(this);
                    mCreateRoomView.setVisibility(View.VISIBLE);
                    mLiveRoomView.setVisibility(View.GONE);
                    Intent i = new Intent(this, LivetelecastFloatWindowService.class);
                    stopService(i);
                    mTelecastRoomBtn.setTag("create");
                    mTelecastRoomBtn.setText("创建直播间");
                    TelecastUtils.getInstance(LiveTelecastApplication.getInstance()).setTelecastRoomOpened(false);
                    mOnlineNum = 1;
                    // mNeedLogout is set only by the logout confirmation, so a close started by
                    // logout goes on into logOut. The flag is cleared so that a later close does
                    // not log out.
                    if (mNeedLogout) {
                        LiveTelecastApplication.getInstance().logOut(this);
                        mNeedLogout = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dissmissWait();
                break;
           case 65651:
                if (jsonObject != null) {
                    // A missing host key still calls setRTMPIpPort, with whatever optString
                    // returns for a missing key.
                    String host = jsonObject.optString("host");
                    Log.e("LiveDebug", "rtmp_ip_port:"+host);
                    IPManager.setRTMPIpPort(host);
                }
                break;
            case 65656:
                dissmissWait();
                Toast.makeText(mActivity, "禁言成功", Toast.LENGTH_SHORT).show();
                break;
            case 65657:
                dissmissWait();
                Log.e("LiveDebug", "HTTP_SET_ROOM_MGR:"+jsonObject);
                Toast.makeText(mActivity, "操作成功", Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
                break;

        }

    }

    /**
     * dissmissWait runs first for every type. Mute and room-manager failures show the server's
     * message field in a TipDialog when an error body exists, and a generic toast otherwise. A
     * failed close clears mNeedLogout, so the user stays logged in.
     */
    @Override
    public void onFail(int postType, int errorCode, JSONObject errorResponse) {
        dissmissWait();
        switch (postType) {
            case 65570:
                Toast.makeText(this, "注销登入失败", Toast.LENGTH_SHORT).show();
                break;
            case 65641:
                Log.e("LiveDebug", "HTTP_CLOSE_LIVE_TELECAST_ROOM errorCode：" + errorCode + ",errorResponse:" + errorResponse);

                if (mNeedLogout) {
                    mNeedLogout = false;
                }
                Toast.makeText(this, "关闭直播间失败", Toast.LENGTH_SHORT).show();
                break;

            case 65656:
                dissmissWait();
                if (errorResponse != null) {
                    TipDialog dlg = new TipDialog(mActivity, errorResponse.optString("message"), "确定");
                    dlg.show();
                    return;
                }
                Toast.makeText(mActivity, "请求出错啦", Toast.LENGTH_SHORT).show();
                break;
            case 65657:
                dissmissWait();
                Log.e("LiveDebug", "HTTP_SET_ROOM_MGR errorCode:" + errorCode + ",errorResponse:" + errorResponse);
                if (errorResponse != null) {
                    TipDialog dlg = new TipDialog(mActivity, errorResponse.optString("message"), "确定");
                    dlg.show();
                    return;
                }
                Toast.makeText(mActivity, "请求出错啦", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void callBack(int resultType, String value, int position) {

    }

    @Override
    public void callBack(int resultType) {

    }

    /**
     * Called when ACTION_CONNECTION_CONFLICT arrives. Any pending reset is removed before a new
     * one is posted 50 ms later, so several conflicts in quick succession reset the screen once;
     * TipsActivity then opens with REQUEST_CODE_ALREADY_LOGINED.
     */
    public void onAlreadyLogined() {
        Log.e("LiveDebug", "onAlreadyLogined");
        if (mHandler != null) {
            mHandler.removeCallbacks(mDelayRun);
            mHandler.postDelayed(mDelayRun, 50);
        }
        startActivityForResult(new Intent(this, TipsActivity.class), REQUEST_CODE_ALREADY_LOGINED);
    }

    /**
     * True between the logout confirmation and the reply to its close request; onSuccess then logs
     * out, while onFail only clears it.
     */
    private boolean mNeedLogout;

    /**
     * Answer from CallBackDialog: resultType 1 counts as confirm, and any other value does
     * nothing. Both request codes send the same close request, but logout also sets mNeedLogout so
     * that logging out happens only after the room has closed.
     */
    @Override
    public void callBack(int resultType, int requestCode) {
        if (resultType == 1) {
            if (requestCode == REQUEST_CODE_LOGOUT) {
                mNeedLogout = true;
                showWait();
                int id = (int) MultiUserChatMgr.getInstance().getRoomId();
                String params = JsonCreater.createCloseLiveRoomJson(id);
                mHttpUtils.excuteHttpPost(this, params,
                        65641, "http://api.streamapp.example",
                        "/zhibo/room/close/");
            } else if (requestCode == REQUEST_CODE_CLOSE_TELECAST_ROOM) {
                showWait();
                int id = (int) MultiUserChatMgr.getInstance().getRoomId();
                String params = JsonCreater.createCloseLiveRoomJson(id);
                mHttpUtils.excuteHttpPost(this, params,
                        65641, "http://api.streamapp.example",
                        "/zhibo/room/close/");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the screen capture consent. A cancel asks again up to three times: cancels one
        // to three call startProjection, and the fourth shows a dialog and resets the count to 0;
        // confirming that dialog sends the room close request. Other result codes are ignored.
        if (requestCode == REQUEST_CODE_START_MEDIA_PROJ) {
            if (resultCode == RESULT_OK) {
				// Needs screenWidth, screenHeight, imageReader, projectionManager and
				// mAndroid5Handler already set by initAndroid5Rec. The virtual display renders at
				// the screen's density into the reader's surface, and frames then start reaching
				// ImageAvailableListener on the capture thread.
				mediaProjection = projectionManager.getMediaProjection(resultCode, data);
			    virtualDisplay = mediaProjection.createVirtualDisplay("vd", screenWidth, screenHeight,
			    getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(), null, mAndroid5Handler);
            } else if (resultCode == RESULT_CANCELED) {
                mRetryCount++;
                if (mRetryCount > 3) {
                    TipDialog.ResultBackListener listener = new TipDialog.ResultBackListener() {

                        @Override
                        public void callBack(int resultType, int requestCode) {
                            if (resultType == 1) {
                                if (requestCode == REQUEST_CODE_STOP_TELECAST) {
                                    showWait();
                                    int id = (int) MultiUserChatMgr.getInstance().getRoomId();
                                    String params = JsonCreater.createCloseLiveRoomJson(id);
                                    mHttpUtils.excuteHttpPost(mActivity, params,
                                            65641, "http://api.streamapp.example",
                                            "/zhibo/room/close/");
                                }
                            }
                        }

                        @Override
                        public void callBack(int resultType) {

                        }

                    };
                    TipDialog dlg = new TipDialog(mActivity, listener, REQUEST_CODE_STOP_TELECAST, "您拒绝了主播助手获取您的屏幕画面，直播将停止", "确定");
                    dlg.show();
                    mRetryCount = 0;
                } else {
                    startProjection();
                }
            }
        }

    }

    /**
     * Records the start time for the screenshot interval and asks the system for capture consent
     * with REQUEST_CODE_START_MEDIA_PROJ. A null intent or any exception, including one from an
     * unset projectionManager, closes the room through closeTelecastOnFail, reports the reason
     * through StatUtil and tells the user that broadcasting has stopped.
     */
    private void startProjection() {
        mTelecastTime = System.currentTimeMillis();
            try {
                Intent createScreenCaptureIntent = projectionManager.createScreenCaptureIntent();
                if (createScreenCaptureIntent != null) {
                    startActivityForResult(createScreenCaptureIntent, REQUEST_CODE_START_MEDIA_PROJ);
                } else {
                    closeTelecastOnFail();
                    StatUtil.reportTelecastInfo(3000, "ANDROID5_SCREEN_SHOT", "createScreenCaptureIntent return null");
                    TipDialog dlg = new TipDialog(mActivity, null, -1, "您的手机获取屏幕数据时出现问题，直播已停止", "确定");
                    dlg.show();
                }
            } catch (Exception e) {
                StatUtil.reportTelecastInfo(3000, "ANDROID5_SCREEN_SHOT", e.toString());
                closeTelecastOnFail();
                TipDialog dlg = new TipDialog(mActivity, null, -1, "您的手机获取屏幕数据时出现问题，直播已停止", "确定");
                dlg.show();
                e.printStackTrace();
            }

    }

    @Override
    public void processPacket(final ChatMessage chatMsg) {
        try {
            // Filters packets before listing them. System messages are dropped unless the sender
            // id is tt_10000. Rare gifts are dropped when a user object exists and the receiver is
            // someone else. close_room system messages are dropped. All other packets are appended
            // on the main thread through mHandler.
            if ("system".equals(chatMsg.getMtype()) && !"tt_10000".equals(chatMsg.getMsgSenderId())) {

            } else if ("gift".equals(chatMsg.getMtype()) && "rare".equals(chatMsg.getGiftType())
                    && LiveTelecastManager.getInstance(mActivity).getUserDao() != null && chatMsg.getRecvGiftUserId() != LiveTelecastManager.getInstance(mActivity).getUserDao().getUser_id()) {

            } else {
                if ("system".equals(chatMsg.getMtype()) && "close_room".equals(chatMsg.getSysType())) {

                } else {
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The list is emptied when it holds more than 100 items: the 101st
                                // message still appends, and the 102nd clears the list and leaves
                                // it holding just that one message.
                                if (mMsgList.size() > 100) {
                                    mMsgList.clear();
                                }
                                mMsgList.add(chatMsg);
                                mAdapter.notifyDataSetChanged();
                                // Selecting position size, one past the last index, scrolls the
                                // list to its end.
                                mLv.setSelection(mMsgList.size());
                                // For a gift to the logged-in user, only the matching item's count
                                // is redrawn, read from GiftInfosManager's map, or 0 when the id
                                // is absent; the map itself is not changed here.
                                if ("gift".equals(chatMsg.getMtype())
                                        && LiveTelecastManager.getInstance(mActivity).getUserDao() != null
                                        && chatMsg.getRecvGiftUserId() == LiveTelecastManager.getInstance(mActivity).getUserDao().getUser_id()) {
                                    if (mGiftViews != null) {
                                        for (int i = 0; i < mGiftViews.size(); i++) {
                                            View v = mGiftViews.get(i);
                                            if ((Integer) v.getTag() == chatMsg.getSentGiftId()) {
                                                TextView giftNumTv = (TextView) v.findViewById(R.id.tv_gift_num);
                                                int num = 0;
                                                if (GiftInfosManager.getInstance(mActivity).
                                                        getReceivedGiftsMap().containsKey(chatMsg.getSentGiftId())) {
                                                    num = GiftInfosManager.getInstance(mActivity).
                                                            getReceivedGiftsMap().get(chatMsg.getSentGiftId());
                                                }
                                                giftNumTv.setText("（" + num + "）");
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onOnlineNumChanged(final int count) {
        // The static count is stored at once and only the label text is posted to the main thread;
        // ACTION_CREATE_ROOM_SUCCESS and initView read the stored value.
        mOnlineNum = count;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOnlineNumTv.setText("（在线：" + count + "）");
                }
            });
        }
    }

    
    /**
     * Runs on the capture thread for each frame. It takes the newest image, copies plane 0 into
     * rgbaData and hands the buffer to WeRec.PushVideoData together with the stride in pixels.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @SuppressLint("NewApi")
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                image = reader.acquireLatestImage();
                if (image != null) {
                    int format = image.getFormat();
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int pixelStride = image.getPlanes()[0].getPixelStride();
                    int rowStride = image.getPlanes()[0].getRowStride();
                    // Rows may carry padding beyond width × 4 bytes, and stride is the row length
                    // in pixels including that padding. Example: width 736, pixelStride 4 and
                    // rowStride 3008 give rowPadding 64 and stride 736 + 16 = 752, so len is 752 ×
                    // 416 × 4 = 1,251,328.
                    int rowPadding = rowStride - pixelStride * width;
                    int stride = width + rowPadding / pixelStride;

                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    int len = stride * height * 4;
                    // Sized from the first frame only and reused afterwards; frames from the same
                    // reader share the same geometry.
                    if (rgbaData == null) {
                        rgbaData = new byte[len];
                    }
                    // The last row of the plane may have no padding after it, so the buffer can
                    // hold fewer bytes than rgbaData; only the bytes it holds are copied.
                    buffer.get(rgbaData, 0, Math.min(rgbaData.length, buffer.remaining()));
                    // The buffer passed on is in padded rows, so its row length is stride pixels
                    // rather than width.
                    WeRec.PushVideoData(rgbaData, stride);
                    // Closing here returns the Image to the reader. If an exception is thrown
                    // before this line, the catch below closes the image.
                    image.close();
                    // The upload flag is read on every frame. While it is set, a frame is sent as
                    // a screenshot only once 240000 ms have passed since mTelecastTime, and
                    // mTelecastTime is then moved to now.
                    if (LivetelecastFloatWindowService.getUploadScreenShotFlag()) {
                        if (System.currentTimeMillis() - mTelecastTime >= 240000) {
                            if (rgbaData != null) {
                                WeRec.ScreenShotOneFrameCallback(rgbaData, rgbaData.length, width, height, stride);
                            }
                            mTelecastTime = System.currentTimeMillis();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                if (image != null) {
                    image.close();
                }
            }
        }
    }

}
