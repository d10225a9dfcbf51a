package com.galvito.livetelecast.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    private static Toast mToast;

    /**
     * Shows a short toast when isShow is true.
     */
    public static void show(boolean isShow, Context context, String text) {
        if (isShow) {
            // Each call makes a new toast, so quick calls queue up one after another.
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One toast is kept and reused, so repeated calls replace its text instead of stacking toasts.
     */
    public static void showNotRepeat(Context context, String text, int duration) {
        if (mToast == null) {
            // The application context keeps this static toast from holding an activity; it is
            // reused by every later call.
            mToast = Toast.makeText(context.getApplicationContext(), text, duration);
        } else {
            mToast.setText(text);
            mToast.setDuration(duration);
        }
        mToast.show();
    }
}
