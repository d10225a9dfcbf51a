/*
 * Gives subclass fragments a shared wait dialog and default HTTP result handling. The dialog is
 * created in onAttach, so showWait, isShowing and dissmissWait work only after the fragment is
 * attached. HttpUtils reports results through onSuccess and onFail. Here onSuccess does nothing,
 * and onFail hands a non-null error body to HttpUtils.checkErrorCode, so subclasses override these
 * to handle their own requests.
 */
package com.galvito.livetelecast.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvito.livetelecast.ui.view.WaitProgressDialog;
import com.galvito.livetelecast.utils.HttpUtils;

import org.json.JSONObject;

public class BaseFragment extends Fragment implements HttpUtils.HttpBackListener {

    WaitProgressDialog  waitProgressDialog;

    public void logined(){
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new dialog is built on each attach, from the activity context; before the first attach
        // the field is null and the dialog methods would throw NullPointerException.
        waitProgressDialog= new WaitProgressDialog(activity);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }
    public void showWait() {
        waitProgressDialog.show();
    }

    public boolean isShowing() {
        return waitProgressDialog.isShowing();
    }

    public void dissmissWait() {
        // The check means repeated calls, or calls with no dialog open, do nothing.
        if (isShowing()) {
            waitProgressDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {

    }

    @Override
    public void onFail(int postType, int errorCode, JSONObject jsonObject) {
        // A null error body skips the error-code check entirely.
        if(jsonObject!=null)
            HttpUtils.checkErrorCode(jsonObject);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
