/*
 * Implements the floating-window contract by delegating to MyWindowManager: register creates the
 * small window and the message window, while unregister removes the camera, record, small and
 * message windows.
 */
package com.galvito.livetelecast.service;

import android.content.Context;

import com.galvito.livetelecast.ui.MyWindowManager;

public class FloatWindowListenerImpl implements FloatWindowListener {

    @Override
    public void register(Context context) {
        MyWindowManager.createSmallWindow(context);
        MyWindowManager.createMsgWindowNew(context);

    }

    @Override
    public void unregister(Context context) {
        MyWindowManager.removeCamerWindow(context);
        MyWindowManager.removeRecordWindow(context);
        MyWindowManager.removeSmallWindow(context);
        MyWindowManager.removeMsgWindow(context);
    }
}
