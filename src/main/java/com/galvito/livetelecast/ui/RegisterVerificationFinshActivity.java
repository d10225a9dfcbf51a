/*
 * Final registration screen that collects a nickname, a password typed twice, a sex choice and an
 * optional avatar, then creates the account on the server. Text watchers on the three fields
 * re-check input on every edit, swap the tick or cross icons and enable or disable the commit
 * button through isNull. Pressing commit first posts a nickname uniqueness check (post type
 * 65665); only its success callback calls onFinishRegist, which validates lengths and posts the
 * registration (post type 65539), with the cropped avatar bytes when one exists. The registration
 * success stores the returned user and session in LiveTelecastManager, broadcasts the login and
 * opens LoginPreActivity, while onFail turns server error codes into hint text. The avatar comes
 * from gallery or camera results that are cropped, written as a JPEG to temp_path and recorded in
 * mCurrentPhotoFile.
 */
package com.galvito.livetelecast.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.utils.Constants;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.model.HttpErrorCode;
import com.galvito.livetelecast.model.SessionDao;
import com.galvito.livetelecast.model.StatsEntity;
import com.galvito.livetelecast.model.UserDao;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.JsonCreater;
import com.galvito.livetelecast.utils.TakePhotoUtils;
import com.galvito.livetelecast.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the back button, the avatar and the commit button; onSuccess
 * and onFail receive the HTTP results, told apart by the post type number given to httpUtils.
 */
public class RegisterVerificationFinshActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView userHeadportrait;
	private TextView verificationCommit;
	private EditText etNickName;
	private EditText etPassWord;
	private EditText mAgainPassWord;
	private ImageView mNickNameState;
	private ImageView mPassWordState;
	private ImageView mAgainPassWordState;
	private RadioButton rbSelectMan;
	private RadioButton rbSelectWoman;
	private RadioGroup rgSelectSex;

	String mobile;
	String invite_code;
	/**
	 * Sent as the gender in the register JSON and stored in UserDao; it starts as "f" and changes
	 * only when the radio group's checked button changes.
	 */
	private String useSex = "f";
	HttpUtils httpUtils;
	DisplayImageOptions options;
	private TextView tv_hint;
	private boolean bf = false;
	TakePhotoUtils takePhotoUtils;
	private ImageView register_head_icon;
	/**
	 * One file shared by the camera capture and the crop step; each successful crop overwrites it,
	 * and the last written image is what gets uploaded.
	 */
	private String temp_path = Constants.image_Path
			+ "/temp_head_pic_name.jpg";
	/**
	 * Stays null until a crop result has been handled; onFinishRegist uses null to choose the
	 * registration request without a file.
	 */
	File mCurrentPhotoFile;
	private String nickName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_finsh);
		takePhotoUtils = new TakePhotoUtils(this,this,temp_path);
		// Both extras come from the earlier registration step and go straight into the register
		// JSON; getStringExtra gives null if the caller left one out.
		mobile = getIntent().getStringExtra("mobile");
		invite_code = getIntent().getStringExtra("invite_code");
		httpUtils = new HttpUtils(this);
		initView();
		init();
	}
	
	@Override
	public void onResume(){
		// The page name must match the one in onPause so Umeng can pair the start and end of this
		// page view.
		MobclickAgent.onPageStart("注册资料"); 
		super.onResume();
	}
	
	@Override
	public void onPause(){
		MobclickAgent.onPageEnd("注册资料"); 
		super.onPause();
	}
	@Override
	protected void initView() {
		setBar(true, false, "完善资料",R.anim.anim_common_back, -1, "", "");

		userHeadportrait = (ImageView) findViewById(R.id.iv_user_headportrait);
		verificationCommit = (TextView) findViewById(R.id.tv_register_finsh);

		etNickName = (EditText) findViewById(R.id.et_register_nickname);
		mNickNameState = (ImageView) findViewById(R.id.iv_register_nickname_state);
		etPassWord = (EditText) findViewById(R.id.et_register_password);
		mPassWordState = (ImageView) findViewById(R.id.iv_register_password_state);
		mAgainPassWord = (EditText) findViewById(R.id.et_register_agin_password);
		mAgainPassWordState = (ImageView) findViewById(R.id.iv_register_agin_password_state);

		rgSelectSex = (RadioGroup) findViewById(R.id.rg_register_rediobutton);

		rbSelectMan = (RadioButton) findViewById(R.id.rb_register_select_man);

		rbSelectWoman = (RadioButton) findViewById(R.id.rb_register_select_woman);
		register_head_icon = (ImageView)findViewById(R.id.register_head_icon);
		tv_hint = (TextView) findViewById(R.id.tv_hint);
		register_head_icon.setOnClickListener(this);
		rgSelectSex
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any checked id other than the man button, including the woman button,
						// falls back to "f".
						if (checkedId == rbSelectMan.getId()) {
							useSex = "m";
						} else {
							useSex = "f";
						}
					}
		});

		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.hot_paly_vedio_head)
				// 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.hot_paly_vedio_head)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.hot_paly_vedio_head)
				// 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.displayer(
						new RoundedBitmapDisplayer((int) getResources()
								.getDimension(R.dimen.common_measure_120dp)))
				// 是否设置为圆角，弧度为多少
				.build();

		verificationCommit.setOnClickListener(this);
		etNickName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(
					CharSequence s, int start,
					int before, int count) {

			}

			@Override
			public void beforeTextChanged(
					CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Accepts one or more word characters, characters in the range from Greek capital
				// alpha to the fullwidth yen sign (this covers CJK text) or underscores, with
				// nothing else; for example "小明_01" matches, while "a b" fails on the space and an
				// empty field fails because each group needs at least one character.
				String regex = "^(((\\w+)|([Α-￥]+)|(_)+)+)$";
				if (matchesRegex(etNickName.getText()
						.toString(), regex)) {
					mNickNameState
							.setVisibility(View.VISIBLE);
					mNickNameState
							.setBackgroundResource(R.drawable.corrects_writer);
					// The commit button state is only recalculated on the valid branch; an invalid
					// nickname changes the icon alone.
					isNull(useSex, etNickName
							.getText().toString(),
							etPassWord.getText()
									.toString(),
							mAgainPassWord.getText()
									.toString());
				} else {
					mNickNameState
							.setVisibility(View.VISIBLE);
					mNickNameState
							.setBackgroundResource(R.drawable.errors_writer);
				}
			}
		});

		etPassWord.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(
					CharSequence s, int start,
					int before, int count) {

			}

			@Override
			public void beforeTextChanged(
					CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String passWord = etPassWord
						.getText().toString();
				// The star also matches an empty string, so the length check below is what turns
				// an empty password into a cross.
				String regx = "^[0-9a-zA-Z]*$";
				if (matchesRegex(etPassWord.getText()
						.toString(), regx)
						&& passWord.length() > 0) {
					mPassWordState
							.setVisibility(View.VISIBLE);
					mPassWordState
							.setBackgroundResource(R.drawable.corrects_writer);
					isNull(useSex, etNickName
							.getText().toString(),
							etPassWord.getText()
									.toString(),
							mAgainPassWord.getText()
									.toString());
				} else {
					mPassWordState
							.setVisibility(View.VISIBLE);
					mPassWordState
							.setBackgroundResource(R.drawable.errors_writer);
				}
				// Editing the first password re-checks the confirmation icon as well, but only
				// once the confirmation field has some text, so an untouched confirmation field
				// shows no icon.
				if (!TextUtils
						.isEmpty(mAgainPassWord
								.getText()
								.toString())) {
					if (etPassWord.getText().toString() != null) {
						mAgainPassWordState
								.setVisibility(View.VISIBLE);
						if (etPassWord
								.getText()
								.toString()
								.equals(mAgainPassWord
										.getText()
										.toString())) {
							mAgainPassWordState
									.setBackgroundResource(R.drawable.corrects_writer);
						} else {
							mAgainPassWordState
									.setBackgroundResource(R.drawable.errors_writer);
						}
					} else {
						mAgainPassWordState
								.setVisibility(View.VISIBLE);
						mAgainPassWordState
								.setBackgroundResource(R.drawable.errors_writer);
					}
				}
			}
		});

		mAgainPassWord.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(
					CharSequence s, int start,
					int before, int count) {

			}

			@Override
			public void beforeTextChanged(
					CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String againPassWord = mAgainPassWord
						.getText().toString();
				String regx = "^[0-9a-zA-Z]*$";
				// A tick needs all three conditions: ASCII letters or digits only, equal to the
				// first password, and not empty; for example "abc123" against "abc124" gets a
				// cross.
				if (matchesRegex(mAgainPassWord
						.getText().toString(),
						regx)
						&& mAgainPassWord.getText()
								.toString()
								.equals(etPassWord
										.getText()
										.toString())
						&& againPassWord.length() > 0) {
					mAgainPassWordState
							.setVisibility(View.VISIBLE);
					mAgainPassWordState
							.setBackgroundResource(R.drawable.corrects_writer);
					isNull(useSex, etNickName
							.getText().toString(),
							mAgainPassWord.getText()
									.toString(),
							againPassWord);
				} else {
					mAgainPassWordState
							.setVisibility(View.VISIBLE);
					mAgainPassWordState
							.setBackgroundResource(R.drawable.errors_writer);
				}
			}
		});
	}
	/**
	 * Removes every slash, colon, star, question mark, angle bracket, pipe, double quote, newline
	 * and tab; the backslash before the colon only escapes it, so backslashes themselves stay,
	 * e.g. "a/b:c" becomes "abc".
	 */
	public static String stringFilter(String str) throws PatternSyntaxException{     
		String regEx="[/\\:*?<>|\"\n\t]";    //要过滤掉的字符  
		Pattern p = Pattern.compile(regEx);      
		Matcher m = p.matcher(str);      
		return m.replaceAll("");  
		}  
	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled or failed picker, camera or crop result is ignored, leaving the current
		// avatar and mCurrentPhotoFile as they were.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {

		case TakePhotoUtils.REQUEST_GALLERY:
			Uri uri = data.getData();
			Log.d("tag", "uri=" + uri);
			takePhotoUtils.cropPicture(uri);
			break;
		// On this gallery request the returned content Uri is first resolved to a file path, and
		// the crop works from that file.
		case TakePhotoUtils.REQUEST_GALLERY_KITKAT:
			Log.d("tag", "uri=" + data.getData());
			String thePath = takePhotoUtils.getPath(this, data.getData());
			takePhotoUtils.cropPicture(new File(thePath));
			break;

		case TakePhotoUtils.REQUEST_CAMERA:// 裁剪保存在temp_path的图片
			// The camera result carries no data here; the photo is read back from temp_path, where
			// the capture was told to write.
			takePhotoUtils.cropPicture(new File(temp_path));
			break;

		case TakePhotoUtils.REQUEST_CROP:// 裁剪完的结果
			try {
				// The cropped image comes back as a Bitmap in the "data" extra; if it is missing
				// or the write fails, the exception is printed and the avatar view is not updated.
				Bitmap photo = data.getParcelableExtra("data");
				
				mCurrentPhotoFile = new File(temp_path);
				FileOutputStream fos = new FileOutputStream( mCurrentPhotoFile);
				// JPEG at quality 100 replaces the contents of temp_path, which onFinishRegist
				// later reads as the upload bytes.
				photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);// 把数据写入文件
				fos.close();
				// The rounded copy is used only for display; the square crop is what was saved to
				// disk.
				Bitmap bitmap = takePhotoUtils.toRoundBitmap(photo,
						photo.getWidth());
				register_head_icon.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		}
	}
	/**
	 * The pattern is compiled on each call, and matches() needs the whole string to match, not
	 * just part of it.
	 */
	public boolean matchesRegex(String str, String rgex) {
		Pattern pattern = Pattern.compile(rgex); // 生成一个pattern
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	@Override
	protected void init() {

	}

	/**
	 * Only a nickname of 2 to 20 characters reaches the server; a 15-character name passes here
	 * and on the server, then checkValue stops it at its 10-character limit after the check has
	 * succeeded.
	 */
	private void checkNickNameOnly() {
		String nickName = etNickName.getText().toString();
		if (TextUtils.isEmpty(nickName)) {
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
		} else if (nickName.length() >= 2 && nickName.length() <= 20) {
			// The wait dialog stays up until onSuccess or onFail dismisses it.
			showWait();
			String params = JsonCreater.createCheckNickNameOnly(nickName);
			httpUtils.excuteHttpPost(this, params,
					65665, "https://api.livecast.example",
					"/users/nickname/check/");
		} else
			Toast.makeText(this, "昵称的长度不能小于2个字符或大于20个字符",
					Toast.LENGTH_SHORT).show();
	}
	private void onFinishRegist() {
		String nickName = etNickName.getText().toString();
		String passWord = etPassWord.getText().toString();
		String againPassWord = mAgainPassWord.getText().toString();
		String channel;

		// The channel value is read from the application's metadata and sent with the
		// registration.
		channel = com.galvito.livetelecast.utils.Utils
				.readMetaDataFromApplication(RegisterVerificationFinshActivity.this);
		// When checkValue fails it has already written the reason into tv_hint, so nothing is
		// sent.
		if (checkValue(nickName, passWord, againPassWord)) {
			if (mCurrentPhotoFile != null) {
				// With an avatar, the JSON names the file "fileName.jpg" and the image bytes go as
				// a multipart upload; without one, the file name is null and a plain POST is used.
				String params = JsonCreater.createRegisterJson(mobile, nickName,
						passWord, useSex, null, "fileName.jpg", invite_code,
						channel);
				try {
					// If reading the file throws, the wait dialog is never shown and no request
					// goes out, so the user can press commit again.
					byte fileByte[] = com.galvito.livetelecast.utils.Utils.readFileAsBytes(mCurrentPhotoFile.getAbsolutePath());
					showWait();
					httpUtils.postFile(RegisterVerificationFinshActivity.this,
							params, fileByte,
							65539, "https://api.livecast.example",
							"/users/2/mobile/register/", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String params = JsonCreater.createRegisterJson(mobile, nickName,
						passWord, useSex, null, null, invite_code, channel);
				httpUtils.excuteHttpPost(RegisterVerificationFinshActivity.this,
						params, 65539, "https://api.livecast.example",
						"/users/2/mobile/register/", null, "\r\n");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_navagation_back:
			finish();
			break;
		case R.id.register_head_icon:// 如果点击头像
			takePhotoUtils.showPickHeadDialog();
			break;
		// Commit starts the nickname check, not the registration; registration follows only from
		// the 65665 success callback.
		case R.id.tv_register_finsh:
			checkNickNameOnly();
			break;
		default:
			break;
		}
	}

	/**
	 * The checks run in order and the first failure sets its message, so only one hint shows at a
	 * time; for example nick "abc" with "12345" typed twice stops at the 6 to 20 character
	 * password rule, and true is returned only when every check passes.
	 */
	private boolean checkValue(String nick, String passWord, String againPassWord) {
		boolean b = false;
		if (TextUtils.isEmpty(nick)) {
			tv_hint.setText("昵称不能为空");
			tv_hint.setVisibility(View.VISIBLE);
		} else if (TextUtils.isEmpty(passWord)) {
			tv_hint.setText("密码不能为空");
			tv_hint.setVisibility(View.VISIBLE);
		} else if (TextUtils.isEmpty(againPassWord)) {
			tv_hint.setText("确认密码不能为空");
			tv_hint.setVisibility(View.VISIBLE);
		} else if (nick.length() > 10) {
			tv_hint.setText("昵称最多输入10个字符");
			tv_hint.setVisibility(View.VISIBLE);
		} else if (passWord.length() > 20 || passWord.length() < 6) {
			tv_hint.setText("密码设置请输入6-20个字符");
			tv_hint.setVisibility(View.VISIBLE);
		} else if (!passWord.equals(againPassWord)) {
			tv_hint.setText("两次密码输入不一致");
			tv_hint.setVisibility(View.VISIBLE);
		} else
			b = true;
		return b;
	}

	/**
	 * Despite its name, this enables commit only when all four values are non-empty and otherwise
	 * disables it with the grey background.
	 */
	public void isNull(String sex, String nickName, String passWord,
			String againPassWord) {
		if (TextUtils.isEmpty(sex) || TextUtils.isEmpty(nickName)
				|| TextUtils.isEmpty(passWord)
				|| TextUtils.isEmpty(againPassWord)) {
			verificationCommit.setEnabled(false);
			verificationCommit
					.setBackgroundResource(R.drawable.register_login_commit_disable);
		} else {
			verificationCommit.setEnabled(true);
			verificationCommit
					.setBackgroundResource(R.anim.anim_register_login_commit_icon);
		}
	}

	@Override
	public void onSuccess(int postType, JSONObject jsonObject) {
		switch (postType) {
		// A successful nickname check leads straight into the registration request, which chains
		// the two posts together.
		case 65665:
			dissmissWait();
			Log.e("RegisterFinish", "HTTP_CHECK_NICK_NAME_ONLY :" + jsonObject);
			onFinishRegist();
			break;
		case 65539:
			dissmissWait();
			Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
			// getJSONObject and the getters throw if a key is missing; the catch then skips
			// storing the user and session and the navigation, though the success toast has
			// already shown.
			if (jsonObject != null) {
				try {
					JSONObject user = jsonObject.getJSONObject("user");
					JSONObject session = jsonObject.getJSONObject("session");
					if (user != null) {
						UserDao userDao = new UserDao();
						userDao.setGender(useSex);
						userDao.setMobile(user.getString("mobile"));
						userDao.setUser_id(user.getInt("user_id"));
						userDao.setNickName(user.getString("nickname"));
						userDao.setAvatar(user.getString("small_avatar"));
						userDao.setBigAvatar(user.getString("big_avatar"));
						LiveTelecastManager.getInstance(RegisterVerificationFinshActivity.this).setUserDao(userDao);
						
					}

					if (session != null) {
						SessionDao sessionDao = new SessionDao();
						sessionDao.setSession_id(session
								.getString("session_id"));
						sessionDao.setExpire_time(session
								.getString("expire_time"));
						LiveTelecastManager.getInstance(RegisterVerificationFinshActivity.this).setSessionDao(sessionDao);

						Intent intent = new Intent("ACTION_APP_LOGINED");
						// The broadcast names a permission, so only receivers holding
						// Constants.PERMISSION_BROADCAST get the login notice.
						sendBroadcast(intent, Constants.PERMISSION_BROADCAST);
						MobclickAgent.onEvent(this, "register"); 
						StatsEntity statsEntity = new StatsEntity(
								RegisterVerificationFinshActivity.this,
								"AppUserRegister");
						statsEntity.setFrom("mobile");
						// The user id for the stats event is read again from the same "user"
						// object used for UserDao.
						statsEntity.setUser_id(user.getInt("user_id"));
						statsEntity.statistical();
						Intent mainIntent = new Intent(this,
								LoginPreActivity.class);
						// If LoginPreActivity is already in the back stack, CLEAR_TOP finishes the
						// activities above it, this screen included.
						mainIntent
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onFail(int postType, int errorCode, JSONObject errorResponse) {
		// Both post types land here, so the wait dialog is dismissed whichever request failed;
		// with no error body no hint is shown.
		dissmissWait();
		int code;
		if (errorResponse != null) {
			code = HttpUtils.getErrorCode(errorResponse);
			switch (code) {
			case HttpErrorCode.ILLEGAL_USER:
				tv_hint.setText("昵称格式错误");
				tv_hint.setVisibility(View.VISIBLE);
				break;
			case HttpErrorCode.USER_EXIST:
			// Code 20120 is given the same nickname-exists message as USER_EXIST.
			case 20120:
				tv_hint.setText("该昵称已存在");
				tv_hint.setVisibility(View.VISIBLE);
				break;
			case HttpErrorCode.MOBILE_EXIST:
				tv_hint.setText("该手机号已注册");
				tv_hint.setVisibility(View.VISIBLE);
				break;

			// Any other server code shows the generic registration-failed hint.
			default:
				tv_hint.setText("注册失败");
				tv_hint.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
}
