/*
 * Verifies a phone number by SMS code before letting the user reset a forgotten password. Tapping
 * the get-code label validates the number, posts request type 65536 and starts InternalHandler's
 * countdown, which AutoTimeRunnable drives once per second until the label becomes clickable
 * again. Tapping next validates the number, the code and the agreement checkbox, then posts
 * request type 65537. onSuccess and onFail tell results apart by those same type numbers. A true
 * status opens ResetPsdActivity with the number, and any failure stops the countdown and shows a
 * message in tv_hint, which every edit to either field hides again.
 */
package com.galvito.livetelecast.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.model.HttpErrorCode;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.JsonCreater;
import com.galvito.livetelecast.utils.Utils;

import org.json.JSONObject;

public class FindPsdActivity extends BaseActivity implements View.OnClickListener {
    private HttpUtils httpUtils;
    private EditText mPhoneNumEt;
    private TextView mGetVerifyCodeTv;
    private EditText mVerifyCodeEt;
    private CheckBox mProtocolChk;
    private TextView verificationCommitNext ;
    private TextView tv_hint;

    private LinearLayout ll_yonghuxieyi;
    private TextView tv_register_privacy_deal;

    /**
     * Read from the phone field on each tap of get-code or next, so onSuccess passes
     * ResetPsdActivity the number read on the last tap.
     */
    private String phoneNum;

    private InternalHandler mHandler;
    private static final String TYPE_PASSWORD = "password";
    /**
     * Points at the live activity between onCreate and onDestroy and is null at other times, so
     * code holding no reference can reach it through the class.
     */
    public static FindPsdActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_psd);
        instance = this;
        httpUtils = new HttpUtils(this);
        // Views must be bound before init, which hides ll_yonghuxieyi, and before any click can
        // reach mHandler.
        initView();
        if (mHandler == null) {
            mHandler = new InternalHandler();
        }
        // Runs after initView, so its "忘记密码" title replaces the "注册" title set there.
        init();
    }
    @Override
    protected void onDestroy() {
        instance = null;
        // Drops any pending AutoTimeRunnable so the countdown cannot touch this activity's views
        // after it is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    @Override
    protected void initView() {
        setBar(true, false, "注册", R.anim.anim_common_back, -1, "", "");
        mVerifyCodeEt = (EditText) findViewById(R.id.et_verify_code);
        mPhoneNumEt = (EditText) findViewById(R.id.et_phone_num);
        mGetVerifyCodeTv = (TextView) findViewById(R.id.tv_get_verify_code);
        mProtocolChk = (CheckBox) findViewById(R.id.cb_tongyi);
        verificationCommitNext = (TextView)findViewById(R.id.tv__register_commit_next) ;
        ll_yonghuxieyi = (LinearLayout)findViewById(R.id.ll_yonghuxieyi);
        tv_hint = (TextView)findViewById(R.id. tv_hint);
        tv_register_privacy_deal = (TextView) findViewById(R.id.tv_register_privacy_deal);

        verificationCommitNext.setOnClickListener(this);
        mGetVerifyCodeTv.setOnClickListener(this);
        tv_register_privacy_deal.setOnClickListener(this);
        mVerifyCodeEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The next button is enabled only while the code field holds at least one
                // character; clearing it disables the button again.
                if (mVerifyCodeEt.getText().toString().length() == 0) {
                    verificationCommitNext .setBackgroundResource(R.drawable.register_login_commit_disable);
                    verificationCommitNext.setEnabled(false);
                } else {
                    verificationCommitNext.setBackgroundResource(R.anim.anim_register_login_commit_icon);
                    verificationCommitNext.setEnabled(true);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the last error, so a stale message never stays under changed
                // input.
                tv_hint.setVisibility(View.GONE);
            }
        });
        mPhoneNumEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tv_hint.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        // Page start and end are reported in onResume and onPause so the analytics agent can time
        // the visible period.
        MobclickAgent.onPageStart("注册验证码");
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("注册验证码");
        super.onPause();
    }

    @Override
    protected void init() {
        setBar(true, false, "忘记密码", R.anim.anim_common_back, -1, "", "");
        ll_yonghuxieyi.setVisibility(View.GONE);
        super.init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_navagation_back:
                finish();
                break;
            case R.id.et_verify_code:
                mVerifyCodeEt.setText("");
                break;
            case R.id.tv_get_verify_code:
                tv_hint.setVisibility(View.GONE);
                phoneNum = mPhoneNumEt.getText().toString();
                // An invalid number returns before the label is disabled or a request is sent, so
                // the user can retry at once.
                if (!Utils.isMobileNO(phoneNum)) {
                    tv_hint.setText("请输入正确的手机号");
                    tv_hint.setVisibility(View.VISIBLE);
                    return;
                }
                // Stays unclickable until the countdown reaches 0 or onFail calls error(), which
                // prevents overlapping code requests.
                mGetVerifyCodeTv.setClickable(false);
                // Starting at 60 with a one-second delay makes the first tick show "59秒"; each
                // tick reposts the runnable, so the label becomes "重新发送" and clickable 60 seconds
                // after the tap.
                mHandler.count = 60;
                mHandler.postDelayed(AutoTimeRunnable, 1000);
                String code_params = JsonCreater.buildGetSMSCodeJson(phoneNum, "60", TYPE_PASSWORD);
                // The result comes back through onSuccess or onFail with postType 65536; onSuccess
                // has no case for it, so a successful send only leaves the countdown running.
                httpUtils.excuteHttpPost(this, code_params, 65536, "https://api.livecast.example", "/smessages/code/insert/");

                break;
            case R.id.tv__register_commit_next:
                phoneNum = mPhoneNumEt.getText().toString();
                if (!Utils.isMobileNO(phoneNum)) {
                    tv_hint.setText("请输入正确的手机号");
                    tv_hint.setVisibility(View.VISIBLE);
                    return;
                }
                String code = mVerifyCodeEt.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    tv_hint.setText("验证码不能为空");
                    tv_hint.setVisibility(View.VISIBLE);
                    return;
                }
                // Checked last, so a bad number or empty code is reported before the agreement
                // message.
                if (!mProtocolChk.isChecked()) {
                    tv_hint.setText("请先勾选阅读并同意用户的协议及隐私政策");
                    tv_hint.setVisibility(View.VISIBLE);
                    return;
                }
                final String params = JsonCreater.createCheckCodeJson(phoneNum, code);
                // The wait indicator is dismissed in both callbacks for type 65537.
                showWait();
                httpUtils.excuteHttpPost(this, params, 65537,
                        "https://api.livecast.example", "/smessages/code/check/");
                break;
            case R.id.tv_register_privacy_deal:
                Intent intent = new Intent(this, UserAgreementActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Only sends an empty message; the counting and label updates happen in
     * InternalHandler.handleMessage on the handler's thread.
     */
    private Runnable AutoTimeRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.obtainMessage().sendToTarget();
        }
    };

    // Counts the resend button down once per second
    class InternalHandler extends Handler {
        int count = 60;

        @Override
        public void handleMessage(Message msg) {
            // Decrements before testing, so with count 60 the ticks show 59 down to 1 and the 60th
            // tick, reaching 0, restores the label.
            count--;
            if (count > 0) {
                mGetVerifyCodeTv.setText(count + "秒");
                mGetVerifyCodeTv.setTextColor(Color.parseColor("#747474"));
                mHandler.postDelayed(AutoTimeRunnable, 1000);
            } else {
                mGetVerifyCodeTv.setText("重新发送");
                mGetVerifyCodeTv.setClickable(true);
                mGetVerifyCodeTv.setTextColor(Color.parseColor("#f25641"));
            }
        }

        /**
         * Restarts from 60 and posts the runnable with no delay, so the first tick shows "59秒"
         * immediately instead of after a second.
         */
        public void reset() {
            count = 60;
            mHandler.removeCallbacks(AutoTimeRunnable);
            mHandler.post(AutoTimeRunnable);
            mGetVerifyCodeTv.setClickable(false);
        }

        /**
         * Cancels the pending tick and puts the label back to its first state so a new code can be
         * requested at once.
         */
        public void error() {
            count = 60;
            mHandler.removeCallbacks(AutoTimeRunnable);
            mGetVerifyCodeTv.setText("获取验证码");
            mGetVerifyCodeTv.setClickable(true);
            mGetVerifyCodeTv.setTextColor(Color.parseColor("#f25641"));
        }
    }

    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {
        switch (postType) {

            case 65537:
                try {
                    // Dismissed before parsing, so the indicator closes even when reading the
                    // response throws.
                    dissmissWait();
                    // A missing or non-boolean "status" throws JSONException, which the catch
                    // below only prints, leaving the screen unchanged.
                    boolean status = jsonObject.getBoolean("status");
                    if (status) {
                        Intent intent = new Intent(this, ResetPsdActivity.class);
                        intent.putExtra("mobile", phoneNum);
                        startActivity(intent);
                        // Finishing here means Back from the reset screen does not return to code
                        // entry.
                        finish();
                    } else {
                        tv_hint.setText("验证码输入有误或已超时，请重新获取");
                        tv_hint.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    public void onFail(int postType, int errorCode, JSONObject errorResponse) {
        switch (postType) {
            case 65536:
                // Stops the countdown started by the tap, since no code will arrive for this
                // request.
                mHandler.error();
                if (errorResponse != null) {
                    // Only two server codes get their own message; any other code, or a null
                    // errorResponse, falls through to the generic "获取验证码失败".
                    int code = HttpUtils.getErrorCode(errorResponse);
                    switch (code) {
                        case HttpErrorCode.MOBILE_EXIST:
                            tv_hint.setText("该手机号已注册");
                            tv_hint.setVisibility(View.VISIBLE);
                            return;
                        case HttpErrorCode.USER_NOT_EXIST:
                            tv_hint.setText("该手机号未注册");
                            tv_hint.setVisibility(View.VISIBLE);
                            return;
                    }
                }
                tv_hint.setText("获取验证码失败");
                tv_hint.setVisibility(View.VISIBLE);
                break;
            case 65537:
                dissmissWait();
                // Also re-enables the get-code label, so after a failed check the user can request
                // a new code without waiting.
                mHandler.error();
                if (errorResponse != null) {
                    int code = HttpUtils.getErrorCode(errorResponse);
                    switch (code) {
                        case HttpErrorCode.MOBILE_EXIST:
                            tv_hint.setText("该手机号已注册");
                            tv_hint.setVisibility(View.VISIBLE);
                            return;

                    }
                    // Every error code except MOBILE_EXIST, and a missing error body below, shows
                    // the wrong-or-expired message.
                    tv_hint.setText("验证码输入有误或已超时，请重新获取");
                    tv_hint.setVisibility(View.VISIBLE);
                } else {
                    tv_hint.setText("验证码输入有误或已超时，请重新获取");
                    tv_hint.setVisibility(View.VISIBLE);
                }

                break;

        }

    }


}
