/*
 * Modal waiting dialog with a spinning image and a message, counted by reference so that
 * overlapping callers share one window. show raises a counter and dismiss lowers it, and the
 * dialog hides only when the last caller is done.
 */
package com.galvito.livetelecast.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvito.livetelecast.R;

public class WaitProgressDialog extends Dialog {

	private ImageView mImageView;
	Context mContext;
	private TextView mTextView;
	Animation operatingAnim;
    /**
     * The layout is set here rather than in onCreate, so setContent can be called before the first
     * show.
     */
    public WaitProgressDialog(Context context) {
		super(context, R.style.dialog);
		this.mContext = context;
		setContentView(R.layout.common_waiting_dialog);
		mImageView = (ImageView) findViewById(R.id.iv_waiting_dialog_show);
		mTextView = (TextView) findViewById(R.id.tv_waiting_dialog_content);
		setCanceledOnTouchOutside(false);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event){  
     	return super.onKeyDown(keyCode, event);  
	}

    public void setContent(String content) {
    	mTextView.setText(content);
    }
    
    /**
     * Number of pending show requests; e.g. show, show, dismiss leaves 1 and keeps the dialog up,
     * and the next dismiss brings it to 0 and closes it.
     */
    int showCount = 0;
    
    @Override
    public void show() {
    	try {
    		if (!isShowing()) {
        		showCount = 1;
        		// The animation starts from a posted runnable, which runs after this show call has
        		// returned and the window has been attached.
        		mImageView.post(new Runnable() {
        			
        			@Override
        			public void run() {
        				
                        //加载动画  
                        operatingAnim=AnimationUtils.loadAnimation(mContext,R.anim.tip);  
                        //使用ImageView显示动画  
                        operatingAnim.setInterpolator(new LinearInterpolator());
                        mImageView.setAnimation(operatingAnim);  
                        mImageView.getAnimation().start();
        			}
        		});
        		super.show();
        	} else {
        		showCount ++;
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void dismiss() {
    	try {
    		if (showCount > 1) {
        		showCount --;
        	} else if (isShowing()) {
        		showCount --;
        		super.dismiss();
        		// Stops and clears the rotation so it does not keep running on a hidden view.
        		if (mImageView.getAnimation() != null){
        			mImageView.getAnimation().cancel();
        			mImageView.clearAnimation();
        		}
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }

}
