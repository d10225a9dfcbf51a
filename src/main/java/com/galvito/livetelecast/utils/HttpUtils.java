/*
 * Sends ciphered JSON requests and reports each outcome to one HttpBackListener, tagged with the
 * caller's postType so one listener can serve many requests. Every POST path first calls
 * NetUtils.checkNet, turns the UTF-8 parameters into a one-char-per-byte string, ciphers it
 * through Utils.RC4, adds headers and posts asynchronously with AsyncHttpClient to HOST_URL plus
 * postSubUrl. A non-null JSON object on success goes to onSuccess. Being offline gives onFail with
 * -1, and an HTTP failure gives onFail with its status code. httpGet instead blocks on
 * HttpURLConnection, and two static helpers read code and message from an error body.
 */
package com.galvito.livetelecast.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.app.LiveTelecastManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtils {
    public final String TAG = HttpUtils.class.getName();
    /**
     * Receives every callback; it may be null, in which case results are dropped without notice.
     */
    HttpBackListener mHttpBackListener;

    /**
     * postType echoes the caller's value; errorResponse is non-null only when a failure body
     * parsed as a JSON object.
     */
    public interface HttpBackListener {
        public void onFail(int postType, int statusCode, JSONObject errorResponse);

        public void onSuccess(int postType, JSONObject response);
    }

    public HttpUtils(HttpBackListener httpBackListener) {
        this.mHttpBackListener = httpBackListener;
    }

    /**
     * Full POST with the cipher key passed in; it returns at once, and the result arrives later on
     * the listener.
     */
    public void excuteHttpPost(final Context context, String params, final int postType, String HOST_URL,
                               String postSubUrl, String ENCRYPT_KEY) {
        if (NetUtils.checkNet(context)) {
            AsyncHttpClient client = new AsyncHttpClient();
            try {
                // Re-reads the UTF-8 bytes as ISO-8859-1, which maps each byte to one char 0-255,
                // so "é" (bytes C3 A9) becomes the two chars "Ã©" and the cipher sees the raw
                // bytes; StringEntity(String) in Apache HttpCore encodes with ISO-8859-1 by
                // default, writing each such char as one byte.
                String sendStr = new String(params.getBytes("utf-8"), "ISO-8859-1");
                Log.d(this.TAG, "send str is " + sendStr);
                StringEntity strEntity = new StringEntity(Utils.RC4(ENCRYPT_KEY, sendStr));
                // Produces a value such as "1.2(key;Android 9)" from the package versionName, the
                // application's device key and the OS release; getPackageInfo can throw
                // NameNotFoundException, which is caught below.
                String userAgent = new StringBuilder(
                        String.valueOf(""))
                        .append(context
                                .getPackageManager()
                                .getPackageInfo(
                                        context.getPackageName(), 0)
                                .versionName)
                        .append("(")
                        .append(LiveTelecastApplication
                                .getInstance().getDeviceKey())
                        .append(";Android ")
                        .append(Build.VERSION.RELEASE)
                        .append(")").toString();

                client.addHeader("User-Agent", userAgent);
                client.addHeader("", "android-master");
                client.addHeader("", Utils.getVersionName(context));
                client.addHeader("", "2");
                // The session id is read from LiveTelecastManager here rather than passed in; when
                // it is null or empty the header is still added, with an empty value.
                String sessionId = LiveTelecastManager.getInstance(LiveTelecastApplication.appContext).getSession_ID();
                if (sessionId != null && !sessionId.equals(""))
                    client.addHeader("", sessionId);
                else
                    client.addHeader("", "");
                client.addHeader("", Utils.md5(LiveTelecastApplication
                        .getInstance().getDeviceId_2()));
                Log.d("devlog",
                        "userAgent:" + userAgent + Utils.getVersionName(context) + ",Deviceid:" +
                                Utils.md5(LiveTelecastApplication
                                        .getInstance().getDeviceId_2()));
                // The URL is plain concatenation, so the slash between the parts must come from
                // HOST_URL or postSubUrl; the body goes out with a JSON content type.
                client.post(context, new StringBuilder(String.valueOf(HOST_URL)).append(postSubUrl).toString(), strEntity, "application/json;",
                        new JsonHttpResponseHandler() {
                            // A null response object triggers no callback at all, so the caller
                            // hears of neither success nor failure.
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                if (response != null) {
                                    Log.d(HttpUtils.this.TAG, "Type:" + postType + "  Message:JSONObject response is " + response.toString());
                                    if (HttpUtils.this.mHttpBackListener != null) {
                                        HttpUtils.this.mHttpBackListener.onSuccess(postType, response);
                                    }
                                }
                            }

                            // JsonHttpResponseHandler picks one of these three overloads by the
                            // shape of the failure body; only the JSONObject overload forwards the
                            // body, and the other two pass null.
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                System.out.println(new StringBuilder(String.valueOf(postType)).toString());
                                if (HttpUtils.this.mHttpBackListener != null) {
                                    HttpUtils.this.mHttpBackListener.onFail(postType, statusCode, null);
                                }
                            }

                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                System.out.println(new StringBuilder(String.valueOf(postType)).toString());
                                if (HttpUtils.this.mHttpBackListener != null) {
                                    HttpUtils.this.mHttpBackListener.onFail(postType, statusCode, null);
                                }
                            }

                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                System.out.println(new StringBuilder(String.valueOf(postType)).toString());
                                if (HttpUtils.this.mHttpBackListener != null) {
                                    HttpUtils.this.mHttpBackListener.onFail(postType, statusCode, errorResponse);
                                }
                            }
                        });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (this.mHttpBackListener != null) {
            this.mHttpBackListener.onFail(postType, -1, null);
        }
    }

    /**
     * Lighter variant: the caller supplies the session id, Utils.RC4 gets a literal key, addString
     * is appended after the cipher text without being ciphered, and no User-Agent or device-id
     * header is added.
     */
    public void excuteHttpPost(final Context context, String params, final int postType, String HOST_URL,
                               String postSubUrl, String sessionId, String addString) {
        if (NetUtils.checkNet(context)) {
            AsyncHttpClient client = new AsyncHttpClient();
            try {
                String sendStr = new String(params.getBytes("utf-8"), "ISO-8859-1");
                Log.d(this.TAG, "send str is " + sendStr);
                // For example, cipher text "X" with addString "Y" sends the body "XY", with
                // nothing between the two parts.
                StringEntity strEntity = new StringEntity(new StringBuilder(String.valueOf(Utils.RC4("",
                        sendStr))).append(addString).toString());
                client.addHeader("", "android-app");
                client.addHeader("", Utils.getVersionName(context));
                if (sessionId != null && !sessionId.equals("")) {
                    client.addHeader("", sessionId);
                } else {
                    client.addHeader("", "");
                }
                client.post(context, new StringBuilder(String.valueOf(HOST_URL)).append(postSubUrl).toString(), strEntity, "application/json;", new JsonHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            Log.d(HttpUtils.this.TAG, "Type:" + postType + "  Message:JSONObject response is " + response.toString());
                            if (HttpUtils.this.mHttpBackListener != null) {
                                HttpUtils.this.mHttpBackListener.onSuccess(postType, response);
                            }
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        System.out.println(new StringBuilder(String.valueOf(postType)).toString());
                        if (HttpUtils.this.mHttpBackListener != null) {
                            HttpUtils.this.mHttpBackListener.onFail(postType, statusCode, null);
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        System.out.println(new StringBuilder(String.valueOf(postType)).toString());
                        if (HttpUtils.this.mHttpBackListener != null) {
                            HttpUtils.this.mHttpBackListener.onFail(postType, statusCode, null);
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        System.out.println(new StringBuilder(String.valueOf(postType)).toString());
                        if (HttpUtils.this.mHttpBackListener != null) {
                            HttpUtils.this.mHttpBackListener.onFail(postType, statusCode, errorResponse);
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (this.mHttpBackListener != null) {
            this.mHttpBackListener.onFail(postType, -1, null);
        }
    }

    /**
     * Shorthand that calls the first overload with a literal key. checkNet runs here and again
     * inside that call, and whichever check fails first shows the toast and sends the single
     * onFail.
     */
    public void excuteHttpPost(Context context, String params, int postType, String HOST_URL, String postSubUrl) {
        if (NetUtils.checkNet(context)) {
            excuteHttpPost(context, params, postType, HOST_URL, postSubUrl, "");
        } else if (this.mHttpBackListener != null) {
            this.mHttpBackListener.onFail(postType, -1, null);
        }
    }

    /**
     * Uploads ciphered JSON plus raw bytes in one body: the cipher text of fileJson, then CRLF,
     * then the bytes.
     */
    public void postFile(Context context, String fileJson, byte[] bytes, final int postType, String HOST_URL, String postSubUrl, String sessionId) throws Exception {
        if (NetUtils.checkNet(context)) {
            AsyncHttpClient client = new AsyncHttpClient();
            try {
                StringEntity strEntity;
                String sendStr = new String(fileJson.getBytes("utf-8"), "ISO-8859-1");
                Log.d(this.TAG, "send str is " + sendStr);
                // With null bytes the body is just the cipher text and CRLF, so a JSON-only post
                // still carries the separator.
                if (bytes == null) {
                    strEntity = new StringEntity(new StringBuilder(String.valueOf(Utils.RC4("", sendStr))).append("\r\n").toString());
                } else {
                    // Decoding the bytes as ISO-8859-1 keeps every value: byte 0xFF becomes char
                    // U+00FF, and StringEntity writes it back as 0xFF, so binary data survives the
                    // round trip through String.
                    strEntity = new StringEntity(new StringBuilder(String.valueOf(Utils.RC4("", sendStr))).append("\r\n").append(new String(bytes, "ISO-8859-1")).toString());
                }
                // Unlike the other POSTs, a NameNotFoundException from getPackageInfo is not
                // caught here; it leaves through the throws clause to the caller.
                String userAgent = new StringBuilder(String.valueOf("")).append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName).append("(").append(LiveTelecastApplication.getInstance().getDeviceKey()).append(";Android ").append(Build.VERSION.RELEASE).append(")").toString();
                client.addHeader("User-Agent", userAgent);
                client.addHeader("", "android-app");
                client.addHeader("", Utils.getVersionName(context));
                client.addHeader("", "2");
                if (sessionId != null && !sessionId.equals("")) {
                    client.addHeader("", sessionId);
                } else {
                    client.addHeader("", "");
                }
                client.addHeader("", Utils.md5(LiveTelecastApplication.getInstance().getDeviceId_2()));
                client.post(context, new StringBuilder(String.valueOf(HOST_URL)).append(postSubUrl).toString(), strEntity, "application/json;", new JsonHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            Log.d(HttpUtils.this.TAG, "Type:" + postType + "  Message:JSONObject response is " + response.toString());
                            if (HttpUtils.this.mHttpBackListener != null) {
                                HttpUtils.this.mHttpBackListener.onSuccess(postType, response);
                            }
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        System.out.println(new StringBuilder(String.valueOf(postType)).toString());
                        if (HttpUtils.this.mHttpBackListener != null) {
                            HttpUtils.this.mHttpBackListener.onFail(postType, statusCode, null);
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        System.out.println(new StringBuilder(String.valueOf(postType)).toString());
                        if (HttpUtils.this.mHttpBackListener != null) {
                            HttpUtils.this.mHttpBackListener.onFail(postType, statusCode, null);
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        System.out.println(new StringBuilder(String.valueOf(postType)).toString());
                        if (HttpUtils.this.mHttpBackListener != null) {
                            HttpUtils.this.mHttpBackListener.onFail(postType, statusCode, errorResponse);
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (this.mHttpBackListener != null) {
            this.mHttpBackListener.onFail(postType, -1, null);
        }
    }

    /**
     * Returns the "message" string of an error body, or null when the body is null (as most onFail
     * calls pass) or has no such key.
     */
    public static String checkErrorCode(JSONObject errorResponse) {
        String failMessage = null;
        try {
            return errorResponse.getString("message");
        } catch (Exception e) {
            e.printStackTrace();
            return failMessage;
        }
    }

    /**
     * Returns the "code" int, or -1 when the body is null, lacks the key, or holds a value
     * org.json cannot turn into an int; org.json also accepts numeric strings such as "5".
     */
    public static int getErrorCode(JSONObject errorResponse) {
        int errorCode = -1;
        try {
            return errorResponse.getInt("code");
        } catch (Exception e) {
            e.printStackTrace();
            return errorCode;
        }
    }

    /**
     * Blocking GET on the caller's thread; Android refuses network access on the main thread, and
     * that exception lands in the catch below and is reported as a failure, so call this from a
     * worker thread.
     */
    public void httpGet(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // Lines are joined without newlines, which does no harm to JSON because line
                // breaks may only appear as whitespace between tokens.
                StringBuffer sb = new StringBuffer();
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                if (this.mHttpBackListener != null) {
                    // Parsing and the listener call sit inside the try, so an invalid JSON body,
                    // or an exception thrown by onSuccess itself, also leads to onFail afterwards.
                    this.mHttpBackListener.onSuccess(Constants.HTTP_GET, new JSONObject(sb.toString()));
                }
                // Returning here skips the failure block below, while the finally still
                // disconnects.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Reached after any caught exception, including a malformed URL; exceptions thrown by
        // onFail are printed, not rethrown.
        try {
            if (this.mHttpBackListener != null) {
                this.mHttpBackListener.onFail(Constants.HTTP_GET, -1, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
