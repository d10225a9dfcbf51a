/*
 * Splash screen that checks the saved session in the "werec" preferences and either opens
 * MainActivity after one second or first restores the saved login and connects the RongIM chat
 * client. The restore path rebuilds the user and session objects into LiveTelecastManager. It then
 * connects with a cached chat token or fetches one over HTTP, and the reply comes back through
 * onSuccess or onFail. Connect success, connect error and HTTP failure cancel the timer and open
 * MainActivity after one second, and the failures clear the restored login first. If none of these
 * arrives, the timer task drops the login and opens MainActivity itself.
 */
package com.galvito.livetelecast.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.model.SessionDao;
import com.galvito.livetelecast.model.UserDao;
import com.galvito.livetelecast.rongcloudchat.RongCloudChatMgr;
import com.galvito.livetelecast.service.RongCloudService;
import com.galvito.livetelecast.utils.HttpUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class StartActivity extends BaseActivity {
	long startTime = 0;
	Handler handler = new Handler();
	public static DisplayImageOptions options;
	private Context instance;
	private Timer mTimer;
	private static final String SHARE_PREF_NAME = "update_tag";

	private String mUserName;
	private String mUserPwd;
	SharedPreferences pref;
	HttpUtils httpUtils;
	private ImageView iv_splash;
	private String imageUri = "http://dl.livecast.example/static/app/start_bg.png";

	private SharedPreferences mSharePref;

	/**
	 * Counts the one-second ticks of the fallback timer task; only that task, on the timer's
	 * thread, changes it.
	 */
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_page);
		httpUtils = new HttpUtils(this);
		instance = this;
		iv_splash = (ImageView) findViewById(R.id.iv_splash);
		handler = new Handler();
		// Static, so it is rebuilt on every launch of this screen; images are cached on disk but
		// not in memory and decoded as RGB_565, at two bytes per pixel.
		options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		pref = getSharedPreferences("werec", Context.MODE_PRIVATE);
		Log.e("devlog", "USER_SESSION set:" + !"".equals(pref.getString("user_session", "")));
		// An empty or missing user_session means there is nothing to restore, so MainActivity
		// opens after one second with no login.
		if ("".equals(pref.getString("user_session", ""))) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 开启程序
					Intent intent = new Intent(StartActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}, 1000);
		} else {
			// A stored session exists but the manager reports no login, so the login is rebuilt
			// from preferences before the token is requested, because the token key is built from
			// the restored user id.
			if (!LiveTelecastManager.getInstance(this).isLogin()) {
				initLoginInfo();
				startService(new Intent(instance, RongCloudService.class));
				getRongCloudToken();
			} else {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 开启程序
						Intent intent = new Intent(StartActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					}
				}, 1000);
			}

		}

		// The timer runs in every branch, including the plain one-second path. It is cancelled in
		// onDestroy and as soon as a chat connect or token reply takes over opening the main screen.
		mTimer = new Timer();

		// After about five seconds without progress, drop the login and open the main screen
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// The task first runs at time zero and count starts at 0, so this first holds on
				// the seventh run, about six seconds in. It then clears the login and opens
				// MainActivity, unless a connect or token callback has cancelled it first.
				if (count > 5) {
					LiveTelecastManager.getInstance(instance).setUserDao(null);
					LiveTelecastManager.getInstance(instance).setSessionDao(null);
					Intent intent = new Intent(StartActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}

				count++;
			}

		};
		// The first run is immediate, then one every 1000 ms on the timer's own thread.
		mTimer.schedule(task, 0, 1000);

	}

	@Override
	protected void onDestroy() {

		if (mTimer != null) {
			try {
				mTimer.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onDestroy();
	}

	/**
	 * Copies the saved profile and session from the werec preferences into LiveTelecastManager; a
	 * missing string becomes empty and a missing user_id becomes 0.
	 */
	private void initLoginInfo() {
		UserDao userDao = new UserDao();
		userDao.setAvatar(pref.getString("user_avatar", ""));
		userDao.setBigAvatar(pref.getString("user_big_avatar", ""));
		userDao.setChannel(pref.getString("user_channel", ""));
		userDao.setCover(pref.getString("user_cover", ""));
		userDao.setCreate_time(pref.getString("user_create_time", ""));
		userDao.setEmail(pref.getString("user_email", ""));
		userDao.setEmail_verified(pref.getString("user_email_verified", ""));
		userDao.setGender(pref.getString("user_gender", ""));
		userDao.setMobile(pref.getString("user_mobile", ""));
		userDao.setMobile_verified(pref.getString("user_mobile_verified", ""));
		userDao.setStatus_text(pref.getString("user_status_text", ""));
		userDao.setUpdate_time(pref.getString("user_update_time", ""));
		userDao.setUser_id(pref.getInt("user_id", 0));
		userDao.setUser_ip(pref.getString("user_ip", ""));
		userDao.setNickName(pref.getString("user_nickname", ""));
		LiveTelecastManager.getInstance(this).setUserDao(userDao);

		SessionDao sessionDao = new SessionDao();

		sessionDao.setSession_id(pref.getString("user_session", ""));
		sessionDao.setExpire_time(pref.getString("user_session_time", ""));
		LiveTelecastManager.getInstance(this).setSessionDao(sessionDao);
	}

	/**
	 * Looks for a chat token cached in the application preferences under the user id plus
	 * "_rc_token", e.g. "42_rc_token" for user 42. With none cached, it posts a request whose
	 * reply arrives in onSuccess or onFail. Otherwise it restores the cached chat user id and
	 * connects at once. It does nothing if no user is set.
	 */
	private void getRongCloudToken() {
		if (null != LiveTelecastManager.getInstance(this).getUserDao()) {
			String token = LiveTelecastApplication.getInstance().getSharedPreferences()
					.getString(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_rc_token", "");
			Log.e("devlog", "token set:" + !"".equals(token));
			if ("".equals(token)) {
				if (null != handler) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							httpUtils.excuteHttpPost(instance, "", 65654,
									"https://api.livecast.example", "/users/rongcloud/token/");
						}
					});
				}
			} else {
				String rcUserId = LiveTelecastApplication.getInstance().getSharedPreferences()
						.getString(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_rc_userid", "");
				Log.e("devlog", "rcUserId:" + rcUserId);
				RongCloudChatMgr.getInstance().setRongCloudUserId(rcUserId);
				httpGetTokenSuccess(token);
			}
		}
	}

	/**
	 * Drops any existing RongIM connection, then connects with the given token, and the callback
	 * picks the next step. A rejected token is cleared and fetched again. Success keeps the login
	 * and error drops it, and both cancel the fallback timer and open MainActivity after one
	 * second.
	 */
	private void httpGetTokenSuccess(String token) {
		try {
			if (null != RongIM.getInstance() && null != RongIM.getInstance().getRongIMClient()) {
				RongIM.getInstance().getRongIMClient().disconnect();
			}
			RongIM.connect(token, new RongIMClient.ConnectCallback() {
				@Override
				public void onTokenIncorrect() {
					Log.e("devlog", "----connect onTokenIncorrect--");
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The timer or an error path may have dropped the user meanwhile; then there is no
					// token to clear and getRongCloudToken does nothing.
					if (null != LiveTelecastManager.getInstance(instance).getUserDao()) {
						LiveTelecastApplication.getInstance().getSharedPreferences().edit().putString(
								LiveTelecastManager.getInstance(instance).getUserDao().getUser_id() + "_rc_token", "")
								.commit();
					}
					// The cached token is now empty, so this goes to the HTTP request instead of
					// reconnecting with the same token.
					getRongCloudToken();
				}

				@Override
				public void onSuccess(String userId) {
					// Cancelling here stops the fallback task from clearing the login that just
					// connected.
					mTimer.cancel();
					dissmissWait();
					Toast.makeText(instance, "登入成功", Toast.LENGTH_SHORT).show();
					Log.d("devlog", "----connect onSuccess userId----:" + userId);
					RongCloudChatMgr.getInstance().setConnected(true);
					// 开启程序
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// 开启程序
							Intent intent = new Intent(StartActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
					}, 1000);

				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					mTimer.cancel();
					dissmissWait();
					Toast.makeText(instance, "登入失败", Toast.LENGTH_SHORT).show();
					Log.e("devlog", "----connect onError ErrorCode----:" + errorCode);
					LiveTelecastManager.getInstance(instance).setUserDao(null);
					LiveTelecastManager.getInstance(instance).setSessionDao(null);
					// 开启程序
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(StartActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
					}, 1000);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onSuccess(int postType, JSONObject jsonObject) {
		switch (postType) {
		case 65654:
			if (jsonObject != null) {
				Log.e("devlog", "HTTP_GET_RONG_CLOUD_TOKEN received");
				String token = jsonObject.optString("rc_token");
				String userId = jsonObject.optString("rc_user_id");
				RongCloudChatMgr.getInstance().setRongCloudUserId(userId);
				if (null != LiveTelecastManager.getInstance(this).getUserDao()) {
					LiveTelecastApplication.getInstance().getSharedPreferences().edit().putString(
							LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_rc_token", token)
							.commit();
					LiveTelecastApplication.getInstance().getSharedPreferences().edit().putString(
							LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_rc_userid", userId)
							.commit();
				}
				httpGetTokenSuccess(token);
			}
			break;
		}

	}

	@Override
	public void onFail(int postType, int errorCode, JSONObject errorResponse) {
		switch (postType) {
		case 65654:
			Log.e("devlog", "HTTP_GET_RONG_CLOUD_TOKEN errorCode:" + errorCode + ",errorResponse:" + errorResponse);
			if (errorResponse != null) {
				Toast.makeText(instance, "登录失败，" + errorResponse, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(instance, "请求出错啦", Toast.LENGTH_SHORT).show();
			}
			mTimer.cancel();
			LiveTelecastManager.getInstance(instance).setUserDao(null);
			LiveTelecastManager.getInstance(instance).setSessionDao(null);
			// 开启程序
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(StartActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}, 1000);
			dissmissWait();
			break;
		}
	}

}
