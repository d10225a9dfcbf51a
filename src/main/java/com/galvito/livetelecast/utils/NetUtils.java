/*
 * Reports whether Wi-Fi or mobile data is connected or connecting, through ConnectivityManager;
 * any other network type counts as offline. checkNet also shows a toast when offline, and every
 * HttpUtils POST runs it first; checkNetForValue does the same test silently.
 */
package com.galvito.livetelecast.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

public class NetUtils {
    /**
     * If the lookup throws, the flag stays true, so the caller goes ahead as if online.
     */
    public static boolean checkNet(Context context) {
        boolean isNetAvailable = true;
        try {
            ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isWifiConn = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && con.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
            boolean isTelConn = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
            // A link that is still connecting counts as available, so a request may start before
            // the link is up.
            if (!(isWifiConn | isTelConn)) {
                ToastUtils.showNotRepeat(context, "", Toast.LENGTH_LONG);
                isNetAvailable = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNetAvailable;
    }

    /**
     * Same test without the toast; here an exception yields false, the opposite of checkNet.
     */
    public static boolean checkNetForValue(Context context) {
        boolean isNetAvailable = true;
        try {
            ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isWifiConn = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && con.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
            boolean isTelConn = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
            if (!(isWifiConn | isTelConn)) {
                isNetAvailable = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isNetAvailable = false;
        }
        return isNetAvailable;
    }
}
