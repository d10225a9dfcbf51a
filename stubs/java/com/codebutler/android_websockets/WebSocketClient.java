// Stand-in for the android_websockets client: connect and disconnect hand on to Java-WebSocket,
// whose events reach the Listener.
package com.codebutler.android_websockets;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI mURI;
    private final Listener mListener;
    private org.java_websocket.client.WebSocketClient mClient;

    /**
     * Takes no extra handshake headers, unlike the android_websockets constructor, which also
     * takes a list of header pairs to send.
     */
    public WebSocketClient(URI uri, Listener listener) {
        mURI = uri;
        mListener = listener;
    }

    public void connect() {
        // A Java-WebSocket client connects only once, so each connect makes a new one.
        mClient = new org.java_websocket.client.WebSocketClient(mURI) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mListener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                mListener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                mListener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mListener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                mListener.onError(ex);
            }
        };
        mClient.connect();
    }

    public void disconnect() {
        if (mClient != null) {
            mClient.close();
        }
    }
}
