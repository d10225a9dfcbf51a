/*
 * Connects the chat library to the app. While the service exists, it installs the library's
 * receive and connection-status listeners and a broadcast receiver for the user's own sent
 * messages. Incoming and own messages both go through dispatchMsg, which decodes a TextMessage's
 * extra in place and then calls every registered OnReceiveMsgListener. The listener list is
 * static, so screens can register whether or not the service is running, but messages arrive only
 * between onCreate and onDestroy. Being signed out by another login marks the chat manager
 * disconnected and broadcasts ACTION_CONNECTION_CONFLICT.
 */
package com.galvito.livetelecast.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galvito.livetelecast.rongcloudchat.RongCloudChatMgr;
import com.galvito.livetelecast.utils.Constants;
import com.galvito.livetelecast.utils.Utils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the chat's long connection: hands every received chat message, and the anchor's own sent
 * message, to the registered listeners, and reports a sign-out caused by a login elsewhere.
 */
public class RongCloudService extends Service {

    public static final String ACTION_SHOW_MSG_FROM_MYSELF = "action_show_msg_fron_myself";
    public static final String KEY_SHOW_MY_MSG_DATA = "key_show_my_msg_data";
    public static final String ACTION_CONNECTION_CONFLICT = "action_connection_conflict";

    public interface OnReceiveMsgListener {
        void onReceiveMsg(Message message);
    }

    /**
     * The list is synchronized per call, but compound steps such as check-then-add and copying
     * still lock on the list itself.
     */
    private static List<OnReceiveMsgListener> mListeners = Collections
            .synchronizedList(new ArrayList<OnReceiveMsgListener>());

    private MyReceiver mReceiver;

    public static void registerOnReceiveMsgListener(OnReceiveMsgListener listener) {
        if (null != listener) {
            synchronized (mListeners) {
                // The check and the add share one lock, so a listener registered twice, even from
                // two threads, is stored once and called once per message.
                if (!mListeners.contains(listener)) {
                    mListeners.add(listener);
                }
            }
        }
    }

    public static void unregisterOnReceiveMsgListener(OnReceiveMsgListener listener) {
        if (null != listener) {
            mListeners.remove(listener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {

            @Override
            public boolean onReceived(Message message, int left) {
                dispatchMsg(message);
                return false;
            }
        });
        RongIMClient.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {

            @Override
            public void onChanged(RongIMClient.ConnectionStatus status) {
                Log.e("chatdbg", "ConnectionStatus:" + status);
                if (status == RongIMClient.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
                    // 账号在别处登入，聊天服务器已断开本机的连接
                    RongCloudChatMgr.getInstance().setConnected(false);
                    // Sent with the app's broadcast permission, so only receivers that hold it get
                    // the conflict notice.
                    sendBroadcast(new Intent(ACTION_CONNECTION_CONFLICT), Constants.PERMISSION_BROADCAST);
                }
            }
        });
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SHOW_MSG_FROM_MYSELF);
        // Senders must hold the same permission, so only holders of it can push a message into the
        // dispatch path.
        registerReceiver(mReceiver, filter, Constants.PERMISSION_BROADCAST, null);
    }

    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            // Clears the receiver and both library listeners before disconnecting, so no callback
            // reaches a destroyed service.
            unregisterReceiver(mReceiver);
        }
        RongIMClient.setOnReceiveMessageListener(null);
        RongIMClient.setConnectionStatusListener(null);
        if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
            RongIM.getInstance().getRongIMClient().disconnect();
        }
        RongCloudChatMgr.getInstance().setConnected(false);
        super.onDestroy();
    }

    private static void dispatchMsg(Message message) {
        if (message == null) {
            return;
        }
        // Decoding is done once, before the fan-out and in place on the message, so every listener
        // sees the same decoded extra.
        decodeExtra(message);
        OnReceiveMsgListener[] listeners;
        synchronized (mListeners) {
            // Listeners are called on a snapshot outside the lock, so one can unregister itself or
            // others during its callback without breaking the loop or blocking registration.
            listeners = mListeners.toArray(new OnReceiveMsgListener[mListeners.size()]);
        }
        for (OnReceiveMsgListener listener : listeners) {
            listener.onReceiveMsg(message);
        }
    }

    /**
     * The app sends its extras as Base64 of Utils.RC4("", json) (JsonCreater.getCommonMsgExtraJson),
     * the listeners read plain JSON: such an extra is turned back into its JSON here. An extra that
     * is already plain JSON is left as it is.
     */
    private static void decodeExtra(Message message) {
        MessageContent mc = message.getContent();
        if (mc instanceof TextMessage) {
            TextMessage msg = (TextMessage) mc;
            String extra = msg.getExtra();
            // An extra that starts with "{" is taken as plain JSON and skipped; a null or empty
            // extra is skipped too.
            if (!TextUtils.isEmpty(extra) && !extra.trim().startsWith("{")) {
                try {
                    msg.setExtra(Utils.RC4("", new String(Base64.decode(extra, Base64.DEFAULT))));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives the message the anchor has just sent (RongCloudChatTool), so it shows in the chat
     * like the others.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SHOW_MSG_FROM_MYSELF.equals(intent.getAction())) {
                // A missing extra gives null, which dispatchMsg ignores.
                Message message = intent.getParcelableExtra(KEY_SHOW_MY_MSG_DATA);
                dispatchMsg(message);
            }
        }
    }
}
