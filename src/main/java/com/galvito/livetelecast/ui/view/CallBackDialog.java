/*
 * A confirm/cancel dialog built on the layout_del_video view. Each constructor fills in a hint,
 * optional button labels, a listener and a mode number in type. onCreate wires both buttons, and
 * the OK click branches on that mode: it either reports back through one of the listener's three
 * callback shapes or starts LoginPreActivity with a different key_from extra. Both buttons dismiss
 * the dialog after handling.
 */
package com.galvito.livetelecast.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.ui.LoginPreActivity;

import java.util.Map;

public class CallBackDialog extends Dialog{

	/**
	 * Result codes handed to the listener. TYPE_GIVE and TYPE_BACK_HISTORY are also mode values
	 * that callers pass to the constructors taking a type, and they select the login-jump branches
	 * of the OK handler.
	 */
	public static final int TYPE_OK = 1;
	public static final int TYPE_NO = 2;
	public static final int TYPE_GIVE = 5;
	public static final int TYPE_BACK_HISTORY = 6;

	/**
	 * Mode values stored in type. They share the numbers 1 and 2 with the public codes, so a
	 * caller passing 1 or 2 as type gets the video-delete or plain-callback branch.
	 */
	private final int TYPE_DEL_VIDEO = 1;
	private final int TYPE_NORMAL = 2;
	private final int TYPE_NOT_LOGIN = 3;
	private final int TYPE_DEL_VIDEOS = 4;
	private final int TYPE_NORMAL_EX = 7;
	/**
	 * Title text; when null or empty, the layout's own title stays.
	 */
	String hint; 
	/**
	 * Only the branches that start LoginPreActivity need this; the TYPE_NORMAL constructors leave
	 * it unset.
	 */
	Context context;

	private ResultBackListener resultBackListener;
	private int type;
	private int requestCode;
	String okString;
	String cancelString;
	
	public CallBackDialog(Context context,ResultBackListener resultBackListener,String hint) {
		super(context,R.style.DialogStyle);
		this.resultBackListener=resultBackListener;
		this.hint=hint;
		type=TYPE_NORMAL;
	}

	String videoPath;
	int position;
	/**
	 * Delete-one-video mode: OK hands videoPath and position back unchanged through the
	 * three-argument callback.
	 */
	public CallBackDialog(Context context,ResultBackListener resultBackListener, String videoPath,int position) {
		super(context,R.style.DialogStyle);
		type=TYPE_DEL_VIDEO;
		this.context=context;
		this.resultBackListener=resultBackListener;
		this.videoPath=videoPath;
		this.position=position;
	}
	
	public CallBackDialog(Context context,ResultBackListener resultBackListener, String hint,String okString,String cancelString) {
		super(context,R.style.DialogStyle);
		this.resultBackListener=resultBackListener;
		this.hint=hint;
		type=TYPE_NORMAL;
		this.okString = okString;
		this.cancelString = cancelString;
	}

	private Map<Integer, Boolean> videoPathMap;
	/**
	 * This also uses the delete mode but fills no videoPath, so OK reports a null path and
	 * position 0; the map itself is not passed to the listener.
	 */
	public CallBackDialog(Context context,ResultBackListener resultBackListener,
			Map<Integer, Boolean> videoPathMap,String info) {
		super(context,R.style.DialogStyle);
		type=TYPE_DEL_VIDEO;
		this.context=context;
		this.resultBackListener=resultBackListener;
		this.videoPathMap=videoPathMap;
		this.hint=info;
	}
	/**
	 * Caller-chosen mode with login button labels. A type of 5 notifies the listener on both
	 * buttons and then opens the login screen on OK.
	 */
	public CallBackDialog(Context context,ResultBackListener resultBackListener,int type, String hint){
		super(context,R.style.DialogStyle);
		this.resultBackListener=resultBackListener;
		this.context=context;
		this.hint=hint;
		this.type=type;
		this.okString = "立即登录";
		this.cancelString = "稍后登录";
	}
	
	/**去登陆，hint为需显示的登陆提示*/
	public CallBackDialog(Context context,String hint){
		super(context,R.style.DialogStyle);
		this.context=context;
		this.hint=hint;
		this.type=TYPE_NOT_LOGIN;
		this.okString = "立即登录";
		this.cancelString = "稍后登录";
	}
	
	/**
	 * 去登陆提示，按type决定确定后的处理
	 * @param context
	 * @param msg 提示内容
	 * @param type 弹窗类型
	 */
	public CallBackDialog(Context context,String msg,int type){
		super(context,R.style.DialogStyle);
		this.context=context;
		this.hint=msg;
		this.type=type;
		this.okString = "立即登录";
		this.cancelString = "稍后登录";
	}
	
	
	/**
	 * Mode 7 returns TYPE_OK together with the caller's requestCode through the two-int callback.
	 */
	public CallBackDialog(Context context,int requestCode,ResultBackListener resultBackListener, String hint) {
		super(context,R.style.DialogStyle);
		this.context=context;
		this.type=TYPE_NORMAL_EX;
		this.resultBackListener=resultBackListener;
		this.hint=hint;
		this.requestCode = requestCode;
	}
	
	/**
	 * One method per callback shape; the dialog calls the one that matches its mode.
	 */
	public interface ResultBackListener{
		public void callBack(int type);
		public void callBack(int type, String videoPath,int position);
		public void callBack(int type, int code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Content and views are bound before super.onCreate, and empty strings leave the layout's
		// default texts.
		setContentView(R.layout.layout_del_video);
		TextView tvCancel=(TextView) findViewById(R.id.dialog_cancel);
		TextView tvOk=(TextView) findViewById(R.id.dialog_ok);
		TextView title_text_view = (TextView) findViewById(R.id.title_text_view);
		if(!TextUtils.isEmpty(hint)){
			title_text_view.setText(hint);
		}
		if(!TextUtils.isEmpty(okString)){
			tvOk.setText(okString);
		}
		if(!TextUtils.isEmpty(cancelString)){
			tvCancel.setText(cancelString);
		}
		/* 按钮点击监听器 */
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only mode 5 reports a cancel (TYPE_NO); every other mode closes without
				// notifying.
				if(type==TYPE_GIVE&&resultBackListener!=null)resultBackListener.callBack(TYPE_NO);
				dismiss();
			}
		});
		tvOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (type == TYPE_DEL_VIDEO) {
					resultBackListener.callBack(TYPE_OK,videoPath, position);
				} else if(type==TYPE_NORMAL){
					resultBackListener.callBack(TYPE_OK);
				}else if(type==TYPE_GIVE){
					if(resultBackListener!=null)resultBackListener.callBack(TYPE_OK);
					/*跳转登陆页面*/
					Intent intent = new Intent();
					// key_from tells LoginPreActivity where the request came from: "give" here,
					// VALUE_JUMP_HISTORY for mode 6, and no extra for the final branch.
					intent.putExtra("key_from", "give");
					intent.setClass(context, LoginPreActivity.class);
					context.startActivity(intent);
				}else if(type==TYPE_BACK_HISTORY){
					/*跳转登陆页面*/
					Intent intent = new Intent();
					intent.putExtra("key_from", "VALUE_JUMP_HISTORY");
					intent.setClass(context, LoginPreActivity.class);
					context.startActivity(intent);
				}else if(type == TYPE_NORMAL_EX){
					if(resultBackListener!=null){
						resultBackListener.callBack(TYPE_OK,requestCode);
					}
				}else{
					/*跳登录*/
					Intent intent = new Intent();
					intent.setClass(context, LoginPreActivity.class);
					context.startActivity(intent);
				}
				// Dismiss runs after every branch, including after startActivity.
				dismiss();
			}
		});

		super.onCreate(savedInstanceState);
	}
}
