// Stand-in for the RongCloud IM client library: a small client of the chat rooms that the backend replacement
// (stubs/java/backend) keeps under /rongcloud/. Requests go over HTTP on worker threads; the connect, join and send
// callbacks come on the main thread. After connect, a worker thread polls the server: each message that other
// members posted goes to the receive listener, and connection changes to the status listener, on that thread.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/**
 * Connection state is the static pair sConn and sGeneration, guarded by the class lock. Connect
 * and disconnect bump the generation, and each worker checks the generation it captured before
 * acting, so a late reply or poll from an old connection is dropped. Join and send read sConn once
 * when called and fail with NOT_CONNECTED if it was null.
 */
public class RongIMClient {
    private static final String TAG = "RongIMClient";
    private static final String SERVER = "http://api.example/rongcloud/";
    private static final long POLL_MILLIS = 250;

    private static volatile OnReceiveMessageListener sReceiveListener;
    private static volatile ConnectionStatusListener sStatusListener;
    /** The connection id the server gave; null when not connected. */
    private static String sConn;
    /** Bumped by each connect and disconnect: a poll thread of an older generation stops. */
    private static int sGeneration;

    public static abstract class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class SendMessageCallback {
        public abstract void onSuccess(Integer messageId);

        public abstract void onError(Integer messageId, ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);
    }

    public enum ConnectionStatus {
        CONNECTED, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT
    }

    public enum ErrorCode {
        NOT_IN_CHATROOM(23406), FORBIDDEN_IN_CHATROOM(23408), KICKED_FROM_CHATROOM(23409), NOT_CONNECTED(31010),
        NETWORK_UNAVAILABLE(-2), UNKNOWN(-1);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        /**
         * A server code with no constant here, or one that is not a number (optInt then gives 0),
         * yields UNKNOWN.
         */
        private static ErrorCode of(int code) {
            for (ErrorCode e : values()) {
                if (e.code == code) {
                    return e;
                }
            }
            return UNKNOWN;
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        sReceiveListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        sStatusListener = listener;
    }

    /** Connects with a token the server issued (through RongIM.connect). */
    public static void connect(final String token, final ConnectCallback callback) {
        final int generation;
        synchronized (RongIMClient.class) {
            generation = ++sGeneration;
            sConn = null;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject reply;
                try {
                    reply = post("connect/", new JSONObject().put("token", token));
                } catch (Exception e) {
                    Log.e(TAG, "connect failed: " + e);
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ErrorCode.NETWORK_UNAVAILABLE);
                        }
                    });
                    return;
                }
                if (reply.has("code")) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            // 31004 is the one server code turned into onTokenIncorrect; any other
                            // code goes to onError.
                            if (reply.optInt("code") == 31004) {
                                callback.onTokenIncorrect();
                            } else {
                                callback.onError(ErrorCode.of(reply.optInt("code")));
                            }
                        }
                    });
                    return;
                }
                String conn = reply.optString("conn");
                final String userId = reply.optString("rc_user_id");
                boolean stale;
                synchronized (RongIMClient.class) {
                    stale = generation != sGeneration;
                    if (!stale) {
                        sConn = conn;
                        notifyStatus(ConnectionStatus.CONNECTED);
                    }
                }
                if (stale) {
                    // disconnect() or another connect() came meanwhile: drop this connection
                    try {
                        post("disconnect/", new JSONObject().put("conn", conn));
                    } catch (Exception e) {
                        Log.e(TAG, "disconnect failed: " + e);
                    }
                    return;
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(userId);
                    }
                });
                // Runs the poll loop on this same worker thread until the generation changes or
                // the server reports the connection gone.
                poll(generation, conn);
            }
        }, "RongIMClient").start();
    }

    public void disconnect() {
        final String conn;
        synchronized (RongIMClient.class) {
            conn = sConn;
            sConn = null;
            sGeneration++;
        }
        if (conn != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        post("disconnect/", new JSONObject().put("conn", conn));
                    } catch (Exception e) {
                        Log.e(TAG, "disconnect failed: " + e);
                    }
                }
            }, "RongIMClient").start();
        }
    }

    /**
     * defMessageCount is ignored, so joining fetches no earlier room messages, unlike the
     * RongCloud client, which pulls that many on join.
     */
    public void joinChatRoom(final String roomId, int defMessageCount, final OperationCallback callback) {
        final String conn = currentConn();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ErrorCode error = request("chatroom/join/", conn, roomId, null, new JSONObject());
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            callback.onSuccess();
                        } else {
                            callback.onError(error);
                        }
                    }
                });
            }
        }, "RongIMClient").start();
    }

    /**
     * pushContent and pushData are ignored: this stub sends no push notification.
     */
    public void sendMessage(final Message message, String pushContent, String pushData,
                            final SendMessageCallback callback) {
        final String conn = currentConn();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject reply = new JSONObject();
                final ErrorCode error = request("message/send/", conn, message.getTargetId(), message, reply);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            callback.onSuccess(reply.optInt("id"));
                        } else {
                            // The message id is always 0 here, because a failed send gets no id
                            // from the server.
                            callback.onError(0, error);
                        }
                    }
                });
            }
        }, "RongIMClient").start();
    }

    /** Posts a join or send; null when it succeeded (the reply's keys are copied into out), else the error. */
    private static ErrorCode request(String path, String conn, String roomId, Message message, JSONObject out) {
        if (conn == null) {
            return ErrorCode.NOT_CONNECTED;
        }
        try {
            JSONObject body = new JSONObject().put("conn", conn).put("room", roomId);
            // Only TextMessage content is sent; any other content posts just conn and room.
            if (message != null && message.getContent() instanceof TextMessage) {
                TextMessage text = (TextMessage) message.getContent();
                body.put("content", text.getContent()).put("extra", text.getExtra());
            }
            JSONObject reply = post(path, body);
            if (reply.has("code")) {
                return ErrorCode.of(reply.optInt("code"));
            }
            out.put("id", reply.optInt("id"));
            return null;
        } catch (Exception e) {
            Log.e(TAG, path + " failed: " + e);
            return ErrorCode.NETWORK_UNAVAILABLE;
        }
    }

    private static void poll(int generation, String conn) {
        while (current(generation)) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
            if (!current(generation)) {
                break;
            }
            JSONObject reply;
            try {
                reply = post("message/poll/", new JSONObject().put("conn", conn));
            } catch (Exception e) {
                Log.w(TAG, "poll failed: " + e);
                continue;
            }
            String status = reply.optString("status");
            if (!"connected".equals(status)) {
                synchronized (RongIMClient.class) {
                    if (generation == sGeneration) {
                        sGeneration++;
                        sConn = null;
                        notifyStatus("kicked".equals(status)
                                ? ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT : ConnectionStatus.DISCONNECTED);
                    }
                }
                return;
            }
            JSONArray messages = reply.optJSONArray("messages");
            // Checks the generation before each message, so a disconnect midway drops the rest of
            // the batch; left counts the messages still to come in it, e.g. 2 for the first of
            // three.
            for (int i = 0; messages != null && i < messages.length() && current(generation); i++) {
                JSONObject m = messages.optJSONObject(i);
                TextMessage text = TextMessage.obtain(m.optString("content"));
                text.setExtra(m.isNull("extra") ? null : m.optString("extra"));
                Message message = Message.obtain(m.optString("room"), Conversation.ConversationType.CHATROOM, text);
                message.setSenderUserId(m.optString("sender"));
                OnReceiveMessageListener listener = sReceiveListener;
                if (listener != null) {
                    listener.onReceived(message, messages.length() - 1 - i);
                }
            }
        }
        synchronized (RongIMClient.class) {
            // Stopped by disconnect(): report it, unless a newer connection is already up.
            if (sConn == null) {
                notifyStatus(ConnectionStatus.DISCONNECTED);
            }
        }
    }

    private static synchronized boolean current(int generation) {
        return generation == sGeneration;
    }

    private static synchronized String currentConn() {
        return sConn;
    }

    private static void notifyStatus(ConnectionStatus status) {
        ConnectionStatusListener listener = sStatusListener;
        if (listener != null) {
            listener.onChanged(status);
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] out = body.toString().getBytes("UTF-8");
        c.setFixedLengthStreamingMode(out.length);
        OutputStream os = c.getOutputStream();
        os.write(out);
        os.close();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
    }
}
