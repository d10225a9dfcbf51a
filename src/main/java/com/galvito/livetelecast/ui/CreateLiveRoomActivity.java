/*
 * Lets a signed-in user set up a live room: pick and crop a cover image, enter a title, game name
 * and notice, choose the recording orientation and definition, accept the rules, and submit.
 * Orientation and definition are saved to one preferences file as soon as they are tapped. Title,
 * game, notice, cover path and the rules flag are saved per user id in another file, and initView
 * reads them back. A cropped image is decoded at reduced size on a background thread into
 * mChoosedBm, which createLiveRoom compresses to PNG and posts with the room parameters. HttpUtils
 * reports back through onSuccess and onFail; a successful reply records the room id, push URL and
 * admin id lists, then opens RecordingGuideActivity.
 */
package com.galvito.livetelecast.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.utils.Constants;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.app.UserIdentifyMgr;
import com.galvito.livetelecast.cropImage.CropImageActivity;
import com.galvito.livetelecast.rongcloudchat.MultiUserChatMgr;
import com.galvito.livetelecast.service.LivetelecastFloatWindowService;
import com.galvito.livetelecast.ui.view.CallBackDialog;
import com.galvito.livetelecast.ui.view.HintDialog;
import com.galvito.livetelecast.ui.view.TipDialog;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.IPManager;
import com.galvito.livetelecast.utils.IntentUtils;
import com.galvito.livetelecast.utils.JsonCreater;
import com.galvito.livetelecast.utils.ScreenUtils;
import com.galvito.livetelecast.utils.TakePhotoUtils;
import com.galvito.livetelecast.utils.Utils;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建直播间Activity
 */
public class CreateLiveRoomActivity extends BaseActivity implements View.OnClickListener, HttpUtils.HttpBackListener, CallBackDialog.ResultBackListener {

	
	/**
	 * Request code for CropImageActivity; onActivityResult tells the crop result apart from the
	 * camera and gallery codes of TakePhotoUtils by this value.
	 */
	final private static int REQUEST_CODE_CROP = 37008;
	
	/**
	 * Cropping after a camera request starts from this path, not from the result intent.
	 */
	private String temp_path = Constants.image_Path + "/photo_tmp.jpg";
	
	/**
	 * Recording orientation: 90 means landscape, any other value portrait (onClick only stores 0).
	 * createLiveRoom sends 0 for 90 and 1 otherwise.
	 */
	int angle = 90;
	
	/**
	 * One of the Constants.DEFINITION_* values; it picks both the highlighted icon and the video
	 * size sent by createLiveRoom.
	 */
	int definition = 0;
	private Context mContext;
	/**
	 * 封面选择布局
	 */
	private View mChoosePicLayout;
	/**
	 * 封面选择
	 */
	private ImageView mChoosedIv;
	/**
	 * 房间标题编辑框
	 */
	private EditText mRoomNameEt;
	
	/** 创建房间按钮 */
	private Button mCreateBtn;
	/**
	 * 游戏名称编辑框
	 */
	private EditText mGameNameEt;
	
	/**
	 * Holds the restored title in initView and is overwritten with the edit box text when the
	 * create button is pressed; onSuccess saves it and passes it to the application.
	 */
	private String mRoomTitle;
	
	/**
	 * Per-user form values, keyed by the user id alone for the title and by the id plus "_game",
	 * "_notice", "_photo" or "_read_rules_flag".
	 */
	private SharedPreferences mPref;
	
	private ImageLoader mImageLoader;
	
	/**
	 * Written by the decode thread when a crop returns, and saved under the "_photo" key only
	 * after a room is created successfully.
	 */
	private String mChoosedBmPath;
	
	/**
	 * Built with the default picture icon for the stub, empty-URI and failure cases, with memory
	 * and disk caching.
	 */
	private DisplayImageOptions mOptions;
	
	private View mOrientationLayout;
	private ImageView mLandOrienIv;
	private ImageView mPortraitOrienIv;
	private ImageView mNormalDefinitionIv;
	private ImageView mHighDefinitionIv;
	private ImageView mHigherDefinitionIv;
	private View mLandOrienLayout;
	private View mPortraitOrienLayout;
	private View mDefiNormalLayout;
	private View mDefiHighLayout;
	private View mDefiHigherLayout;
	/**
	 * 直播公告
	 */
	private EditText mNoticeEt;
	
	/**
	 * 是否为新建的直播间
	 */
	private boolean isNew;
	
	
	/**
	 * 阅读规则
	 */
	private View mReadRulesLayout;
	
	/**
	 * 阅读规则勾选框
	 */
	private CheckBox mReadRulesChk;
	
	/**
	 * 打开阅读规则
	 */
	private TextView mOpenRulesTv;
	
	
	private TakePhotoUtils takePhotoUtils;
	
	private HttpUtils httpUtils;
	
	/**
	 * Room id from the server reply; stays -1 until a successful create.
	 */
	private int id = -1;
	
	/**
	 * Orientation and definition settings; unlike mPref, these keys do not include the user id, so
	 * they are shared by all users on the device.
	 */
	private SharedPreferences mSp;
	
	/**
	 * Scaled cover bitmap. Only its presence decides whether createLiveRoom uploads an image; a
	 * cover restored from preferences is only displayed and leaves this null.
	 */
	private Bitmap mChoosedBm;
	
	/**
	 * Created in onCreate on the main thread, so the Runnables posted by the worker threads and by
	 * onSuccess run on the UI thread.
	 */
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_live_room);
		mContext = this;
		// Settings file for the orientation and definition choices read back in initView.
		mSp = getSharedPreferences("RecDefinitionOpenOrClose", MODE_PRIVATE);
		takePhotoUtils = new TakePhotoUtils(this,this);
		httpUtils = new HttpUtils(this);
		mPref = getSharedPreferences("key_telecast_room_title", Context.MODE_PRIVATE);
		mImageLoader = ImageLoader.getInstance();
		mOptions = new DisplayImageOptions
		.Builder()
		.showStubImage(R.drawable.icon_pic_default)
		.showImageForEmptyUri(R.drawable.icon_pic_default)
		.showImageOnFail(R.drawable.icon_pic_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		// Stores the screen metrics that the decode thread later compares against the image size.
		ScreenUtils.initDisplayMetrics(this);
		// Must exist before any image can be decoded or any room created, because both post their
		// UI work through it.
		mHandler = new Handler();
		initView();
	}
	
	/**
	 * Looks up the views, sets the click listener, restores the saved form values and marks the
	 * saved orientation and definition.
	 */
	@Override
	public void initView() {
		setBar(true, false, "我的直播间", R.anim.anim_common_back, -1, "", "");
		mChoosePicLayout = findViewById(R.id.layout_choose_pic);
		mChoosePicLayout.setOnClickListener(this);
		mChoosedIv = (ImageView)findViewById(R.id.iv_photo);
		mRoomNameEt = (EditText)findViewById(R.id.et_room_name);
		
		mCreateBtn = (Button)findViewById(R.id.btn_create);

		mGameNameEt = (EditText)findViewById(R.id.et_game_name);
		
		mOrientationLayout = findViewById(R.id.layout_orientation);
		
		mLandOrienIv = (ImageView)findViewById(R.id.iv_telecast_land);
		mPortraitOrienIv = (ImageView)findViewById(R.id.iv_telecast_portrait);
		
		mLandOrienLayout = findViewById(R.id.layout_telecast_land);
		mPortraitOrienLayout = findViewById(R.id.layout_telecast_portrait);
		
		mDefiNormalLayout =  findViewById(R.id.layout_definition_normal);
		mDefiHighLayout =  findViewById(R.id.layout_definition_high);
		mDefiHigherLayout =  findViewById(R.id.layout_definition_higher);

		mNormalDefinitionIv = (ImageView)findViewById(R.id.iv_definition_normal);
		mHighDefinitionIv = (ImageView)findViewById(R.id.iv_definition_high);
		mHigherDefinitionIv = (ImageView)findViewById(R.id.iv_definition_higher);
		mNoticeEt = (EditText)findViewById(R.id.et_telecast_notice);
		
		mReadRulesLayout = findViewById(R.id.layout_read_rules);
		mReadRulesChk = (CheckBox)findViewById(R.id.chk_read_rules);
		mOpenRulesTv = (TextView)findViewById(R.id.tv_open_rules);
		mReadRulesChk.setOnClickListener(this);
		mOpenRulesTv.setOnClickListener(this);
		mLandOrienLayout.setOnClickListener(this);
		mPortraitOrienLayout.setOnClickListener(this);
		mNormalDefinitionIv.setOnClickListener(this);
		mHighDefinitionIv.setOnClickListener(this);
		mHigherDefinitionIv.setOnClickListener(this);
		
		mDefiNormalLayout.setOnClickListener(this);
		mDefiHighLayout.setOnClickListener(this);
		mDefiHigherLayout.setOnClickListener(this);
		mCreateBtn.setOnClickListener(this);
		// Saved form values can only be found by user id, so nothing is restored when no user is
		// loaded.
		if (LiveTelecastManager.getInstance(this).getUserDao() != null) {
			Log.e("LiveRoom1", "initView getUser_id:" + LiveTelecastManager.getInstance(this).getUserDao().getUser_id());
			mRoomTitle = mPref.getString(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "", "");
			mGameNameEt.setText(mPref.getString(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_game", ""));
			mNoticeEt.setText(mPref.getString(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_notice", ""));
			// The cursor goes to the end of the restored text; the length comes from the same
			// preference read again, so it matches the text just set.
			mGameNameEt.setSelection(mPref.getString(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_game", "").length());
			mNoticeEt.setSelection(mPref.getString(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_notice", "").length());
			String photoPath = mPref.getString(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_photo", "");
			boolean readRulesFlag = mPref.getBoolean(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_read_rules_flag", false);
			mReadRulesChk.setChecked(readRulesFlag);
			// Only the image view is filled from the saved path; mChoosedBm and mChoosedBmPath
			// stay empty until a new crop.
			if (!TextUtils.isEmpty(photoPath)) {
				ImageLoader.getInstance().displayImage("file://" + photoPath,mChoosedIv);
			}
			if (mRoomTitle != null) {
				mRoomNameEt.setText(mRoomTitle);
				mRoomNameEt.setSelection(mRoomTitle.length());
			}
		}
		
		// Defaults to 90, so a first run shows landscape as selected.
		angle = mSp.getInt(com.galvito.livetelecast.utils.Constants.KEY_RECORD_ANGLE, 90);
		
		if (angle == 90) {  //横屏
			mLandOrienIv.setBackgroundResource(R.drawable.icon_selected);
			mPortraitOrienIv.setBackgroundResource(R.drawable.icon_unselected);
		} else {
			mLandOrienIv.setBackgroundResource(R.drawable.icon_unselected);
			mPortraitOrienIv.setBackgroundResource(R.drawable.icon_selected);
		}
		
		// Defaults to 0. If the stored value matches none of the three constants, no definition
		// icon is marked as selected.
		definition = mSp.getInt(com.galvito.livetelecast.utils.Constants.KEY_SHARE_PREF_DEFINITION, 0);
		
		if (definition == Constants.DEFINITION_NORMAL) { //标清
			mNormalDefinitionIv.setBackgroundResource(R.drawable.icon_selected);
			mHighDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			mHigherDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
		} else if (definition == Constants.DEFINITION_HIGH){  //高清
			mNormalDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			mHighDefinitionIv.setBackgroundResource(R.drawable.icon_selected);
			mHigherDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
		} else if (definition == Constants.DEFINITION_HIGHER) {//超清
			mNormalDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			mHighDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			mHigherDefinitionIv.setBackgroundResource(R.drawable.icon_selected);
		}
	}
	
	/**
	 * Gallery picks arrive as a content Uri, which is passed to the cropper as a string with the
	 * "gallery_uri" type key. Does nothing for a null Uri.
	 */
	private void beginCrop(Uri source) {
		if (source != null) {
	        Intent intent = new Intent(this,CropImageActivity.class);
	        intent.putExtra("image_uri_type_key","gallery_uri");
	        intent.putExtra("path",source.toString());
	        startActivityForResult(intent, REQUEST_CODE_CROP);
		}
    }
	
	/**
	 * Camera shots arrive as a file path, passed with the "camera_uri" type key so the cropper
	 * reads it as a file.
	 */
	private void beginCrop(String source) {
		if (source != null) {
	        Intent intent = new Intent(this,CropImageActivity.class);
	        intent.putExtra("image_uri_type_key","camera_uri");
	        intent.putExtra("path",source);
	        startActivityForResult(intent, REQUEST_CODE_CROP);
		}
    }

	/**
	 * Latest decode thread started by a crop result; kept so that a later crop can interrupt the
	 * earlier one.
	 */
	private Thread loadPicTh;
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored entirely, including the call to super.
		if (resultCode == RESULT_OK) {
			Uri uri = null;
			switch (requestCode) {  
	        case TakePhotoUtils.REQUEST_CAMERA:
	        	 beginCrop(temp_path);
	             break;
	        case TakePhotoUtils.REQUEST_GALLERY:
	            // Both gallery request codes read the picked image from the result intent's data
	            // Uri and hand it to the same cropper.
	            uri = data.getData();
	            beginCrop(uri);
	            break;  
	        case TakePhotoUtils.REQUEST_GALLERY_KITKAT:
	            uri = data.getData();  
	            beginCrop(uri);
	            break;  
	        
	        case REQUEST_CODE_CROP:
	        	final String path = data.getStringExtra("path");
	        	// Any earlier decode thread is interrupted before the new one is created, so the
	        	// field always references the thread for the newest crop.
	        	if (loadPicTh != null) {
	        		try {
						loadPicTh.interrupt();
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	}
	        	// 在后台线程中按屏幕尺寸缩放解码裁剪后的图片
	        	loadPicTh = new Thread(){
	        		@Override
	        		public void run() {
	        			// A crop result without a "path" extra leaves the current cover and
	        			// mChoosedBm unchanged.
	        			if (path != null) {
			        		mChoosedBmPath = path;
			        		BitmapFactory.Options opt = new BitmapFactory.Options();  
			    	        opt.inJustDecodeBounds = true;  
			    	        // With inJustDecodeBounds set, this call only fills outWidth and
			    	        // outHeight and returns no pixels.
			    	        BitmapFactory.decodeFile(path, opt);  
			    	        // The sample size comes from integer division, and height is checked
			    	        // first. For a 4000-pixel-tall image on a 1920-pixel-tall screen,
			    	        // 4000/1920 gives 2; a 3000-pixel-tall image gives 1, so it is decoded
			    	        // at full size.
			    	        if (opt.outHeight > ScreenUtils.getDisplayMetrics().heightPixels) {  
			    	            opt.inSampleSize = opt.outHeight / ScreenUtils.getDisplayMetrics().heightPixels;    
			    	        } else if (opt.outWidth > ScreenUtils.getDisplayMetrics().widthPixels) {  
			    	            opt.inSampleSize = opt.outWidth / ScreenUtils.getDisplayMetrics().widthPixels;    
			    	        }  
			    	        // Bounds mode must be turned off, or the second decode would again
			    	        // return no bitmap.
			    	        opt.inJustDecodeBounds = false;  
			    	        mChoosedBm = BitmapFactory.decodeFile(path, opt); 
			    	        // The image view may only be changed on the UI thread, so the bitmap
			    	        // is handed over through mHandler.
			    	        mHandler.post(new Runnable() {
								@Override
								public void run() {
									mChoosedIv.setImageBitmap(mChoosedBm);
								}
							});
			        	}
	        		}
	        	};
	        	loadPicTh.start();
	            break;  
	        default:  
	            break;  
	        }  
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_choose_pic: //选择图片
			// TakePhotoUtils shows the camera and gallery choice; the result comes back through
			// onActivityResult.
			takePhotoUtils.showPickHeadDialog();
			break;
		// Each orientation and definition tap updates the field, writes the value at once with
		// commit, and swaps the selected and unselected icons.
		case R.id.layout_telecast_land:	  //录屏方向，横屏
			angle = 90;
			mSp.edit().putInt(com.galvito.livetelecast.utils.Constants.KEY_RECORD_ANGLE, 90).commit();
			mLandOrienIv.setBackgroundResource(R.drawable.icon_selected);
			mPortraitOrienIv.setBackgroundResource(R.drawable.icon_unselected);
			break;
		case R.id.layout_telecast_portrait: //竖屏
			angle = 0;
			mSp.edit().putInt(com.galvito.livetelecast.utils.Constants.KEY_RECORD_ANGLE, 0).commit();
			mLandOrienIv.setBackgroundResource(R.drawable.icon_unselected);
			mPortraitOrienIv.setBackgroundResource(R.drawable.icon_selected);
			break;
		case R.id.layout_definition_normal: //标清
			definition = Constants.DEFINITION_NORMAL;
			mSp.edit().putInt(com.galvito.livetelecast.utils.Constants.KEY_SHARE_PREF_DEFINITION, com.galvito.livetelecast.utils.Constants.DEFINITION_NORMAL).commit();
			mNormalDefinitionIv.setBackgroundResource(R.drawable.icon_selected);
			mHighDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			mHigherDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			break;
		// The icon and its surrounding layout both handle taps, with the same effect.
		case R.id.iv_definition_normal:
			definition = Constants.DEFINITION_NORMAL;
			mSp.edit().putInt(com.galvito.livetelecast.utils.Constants.KEY_SHARE_PREF_DEFINITION, com.galvito.livetelecast.utils.Constants.DEFINITION_NORMAL).commit();
			mNormalDefinitionIv.setBackgroundResource(R.drawable.icon_selected);
			mHighDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			mHigherDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			break;
		case R.id.layout_definition_high: //高清
			definition = Constants.DEFINITION_HIGH;
			mSp.edit().putInt(com.galvito.livetelecast.utils.Constants.KEY_SHARE_PREF_DEFINITION, com.galvito.livetelecast.utils.Constants.DEFINITION_HIGH).commit();
			mNormalDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			mHighDefinitionIv.setBackgroundResource(R.drawable.icon_selected);
			mHigherDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			break;
		case R.id.iv_definition_high:
			definition = Constants.DEFINITION_HIGH;
			mSp.edit().putInt(com.galvito.livetelecast.utils.Constants.KEY_SHARE_PREF_DEFINITION, com.galvito.livetelecast.utils.Constants.DEFINITION_HIGH).commit();
			mNormalDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			mHighDefinitionIv.setBackgroundResource(R.drawable.icon_selected);
			mHigherDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			break;
		case R.id.layout_definition_higher: //超清
			definition = Constants.DEFINITION_HIGHER;
			mSp.edit().putInt(com.galvito.livetelecast.utils.Constants.KEY_SHARE_PREF_DEFINITION, com.galvito.livetelecast.utils.Constants.DEFINITION_HIGHER).commit();
			mNormalDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			mHighDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			mHigherDefinitionIv.setBackgroundResource(R.drawable.icon_selected);
			break;
		case R.id.iv_definition_higher:
			definition = Constants.DEFINITION_HIGHER;
			mSp.edit().putInt(com.galvito.livetelecast.utils.Constants.KEY_SHARE_PREF_DEFINITION, com.galvito.livetelecast.utils.Constants.DEFINITION_HIGHER).commit();
			mNormalDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			mHighDefinitionIv.setBackgroundResource(R.drawable.icon_unselected);
			mHigherDefinitionIv.setBackgroundResource(R.drawable.icon_selected);
			break;
		// Stores the box's new checked state under the user's key, so the box is restored on the
		// next visit.
		case R.id.chk_read_rules:
			if (LiveTelecastManager.getInstance(this).getUserDao() != null) {
				mPref.edit().putBoolean(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_read_rules_flag", mReadRulesChk.isChecked()).commit();
			}
			break;
		case R.id.tv_open_rules:
			Intent intent = new Intent(this,TelecastRulesActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_create: //创建直播间
			// The checks below run in order and stop at the first failure with a toast. The break
			// inside each if leaves the whole switch, so no request is sent.
			mRoomTitle = mRoomNameEt.getText().toString();
			if (TextUtils.isEmpty(mRoomTitle)) {
				Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
				break;
			} 
			// Only ASCII spaces are removed, so a title of spaces alone is refused while other
			// whitespace still counts as content.
			if (TextUtils.isEmpty(mRoomTitle.replace(" ", ""))) {
				Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			// Length counts UTF-16 chars: a 2-character Chinese title passes, and 31 chars is
			// refused.
			if (mRoomTitle.length() < 2) {
				Toast.makeText(this, "标题不得少于2字符", Toast.LENGTH_SHORT).show();
				break;
			}
			if (mRoomTitle.length() > 30) {
				Toast.makeText(this, "标题不得多于30字符", Toast.LENGTH_SHORT).show();
				break;
			}
			if (TextUtils.isEmpty(mGameNameEt.getText().toString())) {
				Toast.makeText(this, "游戏名不能为空", Toast.LENGTH_SHORT).show();
				break;
			} 
			
			if (TextUtils.isEmpty(mGameNameEt.getText().toString().replace(" ", ""))) {
				Toast.makeText(this, "游戏名不能为空", Toast.LENGTH_SHORT).show();
				break;
			} 
			
			if (mGameNameEt.getText().toString().length() < 2) {
				Toast.makeText(this, "游戏名不得少于2字符", Toast.LENGTH_SHORT).show();
				break;
			}
			
			if (mGameNameEt.getText().toString().length() > 30) {
				Toast.makeText(this, "游戏名不得多于30字符", Toast.LENGTH_SHORT).show();
				break;
			}
			// The notice has the same empty and blank checks and the 2-char minimum, but no upper
			// limit.
			if (TextUtils.isEmpty(mNoticeEt.getText().toString())) {
				Toast.makeText(this, "公告不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			
			if (TextUtils.isEmpty(mNoticeEt.getText().toString().replace(" ", ""))) {
				Toast.makeText(this, "公告不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			
			if (mNoticeEt.getText().toString().length() < 2) {
				Toast.makeText(this, "公告不得少于2字符", Toast.LENGTH_SHORT).show();
				break;
			}
			// The rules box must be checked before the network and login checks run.
			if (!mReadRulesChk.isChecked()) {
				Toast.makeText(this, "请先勾选我已阅读并同意《直播规则》", Toast.LENGTH_SHORT).show();
			} else {
				// With no network the create request is never sent and the wait indicator is never
				// shown.
				if (Utils.getNetworkType(this) == Utils.NetworkType.NONE) {
					Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
					break;
				}
				// showWait is called only when the login check passes; onSuccess or onFail
				// dismisses it.
				if (IntentUtils.checkLogin(this)) {
					showWait();
					createLiveRoom();
				}
			}
			break;
		case R.id.btn_navagation_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The bitmap is recycled only here. It is locked while recycled, so a room-creation thread
		// still compressing it finishes first, and one that starts later skips the recycled bitmap.
		if (mChoosedBm != null) {
			synchronized (mChoosedBm) {
				mChoosedBm.recycle();
			}
			mChoosedBm = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Turns the chosen definition and the screen shape into a fixed video size, then sends the
	 * create request with or without the cover image. The reply arrives through onSuccess or
	 * onFail with request type 65640.
	 */
	private void createLiveRoom() {
		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = mgr.getDefaultDisplay().getWidth();
		int screenHeight = mgr.getDefaultDisplay().getHeight();
		// Long side over short side, so the shape is the same whichever way the screen is held.
		double ratio = (double)Math.max(screenHeight, screenWidth)/Math.min(screenHeight, screenWidth);
		// Example: a 1080x1920 screen gives a ratio of about 1.778, 0.444 away from 4:3 and 0 from
		// 16:9, so the 16:9 size is used; a 1536x2048 screen gives 1.333 and the 4:3 size.
		double fourThirds = 4.0/3, sixteenNines = 16.0/9;
		if (definition == com.galvito.livetelecast.utils.Constants.DEFINITION_HIGH) {//高清
			// The 16:9-shaped size is chosen when the screen is at least as close to 16:9 as to
			// 4:3, otherwise the 4:3-shaped size.
			if (Math.abs(ratio - fourThirds) >= Math.abs(ratio - sixteenNines)) {
				// Width is always the shorter side of the sent size; 420x746 is close to 16:9 and
				// 420x560 is exactly 4:3.
				screenWidth = 420;
				screenHeight = 746;
			} else {
				screenWidth = 420;
				screenHeight = 560;
			}
		} else if (definition == com.galvito.livetelecast.utils.Constants.DEFINITION_NORMAL) {//标清
			if (Math.abs(ratio - fourThirds) >= Math.abs(ratio - sixteenNines)) {
				screenWidth = 320;
				screenHeight = 568;
			} else {
				screenWidth = 320;
				screenHeight = 426;
			}
		} else if (definition == com.galvito.livetelecast.utils.Constants.DEFINITION_HIGHER) {//超清
			if (Math.abs(ratio - fourThirds) >= Math.abs(ratio - sixteenNines)) {
				screenWidth = 720;
				screenHeight = 1280;
			} else {
				screenWidth = 720;
				screenHeight = 960;
			}
		}
		// Even when a cover was shown from preferences, an image is uploaded only if a new crop
		// produced mChoosedBm.
		if (mChoosedBm != null) {
			// The flag is false when a cover image is uploaded and true when none is, as set in
			// the other branch.
			LivetelecastFloatWindowService.setUploadScreenShotFlag(false);
			// This overload gets a "file.png" file name for the uploaded image; the 2 is passed
			// the same way in both branches.
			final String params = JsonCreater.createLiveTelecastRoom(mRoomTitle,"file.png", mGameNameEt.getText().toString()
				,2,
				angle == 90?0:1,definition, 
				mNoticeEt.getText().toString(), screenWidth, screenHeight);
			// A local copy keeps the worker independent of onDestroy setting the field to null,
			// while the shared lock with onDestroy keeps compress and recycle from overlapping.
			final Bitmap choosedBm = mChoosedBm;
			new Thread() {
				@Override
				public void run() {
					Log.e("LiveRoom1", "params:" + params.toString());
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					synchronized (choosedBm) {
						if (!choosedBm.isRecycled()) {
							// A bitmap recycled first leaves baos empty, and the empty byte array
							// is still posted.
							choosedBm.compress(Bitmap.CompressFormat.PNG, 100, baos);
						}
					}
					// The compression runs off the UI thread, but postFile is called from the main
					// thread through mHandler.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								httpUtils.postFile(CreateLiveRoomActivity.this, params, baos.toByteArray(), 65640, "https://api.host.example", "/zhibo/room/add/", LiveTelecastManager.getInstance(CreateLiveRoomActivity.this).getSession_ID());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					super.run();
				}
			}.start();
		} else {
			// Without a cover the request is sent straight away on the UI thread, with a null byte
			// array and no file name.
			LivetelecastFloatWindowService.setUploadScreenShotFlag(true);
			String params = JsonCreater.createLiveTelecastRoom(mRoomTitle, mGameNameEt.getText().toString()
					,2,
					angle == 90?0:1,definition, 
					mNoticeEt.getText().toString(), screenWidth, screenHeight);
			try {
				httpUtils.postFile(this, params, null, 65640, "https://api.host.example", "/zhibo/room/add/", LiveTelecastManager.getInstance(this).getSession_ID());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Handles only the create reply, 65640. The room title is passed to the application before the
	 * success flag is checked.
	 */
	@Override
	public void onSuccess(int postType, JSONObject jsonObject) {
		switch (postType) {
		case 65640: //创建直播间成功回调
			Log.e("LiveRoom1", "HTTP_CREATE_LIVE_TELECAST_ROOM jsonObject："  + jsonObject);
			LiveTelecastApplication.getInstance().setTeleRoomTitle(mRoomTitle);
			// A null reply or a reply whose "info" is not an object does nothing here; the
			// JSONException is only printed, and the wait indicator stays visible.
			if (jsonObject != null) {
				try {
					boolean isSuccess = jsonObject.optBoolean("success");
					if (isSuccess) {
						JSONObject info = jsonObject.getJSONObject("info");
						// On success the room id, "is_new" flag and push URL are read from "info";
						// the push URL replaces the static IPManager.URL_LIVE_PUSH.
						id = info.optInt("id");
						isNew = info.optBoolean("is_new");
						String pushUrl = info.optString("rtmp_publish_url");
						if (pushUrl != null) {
							IPManager.URL_LIVE_PUSH = pushUrl;
						}
						// The form is saved only after a successful create, so failed attempts
						// leave the previously saved values in place.
						if (LiveTelecastManager.getInstance(this).getUserDao() != null) {
							Log.e("LiveRoom1", "getUser_id:" + LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "  commit");
							mPref.edit().putString(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "", mRoomTitle).commit();
							mPref.edit().putString(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_game", mGameNameEt.getText().toString()).commit();
							mPref.edit().putString(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_notice", mNoticeEt.getText().toString()).commit();
							mPref.edit().putString(LiveTelecastManager.getInstance(this).getUserDao().getUser_id() + "_photo", mChoosedBmPath).commit();
						}
						// The chat manager gets the new room id before the admin lists are read.
						MultiUserChatMgr.getInstance().setRoomId(id);
						JSONObject admins = jsonObject.optJSONObject("admins");
						Log.e("LiveRoom", "room_id:" + id);
						JSONArray sAry = admins.optJSONArray("super_admins");
						JSONArray rAry = admins.optJSONArray("room_admins");
						JSONArray pAry = admins.optJSONArray("patrol_admins");
						// The loop variable id shadows the field, so the field keeps the room id.
						// Each admin id goes into its map as both key and value, and ids already
						// present are skipped.
						for (int i = 0; i < sAry.length(); i++) {
							int id = sAry.optInt(i);
							if (!UserIdentifyMgr.getInstance(mContext).getSuperTubeIdList().containsKey(id)) {
								UserIdentifyMgr.getInstance(mContext).getSuperTubeIdList().put(id, id);
							}
						}
						for (int i = 0; i < rAry.length(); i++) {
							int id = rAry.optInt(i);
							if (!UserIdentifyMgr.getInstance(mContext).getRoomMagIdList().containsKey(id)) {
								UserIdentifyMgr.getInstance(mContext).getRoomMagIdList().put(id, id);
							}
						}
						for (int i = 0; i < pAry.length(); i++) {
							int id = pAry.optInt(i);
							if (!UserIdentifyMgr.getInstance(mContext).getPatrolTubeIdList().containsKey(id)) {
								UserIdentifyMgr.getInstance(mContext).getPatrolTubeIdList().put(id, id);
							}
						}
						// Dismissing the wait, opening the recording guide and closing this screen
						// all happen on the UI thread through mHandler.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								dissmissWait();
								Intent intent = new Intent(CreateLiveRoomActivity.this,RecordingGuideActivity.class);
								startActivity(intent);
								finish();
							}
						});
					} else {
						// On a reply marked unsuccessful, the "info" text is shown in a dialog
						// with this activity as its listener.
						String info = jsonObject.optString("info");
						dissmissWait();
						HintDialog dlg = new HintDialog(this, info, "好的", this, 3);
						dlg.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * For the create request the wait is dismissed and a toast is always shown, using the
	 * response's "message" when there is a response body.
	 */
	@Override
	public void onFail(int postType, int errorCode, JSONObject errorResponse) {
		switch (postType) {
		case 65640: // 创建直播间失败回调
			Log.e("LiveRoom1", "HTTP_CREATE_LIVE_TELECAST_ROOM errorCode:" + errorCode + ",errorResponse:"  + errorResponse);
			dissmissWait();
			// This branch has no break, so error code 10004 shows the tip dialog and then the
			// toast as well.
			if (errorCode == 10004) {
				TipDialog dlg = new TipDialog(mContext, "账号已过期，请注销后重新登入","好的");
				dlg.show();
			}
			if (errorResponse != null) {
				Toast.makeText(this, "创建直播间失败，" + errorResponse.optString("message"), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "请求出错啦", Toast.LENGTH_SHORT).show();
			}
			break;
		// Type 65655 dismisses the wait and shows a fixed error toast.
		case 65655:
			Log.e("LiveRoom1", "HTTP_GET_TELE_ROOM_DETAIL errorCode:" + errorCode + ",errorResponse:"  + errorResponse);
			dissmissWait();
			Toast.makeText(this, "获取直播间信息失败", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	/**
	 * The three dialog result callbacks take no action, so closing a dialog from this screen has
	 * no further effect.
	 */
	@Override
	public void callBack(int result, String value, int position) {

	}

	@Override
	public void callBack(int resultType, int requestCode) {

	}

	@Override
	public void callBack(int resultType) {

	}

}
