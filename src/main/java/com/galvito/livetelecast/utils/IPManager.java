/*
 * Holds server endpoints as static strings; only RTMP_IP_PORT and URL_LIVE_TELECAST_DOMAIN can
 * change, and only through setRTMPIpPort.
 */
package com.galvito.livetelecast.utils;

import android.text.TextUtils;

public class IPManager {
    public static final int PORT = 5222;
    public static final String SERVICE = "";
    public static final String URL = "";
    public static final String URL_ONLINE_PERSON_WEB_SOCKET = "";
    public static String RTMP_IP_PORT = "";
    public static String URL_LIVE_TELECAST_DOMAIN = "";
    public static String URL_LIVE_PUSH = "";
    public static final String AT_SERVICE = "";

    /**
     * A null or empty argument is ignored and both fields keep their values; otherwise the domain
     * is rebuilt from the new value, so the two fields always change together.
     */
    public static void setRTMPIpPort(String ipPort) {
        if (!TextUtils.isEmpty(ipPort)) {
            RTMP_IP_PORT = ipPort;
            URL_LIVE_TELECAST_DOMAIN = new StringBuilder(String.valueOf(RTMP_IP_PORT)).append("").toString();
        }
    }
}
