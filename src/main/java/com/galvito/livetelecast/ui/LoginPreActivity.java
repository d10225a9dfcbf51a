/*
 * Runs a login screen that signs the user in either with a mobile number and password or through
 * QQ, Weibo or WeChat OAuth, and posts each result to the backend through HttpUtils. Each request
 * carries an integer code, and the reply comes back through onSuccess or onFail, which switch on
 * that code to choose the next step. Phone login saves the user and session to preferences and the
 * shared manager, then reuses or fetches a chat token and connects RongIM before finishing.
 * Third-party login stores the user and session in the manager, then returns a result or opens
 * MainActivity, depending on the key_from extra. The static instance is set in onCreate and
 * cleared in onDestroy, and the later callbacks use it as their context.
 */
package com.galvito.livetelecast.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.model.SessionDao;
import com.galvito.livetelecast.model.StatsEntity;
import com.galvito.livetelecast.model.UserDao;
import com.galvito.livetelecast.rongcloudchat.RongCloudChatMgr;
import com.galvito.livetelecast.service.RongCloudService;
import com.galvito.livetelecast.utils.Constants;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.IntentUtils;
import com.galvito.livetelecast.utils.JsonCreater;
import com.galvito.livetelecast.utils.ParseUtils;
import com.galvito.livetelecast.utils.Utils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * pref, iwxApi, showWait, dissmissWait and the onSuccess/onFail overrides are not declared in this
 * class, so they come from BaseActivity.
 */
public class LoginPreActivity extends BaseActivity implements View.OnClickListener {
	private EditText loginAccount;
	private EditText loginPassword;
	private Button loginButton;
	private ImageButton loginQq;
	private ImageButton loginWechat;
	private ImageButton loginMicroblog;
	private TextView loginForgetPassWord;
	private ImageButton loginRetrun;
	private TextView loginNotAccout;

	/**
	 * The key_from extra is stored in mFrom and compared against these values after a third-party
	 * login. Only upload and message change the outcome; any other value, or no extra at all,
	 * takes the default route to MainActivity.
	 */
	public static final String VALUE_FROM_UPLOAD = "upload";
	public static final String VALUE_FROM_GIVE = "give";
	public static final String VALUE_FROM_MINE = "mine";
	public static final String VALUE_FROM_MESSAGE = "message";
	public static final String VALUE_FROM_SHARE = "share";
	public static final String VALUE_JUMP_HISTORY = "VALUE_JUMP_HISTORY";
	public static final String KEY_FROM = "key_from";

	/**
	 * These are preference keys written after a successful phone login. USER_NAME is also read
	 * back in initView to prefill the account field, and USER_PSD is only ever removed.
	 */
	public static final String USER_AVATAR = "user_avatar";
	public static final String USER_BIG_AVATAR = "user_big_avatar";
	public static final String USER_CHANNEL = "user_channel";
	public static final String USER_COVER = "user_cover";
	public static final String USER_CREATE_TIME = "user_create_time";
	public static final String USER_EMAIL = "user_email";
	public static final String USER_EMAIL_VERIFIED = "user_email_verified";
	public static final String USER_GENDER = "user_gender";
	public static final String USER_ID = "user_id";
	public static final String USER_IP = "user_ip";
	public static final String USER_MOBILE = "user_mobile";
	public static final String USER_MOBILE_VERIFIED = "user_mobile_verified";
	public static final String USER_NAME = "user_name";
	public static final String USER_NICK_NAME = "user_nickname";
	public static final String USER_PSD = "user_psd";
	public static final String USER_SESSION = "user_session";
	public static final String USER_SESSION_TIME = "user_session_time";
	public static final String USER_STATUS_TEXT = "user_status_text";
	public static final String USER_UPDATE_TIME = "user_update_time";

	/**
	 * The QQ callback overwrites this field; the WeChat branch of onSuccess declares a local
	 * variable with the same name instead.
	 */
	private String openid = "";
	QQAuth mQQAuth;
	Tencent mTencent;
	private HttpUtils httpUtils;
	LoginWxReceiver loginWxReceiver;
	/**
	 * Set in onCreate and cleared in onDestroy. The RongIM callbacks and the posted token request
	 * use it, so they only work while this activity is alive.
	 */
	public static LoginPreActivity instance;
	private String mFrom;
	AuthInfo mAuthInfo;
	SsoHandler mSsoHandler;
	private String mAccount, mPwd;
	/**
	 * Set just before each third-party backend post. The 65653 reply reads it to tag the
	 * registration statistic when the server reports a new user.
	 */
	private String curChannel = "";

	@Override
	protected void init() {
	}

	private Handler mHandler;

	private ParseUtils parseUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_pre);
		// Assigned first, so that any callback that runs later already finds the current activity.
		instance = this;
		mFrom = getIntent().getStringExtra(KEY_FROM);
		httpUtils = new HttpUtils(this);
		mHandler = new Handler();
		parseUtils = new ParseUtils();
		// Both QQ objects are built with the same app id. login_QQ signs in through mQQAuth, and
		// mTencent is only used to forward activity results.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
		mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
		mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.redirect.example",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// The SsoHandler has to exist before onActivityResult runs, because the Weibo
		// authorization result is delivered there.
		mSsoHandler = new SsoHandler(LoginPreActivity.this, mAuthInfo);
		loginWxReceiver = new LoginWxReceiver();
		IntentFilter login_wx_filter = new IntentFilter();
		login_wx_filter.addAction("LOGIN_WX_SUCCESS");
		// The receiver is registered with Constants.PERMISSION_BROADCAST, so only senders that
		// hold that permission reach it. onDestroy unregisters it, so this registration and that
		// call must stay paired.
		registerReceiver(loginWxReceiver, login_wx_filter, Constants.PERMISSION_BROADCAST, null);
		initView();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(loginWxReceiver);
		instance = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each SDK's sign-in screen reports back through the activity result, so the result is
		// forwarded to both. Without this, the QQ listener and AuthDialogListener would not be
		// called.
		mTencent.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initView() {
		loginAccount = (EditText) findViewById(R.id.et_login_pre_account);
		loginPassword = (EditText) findViewById(R.id.et_login_pre_password);
		loginButton = (Button) findViewById(R.id.bt_pre_login);
		loginQq = (ImageButton) findViewById(R.id.ib_pre_login_method_qq);
		loginWechat = (ImageButton) findViewById(R.id.ib_pre_login_method_weixin);
		loginMicroblog = (ImageButton) findViewById(R.id.ib_pre_login_method_weibo);
		loginForgetPassWord = (TextView) findViewById(R.id.tv_login_forget_password);
		loginRetrun = (ImageButton) findViewById(R.id.ib_login_return);
		loginNotAccout = (TextView) findViewById(R.id.tv_login_not_accout);

		loginButton.setOnClickListener(this);
		loginQq.setOnClickListener(this);
		loginWechat.setOnClickListener(this);
		loginRetrun.setOnClickListener(this);
		loginMicroblog.setOnClickListener(this);
		loginNotAccout.setOnClickListener(this);
		loginForgetPassWord.setOnClickListener(this);

		// Prefills the account field with the number saved by the last successful phone login, or
		// leaves it empty.
		loginAccount.setText(pref.getString(USER_NAME, ""));
	}

	public void onResume() {
		// The page label passed to onPageStart must match the one passed to onPageEnd in onPause,
		// so the analytics library can pair the two calls.
		MobclickAgent.onPageStart("登陆页面");
		super.onResume();
	}

	public void onPause() {
		MobclickAgent.onPageEnd("登陆页面");
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_login_return:
			finish();
			break;
		// 手机登陆
		case R.id.bt_pre_login:
			String useLoginAccout = loginAccount.getText().toString();
			String useLoginPassword = loginPassword.getText().toString();
			mAccount = useLoginAccout;
			mPwd = useLoginPassword;
			// Checks run in this order: empty account, empty password, password shorter than 6,
			// then account not a mobile number. The first failure marks its field and breaks. For
			// example, account "138" with password "abc" is rejected for length (3 < 6) before the
			// number check runs.
			if (TextUtils.isEmpty(useLoginAccout)) {
				loginAccount.setError(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.login_user_hint) + "</font>"));
				loginAccount.requestFocus();
				break;
			}
			if (TextUtils.isEmpty(useLoginPassword)) {
				loginPassword.setError(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.login_pass_hint) + "</font>"));
				loginPassword.requestFocus();
				break;
			}
			if (useLoginPassword.length() < 6) {
				loginPassword.setError(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.pwd_length) + "</font>"));
				loginPassword.requestFocus();
				break;
			}
			if (!Utils.isMobileNO(useLoginAccout)) {
				loginAccount.setError(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.login_wrong_num) + "</font>"));
				loginAccount.requestFocus();
				break;
			}
			// The earlier check already broke out for non-mobile accounts, so this condition holds
			// by this point and loginString is always built.
			String loginString = "";
			if (Utils.isMobileNO(useLoginAccout)) {
				loginString = JsonCreater.buildLoginJson(useLoginAccout, useLoginPassword);
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showWait();
				}
			});
			// Code 65538 routes the server's reply to the phone-login case in onSuccess or onFail.
			httpUtils.excuteHttpPost(this, loginString, 65538, "http://api.service.example", "/users/login/");
			break;
		// 忘记密码
		case R.id.tv_login_forget_password:
			Intent intent = new Intent(this, FindPsdActivity.class);
			intent.putExtra("isForgetPsd", true);
			startActivity(intent);
			break;
		// 没有账号
		case R.id.tv_login_not_accout:
			IntentUtils.startActivity(this, RegisterWriterVerificationCodeActivity.class);
			break;
		case R.id.ib_pre_login_method_weixin:
			loginToWX();
			break;
		case R.id.ib_pre_login_method_qq:
			login_QQ();
			break;
		case R.id.ib_pre_login_method_weibo:
			// Starts Weibo authorization; the outcome arrives in AuthDialogListener once
			// onActivityResult forwards it.
			mSsoHandler.authorize(new AuthDialogListener());

			break;

		default:
			break;
		}
	}

	/**
	 * Handles the Weibo authorization result. A valid token is sent to the backend's OAuth login,
	 * and an invalid token, cancellation or error only shows a toast.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// A valid token is sent as the uid, the token, expires_in from the bundle, the channel
			// name "weibo" and the string from Utils.readMetaDataFromApplication. The request uses
			// code 65653, the same code as the QQ and WeChat logins.
			if (mAccessToken.isSessionValid()) {
				String q_channel = Utils.readMetaDataFromApplication(LoginPreActivity.this);
				String loginString = JsonCreater.thirdPartyLogin(values.getString("uid"), mAccessToken.getToken(), values.getInt("expires_in"), "weibo", q_channel);
				curChannel = "weibo";
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showWait();
					}
				});
				httpUtils.excuteHttpPost(LoginPreActivity.this, loginString, 65653, "http://api.service.example", "/users/oauth2/login/");

			} else {
				// When the token is not valid, the failure toast adds the "code" value from the
				// bundle if one is present.
				String code = values.getString("code");
				String message = "登录失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}

				Toast.makeText(LoginPreActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginPreActivity.this, "取消登录", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginPreActivity.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only sends the authorization request, and shows a toast instead if WeChat is not installed.
	 * The answer comes back as the LOGIN_WX_SUCCESS broadcast handled by LoginWxReceiver. Any
	 * exception is printed and otherwise ignored.
	 */
	public void loginToWX() {
		try {
			if (!iwxApi.isWXAppInstalled()) {
				Toast.makeText(LoginPreActivity.this, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
			} else {
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "live_telecast";
				iwxApi.sendReq(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void login_QQ() {
		// An existing valid QQ session is logged out first, so each tap starts a new
		// authorization.
		if (null != mQQAuth && mQQAuth.isSessionValid()) {
			mQQAuth.logout(LoginPreActivity.this);
		}
		IUiListener listener = new IUiListener() {

			public void onError(UiError error) {
			}

			public void onComplete(Object response) {
				Log.e("LoginDebug", "login_QQ onComplete");
				try {
					String q_channel = Utils.readMetaDataFromApplication(LoginPreActivity.this);

					// The QQ response is cast to a JSONObject, and openid, access_token and
					// expires_in are read from it. If any of these is missing, getString or getInt
					// throws and the catch skips the backend call.
					openid = ((JSONObject) response).getString("openid");
					String access_token = ((JSONObject) response).getString("access_token");
					int expires_in = ((JSONObject) response).getInt("expires_in");

					String loginString = JsonCreater.thirdPartyLogin(openid, access_token, expires_in, "qq", q_channel);
					curChannel = "qq";
					showWait();
					httpUtils.excuteHttpPost(LoginPreActivity.this, loginString, 65653, "http://api.service.example",
							"/users/oauth2/login/");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onCancel() {
			}
		};
		// Requests the "all" scope; the listener above receives the result.
		mQQAuth.login(LoginPreActivity.this, "all", listener);

	}

	/**
	 * 获取融云token
	 * */
	private void getRongCloudToken() {
		// Looks up the chat token stored under the user id plus "_rc_token"; for user 42 the key
		// is "42_rc_token". An empty value triggers request 65654, and a stored value is reused
		// together with its "_rc_userid" entry to connect directly. If the manager holds no user,
		// nothing happens.
		if (LiveTelecastManager.getInstance(this).getUserDao() != null) {
			String token = LiveTelecastApplication.getInstance().getSharedPreferences().getString("" + LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_rc_token", "");
			if ("".equals(token)) {
				if (mHandler != null) {
					// The request is posted to mHandler, which was created on the UI thread in
					// onCreate, and it uses the static instance as its callback target.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							httpUtils.excuteHttpPost(LoginPreActivity.instance, "", 65654, "http://api.service.example",
									"/users/rongcloud/token/");
						}
					});
				}
			} else {
				String rcUserId = LiveTelecastApplication.getInstance().getSharedPreferences()
						.getString("" + LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_rc_userid", "");
				Log.e("LoginDebug", "rcUserId:" + rcUserId);
				RongCloudChatMgr.getInstance().setRongCloudUserId(rcUserId);
				httpGetTokenSuccess(token);
			}
		}
	}

	/**
	 * 获取到融云token 连接
	 * */
	private void httpGetTokenSuccess(String token) {
		try {
			// Any existing RongIM client connection is closed before connecting with the new
			// token.
			if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
				RongIM.getInstance().getRongIMClient().disconnect();
			}

			RongIM.connect(token, new RongIMClient.ConnectCallback() {
				@Override
				public void onTokenIncorrect() {
					Log.e("LoginDebug", "----connect onTokenIncorrect--");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					LiveTelecastApplication.getInstance().getSharedPreferences().edit().putString("" + LiveTelecastManager.getInstance(instance).getUserDao().getUser_id() + "_rc_token", "")
							.commit();
					getRongCloudToken();
				}

				@Override
				public void onSuccess(String userId) {
					dissmissWait();
					Toast.makeText(instance, "登入成功", Toast.LENGTH_SHORT).show();
					Log.d("LoginDebug", "----connect onSuccess userId----:" + userId);
					RongCloudChatMgr.getInstance().setConnected(true);
					finish();
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					dissmissWait();
					Toast.makeText(instance, "登入失败", Toast.LENGTH_SHORT).show();
					Log.e("LoginDebug", "----connect onError ErrorCode----:" + errorCode);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(int postType, JSONObject jsonObject) {
		switch (postType) {
		case 65653:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dissmissWait();
				}
			});
			try {
				// getJSONObject, getString and getInt throw when a key is missing. A reply that
				// lacks any of these fields therefore jumps to the catch, and nothing after that
				// field is stored, including the session.
				JSONObject user = jsonObject.getJSONObject("user");
				JSONObject session = jsonObject.getJSONObject("session");
				boolean is_exist = jsonObject.getBoolean("is_exist");
				if (user != null) {
					UserDao userDao = new UserDao();
					userDao.setAvatar(user.getString("avatar"));
					userDao.setBigAvatar(user.getString("big_avatar"));
					userDao.setBirthday(user.getString("birthday"));
					userDao.setChannel(user.getString("channel"));
					userDao.setCover(user.getString("cover"));
					userDao.setCreate_time(user.getString("create_time"));
					userDao.setEmail(user.getString("email"));
					userDao.setEmail_verified(user.getString("email_verified"));
					userDao.setGender(user.getString("gender"));
					userDao.setMobile(user.getString("mobile"));
					userDao.setMobile_verified(user.getString("mobile_verified"));
					userDao.setStatus_text(user.getString("status_text"));
					userDao.setUpdate_time(user.getString("update_time"));
					userDao.setUser_id(user.getInt("user_id"));
					userDao.setUser_ip(user.getString("user_ip"));
					userDao.setNickName(user.getString("nickname"));
					// 新注册用户统计
					if (!is_exist) {
						StatsEntity statsEntity = new StatsEntity(this, "AppUserRegister");
						statsEntity.setFrom(curChannel);
						statsEntity.setUser_id(user.getInt("user_id"));
						statsEntity.statistical();
					}
					LiveTelecastManager.getInstance(this).setUserDao(userDao);
				}
				if (session != null) {
					SessionDao sessionDao = new SessionDao();
					sessionDao.setSession_id(session.getString("session_id"));
					sessionDao.setExpire_time(session.getString("expire_time"));
					LiveTelecastManager.getInstance(this).setSessionDao(sessionDao);

					Intent intent = new Intent("ACTION_APP_LOGINED");
					sendBroadcast(intent, Constants.PERMISSION_BROADCAST);
					MobclickAgent.onEvent(this, "third_party_login");

					// An upload caller gets RESULT_OK and this screen closes. A message caller
					// gets MainActivity with a "message" flag, and every other caller gets plain
					// MainActivity. The last two routes leave this activity on the back stack.
					if (VALUE_FROM_UPLOAD.equals(mFrom)) {
						setResult(RESULT_OK);
						finish();
					} else if (VALUE_FROM_MESSAGE.equals(mFrom)) {
						Intent mainIntent = new Intent(this, MainActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity and removes
						// any activities above it, instead of stacking a new one on top.
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mainIntent.putExtra("message", true);
						startActivity(mainIntent);
					} else {
						Intent mainIntent = new Intent(this, MainActivity.class);
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 65538:
			try {
				// The entered account is saved first, so it is stored even if parsing the user
				// fails later.
				SharedPreferences.Editor edit = pref.edit();
				edit.putString(USER_NAME, loginAccount.getText().toString());
				// No password is kept: the saved session restores the login, and nothing reads it back.
				edit.remove(USER_PSD);
				edit.commit();

				JSONObject user = jsonObject.getJSONObject("user");
				JSONObject session = jsonObject.getJSONObject("session");
				// Unlike the third-party case, this one uses optString and optInt, so missing
				// fields become "" or 0 instead of aborting the parse.
				if (user != null) {
					UserDao userDao = new UserDao();
					userDao.setAvatar(user.optString("avatar"));
					userDao.setBigAvatar(user.optString("big_avatar"));
					userDao.setChannel(user.optString("channel"));
					userDao.setCover(user.optString("cover"));
					userDao.setCreate_time(user.optString("create_time"));
					userDao.setEmail(user.optString("email"));
					userDao.setEmail_verified(user.optString("email_verified"));
					userDao.setGender(user.optString("gender"));
					userDao.setMobile(user.optString("mobile"));
					userDao.setMobile_verified(user.optString("mobile_verified"));
					userDao.setStatus_text(user.optString("status_text"));
					userDao.setUpdate_time(user.optString("update_time"));
					userDao.setUser_id(user.optInt("user_id"));
					userDao.setUser_ip(user.optString("user_ip"));
					userDao.setNickName(user.optString("nickname"));
					// Writes the same user fields to preferences under the USER_* keys, then
					// commits.
					edit.putString(USER_AVATAR, userDao.getAvatar());
					edit.putString(USER_BIG_AVATAR, userDao.getBigAvatar());
					edit.putString(USER_CHANNEL, userDao.getChannel());
					edit.putString(USER_COVER, userDao.getCover());
					edit.putString(USER_CREATE_TIME, userDao.getCreate_time());
					edit.putString(USER_EMAIL, userDao.getEmail());
					edit.putString(USER_EMAIL_VERIFIED, userDao.getEmail_verified());
					edit.putString(USER_GENDER, userDao.getGender());
					edit.putString(USER_MOBILE, userDao.getMobile());
					edit.putString(USER_MOBILE_VERIFIED, userDao.getMobile_verified());
					edit.putString(USER_STATUS_TEXT, userDao.getStatus_text());
					edit.putString(USER_UPDATE_TIME, userDao.getUpdate_time());
					edit.putInt(USER_ID, userDao.getUser_id());
					edit.putString(USER_IP, userDao.getUser_ip());
					edit.putString(USER_NICK_NAME, userDao.getNickName());
					edit.commit();

					LiveTelecastManager.getInstance(this).setUserDao(userDao);

					// The "login_success" broadcast is sent only from this phone-login path.
					// ACTION_APP_LOGINED below is sent from both login paths.
					Intent loginSuccess = new Intent("login_success");
					sendBroadcast(loginSuccess, Constants.PERMISSION_BROADCAST);
				}
				if (session != null) {
					SessionDao sessionDao = new SessionDao();
					sessionDao.setSession_id(session.optString("session_id"));
					sessionDao.setExpire_time(session.optString("expire_time"));
					edit.putString(USER_SESSION, sessionDao.getSession_id());
					edit.putString(USER_SESSION_TIME, sessionDao.getExpire_time());
					edit.commit();

					LiveTelecastManager.getInstance(this).setSessionDao(sessionDao);

					Intent intent = new Intent("ACTION_APP_LOGINED");
					sendBroadcast(intent, Constants.PERMISSION_BROADCAST);

					// Starts the chat service and then gets a chat token. The screen does not
					// finish here; it closes when RongIM reports a successful connect.
					startService(new Intent(instance, RongCloudService.class));
					getRongCloudToken();
					MobclickAgent.onEvent(this, "login");
				}
			} catch (Exception E) {
				E.printStackTrace();
			}
			break;

		// The WeChat token exchange answers here. Its openid, access_token and expires_in are sent
		// to the same OAuth login as the other providers, under code 65653.
		case Constants.HTTP_GET:
			try {
				Log.e("LoginDebug", "微信登录获取的值");

				// This local openid shadows the field, so the field keeps whatever the last QQ
				// login stored in it.
				String openid = jsonObject.getString("openid");
				String access_token = jsonObject.getString("access_token");
				int expires_in = jsonObject.getInt("expires_in");
				String q_channel = Utils.readMetaDataFromApplication(this);
				final String loginString = JsonCreater.thirdPartyLogin(openid, access_token, expires_in, "weixin", q_channel);
				curChannel = "weixin";
				// httpGet answers on the receiver's worker thread: the dialog and the request need the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showWait();
						httpUtils.excuteHttpPost(LoginPreActivity.this, loginString, 65653, "http://api.service.example", "/users/oauth2/login/");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		// The chat token reply is stored under the current user's id as "_rc_token" and
		// "_rc_userid", so later logins can reuse it in getRongCloudToken. The token then connects
		// RongIM whether or not a user is held.
		case 65654:
			if (jsonObject != null) {
				Log.e("LoginDebug", "HTTP_GET_RONG_CLOUD_TOKEN received");
				String token = jsonObject.optString("rc_token");
				String userId = jsonObject.optString("rc_user_id");
				RongCloudChatMgr.getInstance().setRongCloudUserId(userId);
				if (LiveTelecastManager.getInstance(this).getUserDao() != null) {
					// 融云token
					LiveTelecastApplication.getInstance().getSharedPreferences().edit()
							.putString("" + LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_rc_token", token).commit();
					// 融云userId
					LiveTelecastApplication.getInstance().getSharedPreferences().edit()
							.putString("" + LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_rc_userid", userId).commit();
				}
				httpGetTokenSuccess(token);
			}
			break;
		}
	}

	@Override
	public void onFail(int postType, int errorCode, JSONObject errorResponse) {

		// Only the three backend login and token codes are handled here. Each one hides the wait
		// dialog and shows the server's "message" field when an error body exists, or a generic
		// toast when it does not.
		switch (postType) {

		case 65538:
			dissmissWait();
			if (errorResponse != null) {
				Toast.makeText(this, "登录失败，" + errorResponse.optString("message"), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "请求出错啦", Toast.LENGTH_SHORT).show();
			}
			break;
		case 65653:
			Log.e("LoginDebug", "HTTP_THIRD_PART_LOGIN errorCode:" + errorCode + ",errorResponse:" + errorResponse);
			dissmissWait();
			if (errorResponse != null) {
				Toast.makeText(this, "登录失败，" + errorResponse.optString("message"), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "请求出错啦", Toast.LENGTH_SHORT).show();
			}
			break;

		case 65654:
			Log.e("LoginDebug", "HTTP_GET_RONG_CLOUD_TOKEN errorCode:" + errorCode + ",errorResponse:" + errorResponse);
			if (errorResponse != null) {
				Toast.makeText(this, "登录失败，" + errorResponse.optString("message"), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "请求出错啦", Toast.LENGTH_SHORT).show();
			}
			dissmissWait();
			break;

		}
	}

	/**
	 * Receives the WeChat authorization code and exchanges it for an access token.
	 */
	private class LoginWxReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("LOGIN_WX_SUCCESS".equals(intent.getAction())) {
				String code = intent.getStringExtra("code");
				// The code from the broadcast extra is placed into the token-exchange query
				// together with grant_type=authorization_code.
				final String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET" + "&code=" + code
						+ "&grant_type=authorization_code";
				// onReceive runs on the main thread, so the network call is moved to a new worker
				// thread.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						httpUtils.httpGet(url);
					}
				});
				thread.start();
			}
		}
	}

}
