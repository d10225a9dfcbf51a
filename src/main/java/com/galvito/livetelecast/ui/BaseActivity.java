/*
 * Base activity that, in onCreate, creates a wait dialog, opens a private preferences file and
 * registers an IWXAPI instance for subclasses to use. Subclasses set a layout holding the
 * navigation bar views and then call setBar or setRightText to configure the back button, the
 * right button and the title text. onStart removes the application's home-key check and onStop
 * adds it back. It implements HttpBackListener so a subclass can pass itself to HttpUtils:
 * onSuccess does nothing, and onFail shows a toast when the error body has a message.
 */
package com.galvito.livetelecast.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.ui.view.WaitProgressDialog;
import com.galvito.livetelecast.utils.HttpUtils;

import org.json.JSONObject;

public class BaseActivity extends Activity implements HttpUtils.HttpBackListener {
    /**
     * getClass runs on the instance, so TAG holds the runtime subclass name, not BaseActivity.
     */
    public final String TAG = getClass().getName();
    /**
     * Opened in onCreate on the "werec" file in MODE_PRIVATE, so it stays null until the subclass
     * calls super.onCreate.
     */
    protected SharedPreferences pref;
   public IWXAPI iwxApi;
    WaitProgressDialog waitProgressDialog;

    /**
     * The same app id goes to createWXAPI and registerApp. The boolean from registerApp is only
     * logged, so a failed registration does not stop onCreate.
     */
    public void regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        iwxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        boolean registerWxAppRes = iwxApi.registerApp("YOUR_WX_APP_ID");
        Log.e("devlog", "registerWxAppRes:" + registerWxAppRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialog and preferences are set up before super.onCreate, so they exist for anything
        // that runs during it. The registration comes after.
        waitProgressDialog = new WaitProgressDialog(this);
        pref = getSharedPreferences("werec", Activity.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        regToWx();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    public void showWait() {
        // This guard stops a second call from showing a dialog that is already up.
        if (!isShowing()) {
            waitProgressDialog.show();
        }
    }

    public boolean isShowing() {
        return waitProgressDialog.isShowing();
    }

    public void dissmissWait() {
        if (isShowing()) {
            // The message is cleared before dismissing, so text set for one wait does not show on
            // the next showWait.
            waitProgressDialog.setContent("");
            waitProgressDialog.dismiss();
        }
    }

    /**
     * textSize is read as raw pixels (COMPLEX_UNIT_PX), not sp. Background resource 0 removes the
     * button's background. The current layout must contain btn_navagation_right, or findViewById
     * returns null and the first call on it throws.
     */
    public void setRightText(String rightText, int color, float textSize) {
        Button button = (Button) findViewById(R.id.btn_navagation_right);
        button.setVisibility(View.VISIBLE);
        button.setBackgroundResource(0);
        button.setText(rightText);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * A background of -1 keeps the button's current background, and null or empty text keeps its
     * current label. A null title hides tv_title and shows tv_app_name instead. Example:
     * setBar(true, false, "Help", -1, -1, null, null) shows the back button unchanged, hides the
     * right button and shows "Help".
     */
    public void setBar(boolean left, boolean right, String title, int leftbg,
                       int rightbg, String leftText, String rightText) {
        Button btnLeft = (Button) findViewById(R.id.btn_navagation_back);
        Button btnRight = (Button) findViewById(R.id.btn_navagation_right);
        if (right) {
            if (!TextUtils.isEmpty(rightText))
                btnRight.setText(rightText);
            btnRight.setVisibility(View.VISIBLE);
            if (rightbg != -1) {
                btnRight.setBackgroundResource(rightbg);
            }
        } else {
            btnRight.setVisibility(View.GONE);
        }

        if (left) {
            if (!TextUtils.isEmpty(leftText))
                btnLeft.setText(leftText);
            btnLeft.setVisibility(View.VISIBLE);
            if (leftbg != -1) {
                btnLeft.setBackgroundResource(leftbg);
            }
        } else {
            btnLeft.setVisibility(View.GONE);
        }
        if (title != null) {
            TextView tvTitle = (TextView) findViewById(R.id.tv_title);
            tvTitle.setText(title);
            TextView tvAppName = (TextView) findViewById(R.id.tv_app_name);
            tvTitle.setVisibility(View.VISIBLE);
            tvAppName.setVisibility(View.GONE);
        } else {
            TextView tvTitle = (TextView) findViewById(R.id.tv_title);
            TextView tvAppName = (TextView) findViewById(R.id.tv_app_name);
            tvTitle.setVisibility(View.GONE);
            tvAppName.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onStart() {
        // While one of these activities is started, the home-key check is removed. onStop adds it
        // back.
        LiveTelecastApplication.removeHomeKeyCheck();
        super.onStart();
    }

    @Override
    protected void onStop() {
        LiveTelecastApplication.addHomeKeyCheck();
        super.onStop();
    }

    /**
     * Buttons follow the same rules as the title-based setBar. When isShowChoose is true, both
     * tv_title and tv_app_name are hidden. When it is false, they are left as they were.
     */
    public void setBar(boolean left, boolean right, boolean isShowChoose,
                       int leftBG, int rightBG, String leftText, String rightText) {
        Button btnLeft = (Button) findViewById(R.id.btn_navagation_back);
        Button btnRight = (Button) findViewById(R.id.btn_navagation_right);
        if (right) {
            if (!TextUtils.isEmpty(rightText))
                btnRight.setText(rightText);
            btnRight.setVisibility(View.VISIBLE);
            if (rightBG != -1) {
                btnRight.setBackgroundResource(rightBG);
            }
        } else {
            btnRight.setVisibility(View.GONE);
        }

        if (left) {
            if (!TextUtils.isEmpty(leftText))
                btnLeft.setText(leftText);
            btnLeft.setVisibility(View.VISIBLE);
            if (leftBG != -1) {
                btnLeft.setBackgroundResource(leftBG);
            }
        } else {
            btnLeft.setVisibility(View.GONE);
        }

        if (isShowChoose) {
            TextView tvTitle = (TextView) findViewById(R.id.tv_title);
            TextView tvAppName = (TextView) findViewById(R.id.tv_app_name);
            tvTitle.setVisibility(View.GONE);
            tvAppName.setVisibility(View.GONE);
        }
    }

    /**
     * These are empty hooks for subclasses; nothing in this class calls them.
     */
    protected void initView() {
    }

    protected void init() {
    }


    @Override
    public void onSuccess(int postType, JSONObject successResponse) {

    }

    /**
     * The toast is shown only when checkErrorCode returns text for the body. A null body, or one
     * with no message, is printed to stdout with the request type and code.
     */
    @Override
    public void onFail(int postType, int errorCode, JSONObject failResponse) {
        if (failResponse != null) {
            String content = HttpUtils.checkErrorCode(failResponse);
            if (content != null) {
                Toast.makeText(this, "ErrorCode:" + errorCode + " " + content, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        System.out.println("error请求:" + postType + "  errorcode:" + errorCode);
    }

}
