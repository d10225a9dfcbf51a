// Robolectric shadow standing in for WeRec's native screen-record engine (encoder and RTMP pusher):
// start and stop succeed and report MSG_SCREENRECORD_BEGIN / MSG_SCREENRECORD_END through
// WeRec.ScreenRecordCallback, the last pushed frame is kept and handed out as the screenshot, the
// settings are kept. getLastFrame, isMute, getFrameRate, isRecording, getWidth and getHeight are for tests only,
// as is failNextStop (the next stop fails).
package com.galvito.werec.utils;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WeRec.class)
public class ShadowWeRec {
    private static final String TAG = "ShadowWeRec";

    // Event codes the native side passes to WeRec.ScreenRecordCallback (WeRec keeps them private).
    private static final int MSG_SCREENRECORD_BEGIN = 12;
    private static final int MSG_SCREENRECORD_END = 13;

    private static byte[] sLastFrame;
    private static int sLastStride;
    private static boolean sMute;
    private static int sFrameRate;
    private static boolean sRecording;
    private static int sWidth;
    private static int sHeight;
    private static boolean sFailNextStop;

    @Implementation
    protected static boolean StartScreenRecord(String serverUrl, int width, int height, int videoBitrate,
            boolean rotate, boolean mute, boolean hwEncode) {
        Log.d(TAG, "StartScreenRecord " + serverUrl + " " + width + "x" + height + " bitrate:" + videoBitrate);
        sMute = mute;
        sRecording = true;
        sWidth = width;
        sHeight = height;
        WeRec.ScreenRecordCallback(MSG_SCREENRECORD_BEGIN, 0, 0);
        return true;
    }

    @Implementation
    protected static boolean StopScreenRecord() {
        Log.d(TAG, "StopScreenRecord");
        if (sFailNextStop) {
            sFailNextStop = false;
            return false;
        }
        sRecording = false;
        WeRec.ScreenRecordCallback(MSG_SCREENRECORD_END, 0, 0);
        return true;
    }

    @Implementation
    protected static boolean ScreenRecordSetMute(boolean mute) {
        sMute = mute;
        return true;
    }

    /**
     * Keeps the frame (RGBA, width is the row stride in pixels) as the one a screenshot takes.
     */
    @Implementation
    protected static boolean PushVideoData(byte[] buf, int width) {
        sLastFrame = buf;
        sLastStride = width;
        return true;
    }

    @Implementation
    protected static boolean SetFrameRate(int frameRate) {
        sFrameRate = frameRate;
        return true;
    }

    @Implementation
    protected static void SetAudioParam(int samplerate, int channel, int bitsize, int bitrate) {
        Log.d(TAG, "SetAudioParam " + samplerate + "," + channel + "," + bitsize + "," + bitrate);
    }

    /**
     * Hands the last pushed frame to WeRec.ScreenShotOneFrameCallback; false when no frame came yet.
     */
    @Implementation
    protected static boolean ScreenShotOneFrame(String path) {
        byte[] frame = sLastFrame;
        if (frame == null || sLastStride == 0) {
            return false;
        }
        WeRec.ScreenShotOneFrameCallback(frame, frame.length, sLastStride, frame.length / 4 / sLastStride, sLastStride);
        return true;
    }

    /** Test hook: the next stop fails, as the engine's can on a device, and the record goes on. */
    public static void failNextStop() {
        sFailNextStop = true;
    }

    public static byte[] getLastFrame() {
        return sLastFrame;
    }

    public static boolean isMute() {
        return sMute;
    }

    public static int getFrameRate() {
        return sFrameRate;
    }

    /** Whether a record started and has not been stopped. */
    public static boolean isRecording() {
        return sRecording;
    }

    /** The encoder size of the last start. */
    public static int getWidth() {
        return sWidth;
    }

    public static int getHeight() {
        return sHeight;
    }
}
