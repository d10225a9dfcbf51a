package com.galvito.livetelecast.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetUtils {
    public static boolean checkNet(Context context) {
        boolean isNetAvailable = true;
        try {
            ConnectivityManager con = (ConnectivityManager) context.getSystemService("connectivity");
            boolean isWifiConn = con.getNetworkInfo(1) != null && con.getNetworkInfo(1).isConnectedOrConnecting();
            boolean isTelConn = con.getNetworkInfo(0) != null && con.getNetworkInfo(0).isConnectedOrConnecting();
            if (!(isWifiConn | isTelConn)) {
                ToastUtils.showNotRepeat(context, "", 1);
                isNetAvailable = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNetAvailable;
    }

    public static boolean checkNetForValue(Context context) {
        boolean isNetAvailable = true;
        try {
            ConnectivityManager con = (ConnectivityManager) context.getSystemService("connectivity");
            boolean isWifiConn = con.getNetworkInfo(1) != null && con.getNetworkInfo(1).isConnectedOrConnecting();
            boolean isTelConn = con.getNetworkInfo(0) != null && con.getNetworkInfo(0).isConnectedOrConnecting();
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
