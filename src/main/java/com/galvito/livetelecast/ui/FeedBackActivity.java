/*
 * Feedback screen that reads a suggestion and an optional contact field and checks the suggestion.
 * It sends both as JSON through HttpUtils, with this activity as the callback. While the request
 * is out, the wait dialog from BaseActivity is shown. On success the screen closes; on failure it
 * shows a retry message. onResume and onPause report the page start and end to MobclickAgent.
 */
package com.galvito.livetelecast.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.JsonCreater;

import org.json.JSONObject;

/**
 * 用户反馈界面
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
    EditText et_feedback_content, et_feedback_info;
    HttpUtils httpUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_back);
        // The HttpUtils instance is built with this activity before any click can send a request.
        httpUtils = new HttpUtils(this);
        initView();
    }

    @Override
    protected void initView() {
        et_feedback_content = (EditText) findViewById(R.id.et_feedback_content);
        et_feedback_info = (EditText) findViewById(R.id.et_feedback_info);
        super.initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_navagation_back:
                finish();
                break;
            case R.id.btn_navagation_right:
                // An empty suggestion is rejected first, then any longer than 120 characters: 120
                // passes and 121 is refused. The contact field is not checked and may be empty.
                String content = et_feedback_content.getText().toString();
                String info = et_feedback_info.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(this, "请填写反馈建议", Toast.LENGTH_SHORT).show();
                } else if (content.length() > 120) {
                    Toast.makeText(this, "最多填写120个字", Toast.LENGTH_SHORT).show();
                } else {
                    // The wait dialog goes up before the post, and both onSuccess and onFail
                    // dismiss it.
                    showWait();
                    String json = JsonCreater.createFeedBack(content, info);
                    // The post is tagged with type 65616, which comes back as postType in the
                    // callbacks; neither callback here checks it.
                    httpUtils.excuteHttpPost(this, json,
                            65616, "http://api.streamapp.example",
                            "/feedback/insert/");
                }

            default:
                break;
        }
    }

    @Override
    public void onSuccess(int postType, JSONObject successResponse) {
        // Any successful reply closes the screen without reading the response body.
        dissmissWait();
        finish();
    }

    /**
     * This overrides BaseActivity's onFail, so the server message is never shown. The user always
     * sees the same retry toast, whatever the errorCode.
     */
    @Override
    public void onFail(int postType, int errorCode, JSONObject failResponse) {
        dissmissWait();
        Toast.makeText(this, "提交失败，请重新提交", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        // The page name must match the one passed to onPageEnd in onPause, so start and end pair
        // up.
        MobclickAgent.onPageStart("用户反馈"); //统计页面
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("用户反馈");
        super.onPause();
    }
}
