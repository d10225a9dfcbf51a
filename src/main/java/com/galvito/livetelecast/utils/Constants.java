/*
 * Holds app-wide settings in static fields: fixed strings and ints read by other classes, a few
 * mutable ints that start at 0, and storage paths built once when the class loads.
 */
package com.galvito.livetelecast.utils;

import android.os.Environment;

import java.io.File;

public class Constants {
    public static final String APP_CHANNEL = "development";
    public static final String ENCRYPT_KEY = "";
    /**
     * HttpUtils.httpGet passes this as the postType of its onSuccess and onFail callbacks, so a
     * listener can tell GET results apart from POST results by this value.
     */
    public static final int HTTP_GET = 65573;
    public static final String IMAGE_URI_TYPE_CAMERA = "camera_uri";
    public static final String IMAGE_URI_TYPE_GALLERY = "gallery_uri";
    public static final String IMAGE_URI_TYPE_KEY = "image_uri_type_key";
    public static final String MEDIA_URI = "content://media/";
    public static final String OTHER_URI = "content://";
    public static final String PERMISSION_BROADCAST = "com.galvito.livetelecast.permission.BROADCAST";
    public static final String VIDEO_FOLDER = "/werec.tv/";
    public static int deepth = 0;
    public static int height = 0;
    public static String Rec_Definition_Open_Close = "Rec_Definition_Open_Close";
    public static String RecOpen_Close_Key = "RecOpen_Close_Key";
    public static String KEY_SHARE_PREF_DEFINITION = "key_sp_definition";
    public static String KEY_SHARE_PREF_SERVER = "key_sp_server";
    public static String KEY_RECORD_ANGLE = "key_rec_angle";
    /**
     * Built from the external storage root when the class loads; image_Path below reads it, so
     * this field must stay declared first or image_Path would be built from null.
     */
    public static final String work_space = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath())).append(File.separator).append("LiveTelecastApp").toString();
    public static final String image_Path = new StringBuilder(String.valueOf(work_space)).append(File.separator).append("image").toString();
    public static int width = 0;
    public static int DEFINITION_HIGHER = 2;
    public static int DEFINITION_HIGH = 1;
    public static int DEFINITION_NORMAL = 0;
    public static int DEFINITION_LOW = -1;
}
