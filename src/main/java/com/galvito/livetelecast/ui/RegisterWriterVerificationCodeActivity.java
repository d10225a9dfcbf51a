/*
 * Drives the first step of registration. The code button checks the number, starts a 60-second
 * countdown through InternalHandler and AutoTimeRunnable, and posts a code request. The next
 * button checks the number, the code and the agreement box, then posts the check with the invite
 * code. onSuccess and onFail tell the two requests apart by post type: 65536 is the code request
 * and 65537 is the check. phoneNum and inviteCode are taken at click time, and those values, not
 * the fields' current text, go to the next screen.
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
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.model.HttpErrorCode;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.JsonCreater;
import com.galvito.livetelecast.utils.Utils;

import org.json.JSONObject;

/**
 * Registration step one. The user requests an SMS code (post type 65536), then submits it with an
 * optional invite code for checking (65537). On a passing check, RegisterVerificationFinshActivity
 * opens with the phone number and the invite code.
 */
public class RegisterWriterVerificationCodeActivity extends BaseActivity implements View.OnClickListener {
    private HttpUtils httpUtils;
    private EditText mPhoneNumEt;
    private TextView mGetVerifyCodeTv;
    private EditText mVerifyCodeEt;
    private EditText mInviteCodeEt;
    private CheckBox mProtocolChk;
    private TextView verificationCommitNext;
    private TextView tv_hint;
    private TextView tv_register_privacy_deal;

    /**
     * Set on each click of either button, so onSuccess forwards the value from the last click even
     * if the field was edited since.
     */
    private String phoneNum;
    private String inviteCode;

    /**
     * Created in onCreate before initView wires the clicks that use it.
     */
    private InternalHandler mHandler;
    private static final String TYPE_REGISTER = "register";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_writer_code);
        httpUtils = new HttpUtils(this);
        mHandler = new InternalHandler();
        initView();
    }

    @Override
    protected void initView() {
        setBar(true, false, "注册", R.anim.anim_common_back, -1, "", "");
        mVerifyCodeEt = (EditText) findViewById(R.id.et_verify_code);
        mPhoneNumEt = (EditText) findViewById(R.id.et_phone_num);
        mInviteCodeEt = (EditText) findViewById(R.id.et_invite_code);
        mGetVerifyCodeTv = (TextView) findViewById(R.id.tv_get_verify_code);
        mProtocolChk = (CheckBox) findViewById(R.id.cb_tongyi);
        verificationCommitNext = (TextView) findViewById(R.id.tv__register_commit_next);
        tv_hint = (TextView) findViewById(R.id.tv_hint);
        tv_register_privacy_deal = (TextView) findViewById(R.id.tv_register_privacy_deal);

        findViewById(R.id.btn_navagation_back).setOnClickListener(this);
        verificationCommitNext.setOnClickListener(this);
        mGetVerifyCodeTv.setOnClickListener(this);
        tv_register_privacy_deal.setOnClickListener(this);
        mVerifyCodeEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The next button stays disabled while the code field is empty; the phone number
                // is not checked here, since onClick checks it separately.
                if (mVerifyCodeEt.getText().toString().length() == 0) {
                    verificationCommitNext.setBackgroundResource(R.drawable.register_login_commit_disable);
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
                // Any edit hides the previous error, so an old message never sits under corrected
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
        // Page start and end are paired across onResume and onPause, so the analytics page time
        // covers only the time the screen is visible.
        MobclickAgent.onPageStart("注册验证码");
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("注册验证码");
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_navagation_back:
                finish();
                break;
            case R.id.tv_get_verify_code:
                tv_hint.setVisibility(View.GONE);
                phoneNum = mPhoneNumEt.getText().toString();
                if (!Utils.isMobileNO(phoneNum)) {
                    tv_hint.setText("请输入正确的手机号");
                    tv_hint.setVisibility(View.VISIBLE);
                    return;
                }
                // The button is disabled for the countdown, so repeated taps cannot queue extra
                // code requests or start parallel timers.
                mGetVerifyCodeTv.setClickable(false);
                // Resets the count in case an earlier countdown ran, then schedules the first tick
                // one second later.
                mHandler.count = 60;
                mHandler.postDelayed(AutoTimeRunnable, 1000);
                // The result comes back to onSuccess or onFail under post type 65536.
                String code_params = JsonCreater.buildGetSMSCodeJson(phoneNum, "60", TYPE_REGISTER);
                httpUtils.excuteHttpPost(this, code_params, 65536, "https://api.livecast.example", "/smessages/code/insert/");
                break;
            case R.id.tv__register_commit_next:
                phoneNum = mPhoneNumEt.getText().toString();
                // The number is read and checked again because the user may have edited it after
                // asking for the code.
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
                if (!mProtocolChk.isChecked()) {
                    tv_hint.setText("请先勾选阅读并同意用户的协议及隐私政策");
                    tv_hint.setVisibility(View.VISIBLE);
                    return;
                }
                // Trimmed, so an invite field that holds only spaces is sent as empty.
                inviteCode = mInviteCodeEt.getText().toString().trim();
                String params = JsonCreater.createCheckCodeJson(phoneNum, code, inviteCode);
                // The wait dialog shown here is dismissed in both onSuccess and onFail for type
                // 65537.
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

    private Runnable AutoTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick only sends an empty message to the handler, which does the counting on the
            // main thread.
            mHandler.obtainMessage().sendToTarget();
        }
    };

    // Counts the resend button down once per second
    class InternalHandler extends Handler {
        int count = 60;

        @Override
        public void handleMessage(Message msg) {
            // Decrements before showing, so the first tick reads "59秒". At the 60th tick the count
            // reaches 0, the button turns back on for resending, and no further tick is scheduled.
            count--;
            if (count > 0) {
                mGetVerifyCodeTv.setText(count + "秒");
                mGetVerifyCodeTv.setTextColor(Color.parseColor("#747474"));
                // Each tick schedules the next one, so the countdown ends simply by not posting
                // again.
                mHandler.postDelayed(AutoTimeRunnable, 1000);
            } else {
                mGetVerifyCodeTv.setText("重新发送");
                mGetVerifyCodeTv.setClickable(true);
                mGetVerifyCodeTv.setTextColor(Color.parseColor("#f25641"));
            }
        }

        public void error() {
            count = 60;
            // Cancels the scheduled tick so the countdown does not keep overwriting the restored
            // button.
            mHandler.removeCallbacks(AutoTimeRunnable);
            mGetVerifyCodeTv.setText("获取验证码");
            mGetVerifyCodeTv.setClickable(true);
            mGetVerifyCodeTv.setTextColor(Color.parseColor("#f25641"));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a scheduled tick so the handler does not touch views after the activity is gone.
        mHandler.removeCallbacks(AutoTimeRunnable);
        super.onDestroy();
    }

    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {
        switch (postType) {
            case 65537:
                try {
                    // Dismissed first so the dialog closes even if reading "status" throws.
                    dissmissWait();
                    boolean status = jsonObject.getBoolean("status");
                    if (status) {
                        Intent intent = new Intent(this, RegisterVerificationFinshActivity.class);
                        intent.putExtra("mobile", phoneNum);
                        intent.putExtra("invite_code", inviteCode);
                        startActivity(intent);
                        // Finished so that going back from the next screen skips this step.
                        finish();
                    } else {
                        tv_hint.setText("验证码输入有误或已超时，请重新获取");
                        tv_hint.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // A response without a boolean "status" ends here, and the user sees no
                    // message.
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onFail(int postType, int errorCode, JSONObject errorResponse) {
        switch (postType) {
            case 65536:
                // Restores the button at once so the user can retry without waiting out the
                // countdown.
                mHandler.error();
                // Only the server's MOBILE_EXIST code gets its own message; any other failure, or
                // a null body, shows the general text.
                if (errorResponse != null && HttpUtils.getErrorCode(errorResponse) == HttpErrorCode.MOBILE_EXIST) {
                    tv_hint.setText("该手机号已注册");
                } else {
                    tv_hint.setText("获取验证码失败");
                }
                tv_hint.setVisibility(View.VISIBLE);
                break;
            case 65537:
                dissmissWait();
                // A failed check also resets the countdown, so the user can ask for a new code
                // right away.
                mHandler.error();
                if (errorResponse != null && HttpUtils.getErrorCode(errorResponse) == HttpErrorCode.MOBILE_EXIST) {
                    tv_hint.setText("该手机号已注册");
                } else {
                    tv_hint.setText("验证码输入有误或已超时，请重新获取");
                }
                tv_hint.setVisibility(View.VISIBLE);
                break;
        }
    }
}
