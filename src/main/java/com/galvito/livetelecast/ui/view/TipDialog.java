/*
 * Shows a one-button tip dialog whose hint text and button label can replace the layout defaults,
 * and reports the button press to an optional listener together with the caller's request code
 * before closing.
 */
package com.galvito.livetelecast.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galvito.livetelecast.R;

public class TipDialog extends Dialog {
	public static final int TYPE_OK=1;
	public static final int TYPE_NO=2;

	Context context;
	ResultBackListener listener;
	int requestCode;
	String hint;
	String okString;

	public TipDialog(Context context,String hint,String ok) {
		super(context, R.style.DialogStyle);
		this.context=context;
		this.hint=hint;
		this.okString=ok;
	}

	/**
	 * requestCode is passed back unchanged, so one listener can tell several dialogs apart.
	 */
	public TipDialog(Context context,ResultBackListener listener,int requestCode,String hint,String ok) {
		super(context, R.style.DialogStyle);
		this.context=context;
		this.listener=listener;
		this.requestCode=requestCode;
		this.hint=hint;
		this.okString=ok;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_tip_dialog);
		TextView tvOk=(TextView) findViewById(R.id.btn_sure);
		TextView hintTv=(TextView) findViewById(R.id.tv_text);
		// Null or empty strings keep the text defined in layout_tip_dialog.
		if(!TextUtils.isEmpty(hint))
			hintTv.setText(hint);
		if(!TextUtils.isEmpty(okString)){
			tvOk.setText(okString);
		}
	
		tvOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only the two-argument callBack is called, with TYPE_OK; with the first
				// constructor the listener is null and the button just closes the dialog.
				if(listener!=null){
					listener.callBack(TYPE_OK,requestCode);
				}
				dismiss();

			}
		});

		super.onCreate(savedInstanceState);
	}

	public interface ResultBackListener {
		void callBack(int result);
		void callBack(int result,int requestCode);
	}
}
