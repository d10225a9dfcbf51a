/*
 * Shows a small pop-up editor for a chat message and keeps it in step with the message field of
 * FloatWindowMsgViewNew. It starts with the text from the "data" extra and the cursor where the
 * floating field had it, and each change is copied back into that field. Send broadcasts the text
 * under action "action_send_msg" and closes; the activity also closes itself when
 * ACTION_FINISH_ACTIVITY is broadcast. Both broadcasts require Constants.PERMISSION_BROADCAST.
 */
package com.galvito.livetelecast.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.ui.view.FloatWindowMsgViewNew;
import com.galvito.livetelecast.utils.Constants;

/**
 * 弹出输入编辑区
 *
 */
public class InputActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Any sender holding Constants.PERMISSION_BROADCAST can close this editor by broadcasting this
     * action.
     */
    public static final String ACTION_FINISH_ACTIVITY = "action_livetelecast_finish_activity";
    private EditText et;
    private Button mSendBtn;
    private ImageView mCloseIv;
    private Handler mHandler;
    private Context mContext;
    private String data;
    private MyReceiver mReceiver;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        mContext = this;
        data = getIntent().getStringExtra("data");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerRecevier();
        // A touch outside the dialog-style window closes it without sending.
        setFinishOnTouchOutside(true);
        initView();
    }

    private void registerRecevier() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FINISH_ACTIVITY);
        mReceiver = new MyReceiver();
        // The permission argument means only broadcasters holding Constants.PERMISSION_BROADCAST
        // reach MyReceiver; the null scheduler delivers onReceive on the main thread.
        registerReceiver(mReceiver, filter, Constants.PERMISSION_BROADCAST, null);
    }

    @Override
    public void initView() {
        et = (EditText) findViewById(R.id.et);
        mSendBtn = (Button) findViewById(R.id.btn_send);
        mCloseIv = (ImageView) findViewById(R.id.iv_close_input);
        mCloseIv.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mHandler = new Handler();
        if (data != null) {
            et.setText(data);
        }
        // Both the static instance and its field are checked because either may be null when the
        // floating view is absent.
        if (FloatWindowMsgViewNew.mInstance != null && FloatWindowMsgViewNew.mInstance.mMsgEt != null) {
            int index = FloatWindowMsgViewNew.mInstance.mMsgEt
                    .getSelectionStart();
            // Places the cursor at the floating field's cursor position, so editing continues
            // where it stopped there.
            et.setSelection(index);
        }
        // a.显示可以输入的文本编辑框
        // b.同步该文本编辑框和浮层文本版本的显示结果
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (FloatWindowMsgViewNew.mInstance != null
                        && FloatWindowMsgViewNew.mInstance.mMsgEt != null) {
                    // The cursor is captured before setText, which moves the floating field's
                    // cursor, and then applied so both fields show it at the same place.
                    int selection = et.getSelectionStart();
                    FloatWindowMsgViewNew.mInstance.mMsgEt.setText(s);
                    FloatWindowMsgViewNew.mInstance.mMsgEt.setSelection(selection);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Posting with a 200 ms delay makes the keyboard request after onCreate has returned
        // rather than during setup.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                manager.showSoftInput(et, 0);
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close_input:
                finish();
                break;
            case R.id.btn_send:
                // Empty text only shows a toast and keeps the editor open.
                if (TextUtils.isEmpty(et.getText().toString())) {
                    Toast.makeText(InputActivity.this, "消息不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    Intent i = new Intent("action_send_msg");
                    i.putExtra("key_msg_data", et.getText().toString());
                    // The message goes out as a "key_msg_data" extra and is delivered only to
                    // receivers holding Constants.PERMISSION_BROADCAST.
                    sendBroadcast(i, Constants.PERMISSION_BROADCAST);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again because onReceive receives the whole Intent, not only
            // the filtered action.
            if (ACTION_FINISH_ACTIVITY.equals(intent.getAction())) {
                InputActivity.this.finish();
            }
        }
    }
}
