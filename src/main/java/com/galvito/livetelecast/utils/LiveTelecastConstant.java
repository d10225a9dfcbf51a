/*
 * Lazily created singleton holding three plain ints. Nothing is persisted, and each value reads 0
 * until its setter runs.
 */
package com.galvito.livetelecast.utils;

/**
 * Process-wide video width, height and bitrate, edited on the settings screen.
 */
public class LiveTelecastConstant {

    private static LiveTelecastConstant mInstance;

    private int width;
    private int height;
    private int bitrate;

    /**
     * Creation is synchronized, so concurrent first calls share one instance. The getters and
     * setters themselves take no lock.
     */
    public static synchronized LiveTelecastConstant getInstance() {
        if (mInstance == null) {
            mInstance = new LiveTelecastConstant();
        }
        return mInstance;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
}
