/*
 * Supplies drawables for the img tags of HTML shown in a TextView. A source that contains neither
 * "http:" nor "https:" is parsed as a resource id and loaded at once. A web source gets an empty
 * URLDrawable placeholder right away, while an AsyncThread loads the image in the background. The
 * task checks a cache directory derived from the app's external cache dir, downloads with
 * getInputStream on a miss, and stores the bytes with saveImg. On the UI thread it then swaps the
 * image into the placeholder and re-sets the TextView text so it is laid out again. Both saveImg
 * and the task refuse a cache name whose file would resolve outside that directory.
 */
package com.galvito.livetelecast.model;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.galvito.livetelecast.app.LiveTelecastApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HtmlImageGetter implements Html.ImageGetter {
    private TextView tv;

    public HtmlImageGetter(TextView tv) {
        this.tv = tv;
    }

    @Override
    public Drawable getDrawable(String imgUrl) {
        Drawable drawable = null;
        try {
            if (imgUrl != null) {
                // The test matches "http:" or "https:" anywhere in the string, not just at the
                // start. Any other source must be the decimal text of a drawable resource id. A
                // non-numeric value makes parseInt throw, and the catch below then returns null.
                if (imgUrl.indexOf("http:") == -1 && imgUrl.indexOf("https:") == -1) {//从R生成
                    int rId = Integer.parseInt(imgUrl);
                    drawable = tv.getContext().getResources().getDrawable(rId);
                    // Bounds set to the intrinsic size make the span take exactly the image's
                    // size.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                } else {
                    drawable = new URLDrawable(new BitmapDrawable());
                    // The source is passed twice: the first copy becomes the cache file name, the
                    // second is the address to fetch.
                    new AsyncThread((URLDrawable) drawable, tv).execute(imgUrl, imgUrl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * 保存图片
     *
     * @param imgName 图片名称
     * @return 文件路径
     */
    public static String saveImg(String imgName, InputStream is) {
        // Returns null for a null stream, and also when external storage is unavailable, in which
        // case nothing is read or written.
        if (is == null) {
            return null;
        } else {
            String path = null;
            File cacheDir = LiveTelecastApplication.getInstance().getExternalCacheDir();
            if (cacheDir != null) {
                // The directory is the cache path with "image1" appended. AsyncThread builds it
                // the same way, and the two must match or saved files would never be found as
                // cached.
                File baseDir = new File(cacheDir.getPath() + "image1");
                File file = new File(baseDir, imgName);
                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                try {
                    // Runs before any directory or file is created, so a name such as "../x" that
                    // resolves outside baseDir writes nothing.
                    if (!isInsideDir(baseDir, file)) {
                        return null;
                    }
                    // The name may contain slashes, since it comes from the URL, so the parent
                    // directories may not exist yet.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // 写入图像文件
                    bis = new BufferedInputStream(is);
                    bos = new BufferedOutputStream(new FileOutputStream(
                            file));
                    // Copies in 1024-byte chunks until read returns -1. path is set only after the
                    // full copy and flush, so any failure returns null.
                    byte[] b = new byte[1024];
                    int len;
                    while ((len = bis.read(b)) != -1) {
                        bos.write(b, 0, len);
                    }
                    bos.flush();
                    path = file.getPath();
                } catch (IOException e) {
                    // A partly written file would later be taken as cached.
                    file.delete();
                    e.printStackTrace();
                } finally {
                    try {
                        // Closing bis also closes the caller's stream, because bis wraps it.
                        if (bis != null) {
                            bis.close();
                        }
                        if (bos != null) {
                            bos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return path;
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator stops a sibling such as ".../image1x/a" from matching the prefix
        // of ".../image1". The canonical form resolves ".." and links before the comparison.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * 得到网络流
     */
    public static InputStream getInputStream(String urlPath) {
        // Returns null for an empty path, a failed request or a status other than 200.
        InputStream inputStream = null;
        boolean isHttp = false;
        if (TextUtils.isEmpty(urlPath)) {
            return null;
        }
        try {
            HttpGet get = new HttpGet(urlPath);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            // Any status other than 200, including other 2xx codes, returns null.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            HttpEntity entity = response.getEntity();
            BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(
                    entity);
            inputStream = bufferedHttpEntity.getContent();
            if (inputStream != null) {
                isHttp = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (isHttp) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return inputStream;
    }

    /**
     * Placeholder whose inner drawable can be swapped after the span already holds it. draw
     * delegates to whatever inner drawable is current.
     */
    public static class URLDrawable extends BitmapDrawable {
        private Drawable drawable;

        public URLDrawable(Drawable default_d) {
            setDrawable(default_d);
        }

        /**
         * Resizes both the inner drawable and the wrapper to the new image's intrinsic size; a
         * 64x32 image, for example, gives bounds (0,0,64,32). The caller must still trigger a
         * relayout for the text to make room.
         */
        public void setDrawable(Drawable d) {
            drawable = d;
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        @Override
        public void draw(Canvas canvas) {
            drawable.draw(canvas);
        }
    }

    /**
     * Started with two strings: the cache file name and the address to fetch. doInBackground runs
     * on a worker thread, and onPostExecute applies the result on the UI thread.
     */
    public static class AsyncThread extends AsyncTask<String, Integer, Drawable> {
        private URLDrawable _drawable;
        private TextView _tv;
        private String imgKey;

        public AsyncThread(URLDrawable drawable, TextView tv) {
            this._drawable = drawable;
            this._tv = tv;
        }

        @Override
        protected Drawable doInBackground(String... param) {
            Drawable drawable = null;
            try {
                // getDrawable passes the same source for both parameters, so the cache file name
                // is derived from the full URL.
                imgKey = param[0];
                File cacheDir = LiveTelecastApplication.getInstance().getExternalCacheDir();
                // Without external storage, it downloads every time, with no cache check, and
                // decodes the download itself when it cannot be saved.
                if (cacheDir == null) {
                    try {
                        // validates the address before downloading
                        new URL(param[1]);
                        InputStream is = getInputStream(param[1]);
                        if (is == null) {
                            // When the download fails, null is returned and the placeholder stays
                            // as it is.
                            return null;
                        } else {
                            String filePath = saveImg(imgKey, is);
                            if (filePath != null) {
                                drawable = Drawable.createFromPath(filePath);
                            } else {
                                drawable = Drawable.createFromStream(is, imgKey);
                            }
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Built exactly as in saveImg, so a file saved there is found here on the next
                    // load.
                    File baseDir = new File(cacheDir.getPath() + "image1");
                    File file = new File(baseDir, imgKey);
                    // The same containment check as saveImg, applied before an existing file is
                    // read.
                    if (!isInsideDir(baseDir, file)) {
                        return null;
                    }
                    // Any file already at that path is decoded with no download. createFromPath
                    // gives null if it cannot decode the file, and the placeholder then stays.
                    if (file.exists()) {
                        String filePath = file.getPath();
                        if (filePath != null) {
                            drawable = Drawable.createFromPath(filePath);
                        }
                    } else {
                        try {
                            new URL(param[1]);
                            InputStream is = getInputStream(param[1]);

                            if (is == null) {
                                return null;
                            } else {
                                // Unlike the branch without a cache dir, there is no fallback to
                                // decoding the stream here: if the save fails, drawable stays
                                // null.
                                String filePath = saveImg(imgKey, is);
                                if (filePath != null) {
                                    drawable = Drawable.createFromPath(filePath);
                                }
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null, whether from a failed download, a failed save or any caught exception, tells
            // onPostExecute to leave the placeholder as it is.
            return drawable;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // On null the placeholder keeps its empty content and the text is not touched.
            if (drawable != null) {
                try {
                    _drawable.setDrawable(drawable);
                    // The spans still hold this same URLDrawable, so setting the current text
                    // again lays them out and redraws them at the new size without fetching again.
                    _tv.setText(_tv.getText());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
