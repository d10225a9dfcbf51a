/*
 * Fragment-based version of BaseActivity, with the same wait dialog, IWXAPI registration,
 * navigation-bar helpers and HTTP callback defaults. It has no preferences field and no home-key
 * handling. The whole title layout can be hidden with setBarHide. Both setBar variants first make
 * it visible again, then apply the same button and title rules as BaseActivity. setTitle switches
 * between the title text and the app name without touching the buttons.
 */
package com.galvito.livetelecast.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.ui.view.WaitProgressDialog;
import com.galvito.livetelecast.utils.HttpUtils;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class BaseFragmentActivity extends FragmentActivity implements
        HttpUtils.HttpBackListener {
    public final String TAG = getClass().getName();
    public IWXAPI iwxApi;
    WaitProgressDialog waitProgressDialog;

    /**
     * The boolean returned by registerApp is ignored here, while BaseActivity logs it.
     */
    public void regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        iwxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        iwxApi.registerApp("YOUR_WX_APP_ID");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialog is created before super.onCreate, so it exists while fragments are being
        // restored. The IWXAPI instance is registered afterwards.
        waitProgressDialog = new WaitProgressDialog(this);
        super.onCreate(savedInstanceState);
        regToWx();
    }

    /**
     * Unlike BaseActivity, this does not check isShowing first; it calls show on every call.
     */
    public void showWait() {
        waitProgressDialog.show();
    }

    public boolean isShowing() {
        return waitProgressDialog.isShowing();
    }

    public void dissmissWait() {
        if (isShowing()) {
            // The message is cleared before dismissing, so the next wait starts without the
            // previous text.
            waitProgressDialog.setContent("");
            waitProgressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * This toggles the whole R.id.title layout. true sets it to GONE, so it takes no space, and
     * false sets it to VISIBLE. The layout must contain that id.
     */
    public void setBarHide(boolean isHide) {
        RelativeLayout title = (RelativeLayout) findViewById(R.id.title);
        if (isHide) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
        }
    }

    public void setBar(boolean left, boolean right, String title, int leftbg,
                       int rightbg, String leftText, String rightText) {
        // The bar is unhidden first, so a screen that called setBarHide(true) gets it back
        // whenever setBar runs. A background of -1 keeps the current background, and empty or null
        // text keeps the current label.
        setBarHide(false);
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
        // A null title shows tv_app_name in place of tv_title. Any non-null string, even an empty
        // one, shows tv_title.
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

    /**
     * This applies the same title/app-name switch as setBar, but leaves the buttons and the bar's
     * visibility alone. Because String is more specific than CharSequence, setTitle("x") resolves
     * to this overload. An argument typed as CharSequence goes to Activity's own setTitle.
     */
    public void setTitle(String title) {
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

    public void setBar(boolean left, boolean right, boolean isShowChoose,
                       int leftbg, int rightbg, String leftText, String rightText) {
        // The bar is unhidden first, as in the title-based setBar. When isShowChoose is true, both
        // title views are hidden and only the buttons remain. When it is false, the title views
        // are left unchanged.
        setBarHide(false);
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

    /**
     * This does nothing by default; subclasses that send requests override it to handle replies.
     */
    @Override
    public void onSuccess(int postType, JSONObject successResponse) {

    }

    /**
     * A reply that carries a message shows it in a toast, as in BaseActivity. Anything else,
     * including a null response, is printed with the request type and code.
     */
    @Override
    public void onFail(int postType, int errorCode, JSONObject failResponse) {
        if (failResponse != null) {
            String content = HttpUtils.checkErrorCode(failResponse);
            if (content != null) {
                HttpUtils.getErrorCode(failResponse);
                Toast.makeText(this, "ErrorCode:" + errorCode + " " + content, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        System.out.println("error请求:" + postType + "  errorcode:" + errorCode);
    }

}
