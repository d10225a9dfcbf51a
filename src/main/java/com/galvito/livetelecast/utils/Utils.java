/*
 * Stateless static helpers that take everything they need as arguments and share no state. They
 * cover an RC4 stream cipher, an MD5 hex digest, package-manager lookups for the version name and
 * channel meta-data, and network-type checks. There is also a phone-number pattern, a toast posted
 * through a Handler, a bitmap sample-size calculation and reading a file into memory.
 */
package com.galvito.livetelecast.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class Utils {

    public enum NetworkType {
        NONE, WIFI, MOBILE
    }

    /**
     * RC4 over chars 0-255, so the result keeps the ISO-8859-1 form the callers put it in. It is
     * symmetric. An empty key cannot seed RC4, so the text comes back unchanged.
     */
    public static String RC4(String key, String data) {
        if (key == null || key.length() == 0 || data == null) {
            return data;
        }
        // Key scheduling: s starts as the identity permutation and is shuffled by the key's
        // characters, repeated cyclically. A key "ab" feeds a, b, a, b and so on for all 256
        // rounds.
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // & 0xff keeps only the low byte of each key char, so a char above 255 acts like its
            // low byte.
            j = (j + s[i] + (key.charAt(i % key.length()) & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        StringBuilder sb = new StringBuilder(data.length());
        int i = 0;
        j = 0;
        // Each data char is XORed with the next keystream byte. A data char above 255 keeps its
        // high byte, since the XOR only changes the low 8 bits.
        for (int n = 0; n < data.length(); n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            sb.append((char) (data.charAt(n) ^ s[(s[i] + s[j]) & 0xff]));
        }
        return sb.toString();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text; a null text is taken as "".
     */
    public static String md5(String text) {
        if (text == null) {
            text = "";
        }
        try {
            // Each of the 16 digest bytes becomes two hex digits, so a successful result is 32
            // chars. The empty string is returned only when MD5 or UTF-8 is unavailable.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns an empty name, not null, when the package lookup fails.
            return "";
        }
    }

    /**
     * 读取渠道号: the UMENG_CHANNEL meta-data of the application in the manifest.
     */
    public static String readMetaDataFromApplication(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // The result is null when the application has no meta-data block, or when the key is
            // missing or not a string.
            if (info.metaData != null) {
                return info.metaData.getString("UMENG_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isNetUseable(Context context) {
        return getNetworkType(context) != NetworkType.NONE;
    }

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network, and a network that is not yet connected all count
        // as NONE.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        // Any connected network other than Wi-Fi, such as Ethernet, is reported as MOBILE.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        return NetworkType.MOBILE;
    }

    /**
     * 验证手机号: 11 digits starting with 1 and a second digit from 3 to 9.
     */
    public static boolean isMobileNO(String mobiles) {
        // A null input gives false. The whole string must match, so a number with 10 digits, extra
        // characters, or "12" as its first two digits fails.
        return mobiles != null && Pattern.matches("^1[3-9]\\d{9}$", mobiles);
    }

    public static void showToast(Handler handler, final Context context, final String text) {
        // The Runnable runs on the handler's looper thread, which lets background threads show a
        // toast. The context stays referenced until the Runnable has run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Example: a 4000x3000 source with a 1000x1000 request gives halves of 2000x1500. At size
        // 1 both halves pass, so the size becomes 2. At size 2, 1500/2 = 750 is below 1000, so the
        // loop stops and returns 2, which decodes to 2000x1500. outWidth and outHeight must
        // already be filled, for example by a bounds-only decode; zero sizes return 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Reads the whole file into memory in 4 KB chunks. A missing file throws FileNotFoundException
     * before the try, and the stream is closed on both return and failure.
     */
    public static byte[] readFileAsBytes(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
