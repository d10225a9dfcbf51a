/*
 * One-button notice dialog whose isFinish mode decides both the layout and the click. Mode 1 hides
 * the extra row and finishes the given activity before closing. Mode 2 shows that row with a fixed
 * text and only closes. Any other value hides the row and only closes.
 */
package com.galvito.livetelecast.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvito.livetelecast.R;

public class HintDialog extends Dialog {
	String hint;
	Activity activity;
	Context context;
	String btnText ;
	/**
	 * Mode code read both in onCreate and on click; values other than 1 and 2 behave the same as
	 * plain closing.
	 */
	private int isFinish;
	private RelativeLayout rl_1 ;
	private TextView tv_text;

	public HintDialog(Context context, String text,String btnText, Activity activity,int isFinish) {
		super(context, R.style.DialogStyle);
		this.context = context;
		hint = text;
		this.activity = activity;
		this.isFinish = isFinish;
		this.btnText = btnText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_hint_dialog);
		rl_1  = (RelativeLayout) findViewById(R.id.rl_1);
		tv_text = (TextView) findViewById(R.id.tv_text);
		Button btn = (Button) findViewById(R.id.btn_sure);
		TextView title_text_view = (TextView) findViewById(R.id.title_text_view);
		// Title and button text are applied as given, with no empty check.
		title_text_view.setText(hint);
		btn.setText(btnText);
		if(isFinish == 1){
			rl_1.setVisibility(View.GONE);
		}else if(isFinish == 2){
			rl_1.setVisibility(View.VISIBLE);
			tv_text.setText("等进行ROOT");
		}else{
			rl_1.setVisibility(View.GONE);
		}
		/* 按钮点击监听器 */
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isFinish == 1){
					// The activity is finished first, then the dialog is dismissed.
					activity.finish();
					dismiss();
				}else if(isFinish == 2){
					dismiss();
				}else{
					dismiss();
				}
			}
		});
		super.onCreate(savedInstanceState);
	}
	public interface ResultBackListener{
		public void callBack(int type);
		public void callBack(int type, String videoPath,int position);
	}
}
