// Stand-in for the Weibo SDK's video-link part of a share message.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class VideoObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public String dataUrl;
    public String dataHdUrl;
    public String defaultText;
    public int duration;
    public Bitmap thumbImage;

    public void setThumbImage(Bitmap bitmap) {
        thumbImage = bitmap;
    }
}
