/*
 * Helpers that start activities from any Context. checkLogin gates an action on
 * LiveTelecastManager's login state and sends the user to LoginPreActivity when no one is logged
 * in.
 */
package com.galvito.livetelecast.utils;

import android.content.Context;
import android.content.Intent;

import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.ui.LoginPreActivity;

public class IntentUtils {

    public static void startActivity(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }

    /**
     * Opens the login screen when nobody is logged in.
     */
    public static boolean checkLogin(Context context) {
        // Callers should stop when false is returned, because the login screen has already been
        // launched.
        if (LiveTelecastManager.getInstance(context).isLogin()) {
            return true;
        }
        context.startActivity(new Intent(context, LoginPreActivity.class));
        return false;
    }
}
