/*
 * Collects a new password twice for the phone number carried in the intent extra "mobile", checks
 * it locally, and posts it through HttpUtils. The reply comes back to onSuccess or onFail, which
 * act only when the post type matches the one used to send it. Local check failures and server
 * errors both appear in the single tv_hint label, which is hidden again before each accepted
 * submission. A wait indicator is shown before the post and dismissed in either callback, and
 * success sends the user back to LoginPreActivity.
 */
package com.galvito.livetelecast.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.JsonCreater;

import org.json.JSONObject;

/**
 * Forgot-password step two, opened by FindPsdActivity with the checked "mobile": the new password
 * is entered twice and sent to the server. On success the user goes back to the login screen.
 */
public class ResetPsdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Post type of the reset-password request; utils.Constants has none for it.
     */
    private static final int HTTP_RESET_PASSWORD = 65666;

    private HttpUtils httpUtils;
    private EditText etPassWord;
    private EditText mAgainPassWord;
    private TextView tv_hint;
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_psd);
        // The number is read before initView, so it is ready for the first submit. A missing extra
        // leaves it null, and it is passed unchanged to JsonCreater.createResetPsd.
        mobile = getIntent().getStringExtra("mobile");
        httpUtils = new HttpUtils(this);
        initView();
    }

    @Override
    protected void initView() {
        setBar(true, false, "重置密码", R.anim.anim_common_back, -1, "", "");
        etPassWord = (EditText) findViewById(R.id.et_reset_password);
        mAgainPassWord = (EditText) findViewById(R.id.et_reset_again_password);
        tv_hint = (TextView) findViewById(R.id.tv_hint);
        // The views are looked up in the layout set in onCreate, so initView must run after
        // setContentView.
        findViewById(R.id.btn_navagation_back).setOnClickListener(this);
        findViewById(R.id.tv_reset_psd_commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_navagation_back:
                finish();
                break;
            case R.id.tv_reset_psd_commit:
                String passWord = etPassWord.getText().toString();
                // Only the first field is kept in a local, because the confirmation is needed just
                // for the match check. When checkValue fails nothing is sent, and its hint stays
                // visible.
                if (checkValue(passWord, mAgainPassWord.getText().toString())) {
                    // Clears a hint left by an earlier failed check or server error before the new
                    // request goes out.
                    tv_hint.setVisibility(View.GONE);
                    showWait();
                    // The post type tags the request, so the callbacks below can ignore replies to
                    // any other request.
                    httpUtils.excuteHttpPost(this, JsonCreater.createResetPsd(mobile, passWord),
                            HTTP_RESET_PASSWORD, "https://api.livecast.example", "/users/password/reset/");
                }
                break;
        }
    }

    /**
     * The registration screen's password rules: 6-20 letters or digits, typed the same twice.
     * Only the first failure is shown.
     */
    private boolean checkValue(String passWord, String againPassWord) {
        // hint stays null only when every check passes. The else-if chain stops at the first
        // failure, so a mismatched pair such as "abc" and "abd" reports the length rule, not the
        // mismatch.
        String hint = null;
        if (TextUtils.isEmpty(passWord)) {
            hint = "密码不能为空";
        } else if (TextUtils.isEmpty(againPassWord)) {
            hint = "确认密码不能为空";
        } else if (passWord.length() > 20 || passWord.length() < 6) {
            hint = "密码设置请输入6-20个字符";
        } else if (!passWord.matches("^[0-9a-zA-Z]*$")) {
            hint = "密码只能由字母和数字组成";
        } else if (!passWord.equals(againPassWord)) {
            hint = "两次密码输入不一致";
        }
        if (hint != null) {
            tv_hint.setText(hint);
            tv_hint.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {
        // Replies tagged with any other post type are ignored here.
        if (postType == HTTP_RESET_PASSWORD) {
            dissmissWait();
            Toast.makeText(this, "密码重置成功，请重新登入", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, LoginPreActivity.class);
            // If a LoginPreActivity is already in the task, CLEAR_TOP finishes every activity
            // above it, so back does not lead into the reset flow. finish() then closes this
            // screen as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onFail(int postType, int errorCode, JSONObject errorResponse) {
        if (postType == HTTP_RESET_PASSWORD) {
            dissmissWait();
            // A null errorResponse skips checkErrorCode. A null or empty message then falls back
            // to the generic failure text.
            String message = errorResponse != null ? HttpUtils.checkErrorCode(errorResponse) : null;
            tv_hint.setText(TextUtils.isEmpty(message) ? "重置密码失败" : message);
            tv_hint.setVisibility(View.VISIBLE);
        }
    }
}
