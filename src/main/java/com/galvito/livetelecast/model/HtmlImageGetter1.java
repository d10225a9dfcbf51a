/*
 * Supplies images for HTML text shown in a TextSwitcher. getDrawable returns a resource drawable
 * at once for a numeric src. For a web src it returns an empty URLDrawable placeholder and starts
 * an AsyncThread. That task looks for the image in a cache folder on external storage, or else
 * downloads it with getInputStream, stores it with saveImg and decodes the stored file. Back on
 * the main thread it swaps the image into the placeholder and sets each child TextView's text
 * again. saveImg and the lookup in doInBackground build the same cache path, so a saved file is
 * found on the next request.
 */
package com.galvito.livetelecast.model;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextSwitcher;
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

public class HtmlImageGetter1 implements Html.ImageGetter {
    /**
     * Switcher whose child TextViews show the HTML; its context resolves resource ids, and its
     * children are refreshed when a download finishes.
     */
    private TextSwitcher tv;

    public HtmlImageGetter1(TextSwitcher t) {
        tv = t;
    }

    @Override
    public Drawable getDrawable(String source) {// source就是html中的img标签的src中的地址
        Drawable drawable = null;
        try {
            // The scheme may occur anywhere in source, not only at its start; with a null source
            // both indexes stay -1 and null is returned.
            int indexhttp = -1;
            int indexhttps = -1;
            if (source != null) {
                indexhttp = source.indexOf("http:");
                indexhttps = source.indexOf("https:");
            }
            if (indexhttp != -1 || indexhttps != -1) {
                // The placeholder is returned now and filled in later by the task, which holds
                // this same object.
                drawable = new URLDrawable(new BitmapDrawable());
                // Both parameters are source: the first serves as the cache key, the second as the
                // download URL.
                new AsyncThread((URLDrawable) drawable, tv).execute(new String[]{source, source});// 开启异步线程去下载

            } else if (source != null) {
                // Any src without a scheme is read as a resource id, e.g. "12" becomes resource
                // 12; a src such as "a.png" throws NumberFormatException, which the catch turns
                // into a null return.
                int resource = Integer.parseInt(source);
                drawable = tv.getContext().getResources().getDrawable(resource);
                // Bounds at the intrinsic size let the text layout reserve the image's space.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * 保存图片
     */
    public static String saveImg(String key, final InputStream inputStream) {
        // Returns the saved file's path, or null when there is no stream, no cache folder, a key
        // that leads out of the folder, or an I/O error.
        String filePath = null;
        if (null == inputStream) {
            return filePath;
        }
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        File dir = LiveTelecastApplication.getInstance().getExternalCacheDir();
        if (null == dir) {
            return filePath;
        }
        // The folder path is the cache directory's path with image1 appended directly;
        // doInBackground builds the identical path to find saved files.
        String url = dir.getPath() + "image1";
        File file = new File(url, key);
        // A key with ".." segments could resolve outside the folder; such keys are refused and
        // nothing is written.
        if (!isInsideDir(new File(url), file)) {
            return filePath;
        }

        try {
            // Creates the nested folders that a URL key produces; without them the
            // FileOutputStream could not open the file.
            file.getParentFile().mkdirs();
            if (!file.exists()) {
                file.createNewFile();
            }
            bis = new BufferedInputStream(inputStream);
            // FileOutputStream truncates an existing file, so a new download replaces the old
            // content.
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            byte[] b = new byte[1024];
            int len = 0;
            while ((len = bis.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            bos.flush();
            // The path is set only after the whole copy and the flush succeed, so any failure
            // leaves the result null.
            filePath = file.getPath();
        } catch (IOException e) {
            // A partly written file would later be taken as cached.
            file.delete();
            e.printStackTrace();
        } finally {
            try {
                if (null != bis) {
                    bis.close();
                }
                if (null != bos) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    /**
     * Compares canonical paths, which resolve ".." and links. The trailing separator keeps a
     * sibling such as "/c/image1x/f" from matching the base "/c/image1". If either path can't be
     * resolved, the file counts as outside.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null for an empty url, any request failure or a status other than 200.
     */
    public static InputStream getInputStream(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        InputStream inputStream = null;
        try {
            HttpGet getRequest = new HttpGet(url);
            HttpClient getClient = new DefaultHttpClient();
            HttpResponse getResponse = getClient.execute(getRequest);
            if (getResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            final HttpEntity getResponseEntity = getResponse.getEntity();
            BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(getResponseEntity);
            inputStream = bufferedHttpEntity.getContent();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return inputStream;
    }

    /**
     * Placeholder handed to the text layout: it draws whatever inner drawable it currently holds
     * and takes that drawable's intrinsic size as its own bounds, so replacing the inner one
     * changes both its look and its size.
     */
    public static class URLDrawable extends BitmapDrawable {
        // the drawable that you need to set, you could set the initial drawing
        // with the loading image if you need to
        private Drawable drawable;

        public URLDrawable(Drawable d) {
            setDrawable(d);

        }

        @Override
        public void draw(Canvas canvas) {
            drawable.draw(canvas);

        }

        public void setDrawable(Drawable d) {
            this.drawable = d;
            // The inner drawable and the wrapper get the same bounds, because the layout reads the
            // wrapper's size while drawing goes to the inner one.
            this.drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            this.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

    }

    /**
     * Loads one image into a URLDrawable off the main thread, taking params[0] as the cache key
     * and params[1] as the URL, and refreshes the switcher when done.
     */
    public static class AsyncThread extends AsyncTask<String, Integer, Drawable> {
        private URLDrawable _drawable;
        private TextSwitcher _tv;
        private String imgKey;

        public AsyncThread(URLDrawable drawable, TextSwitcher tv) {
            this._drawable = drawable;
            this._tv = tv;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            Drawable drawable = null;
            try {
                imgKey = params[0];
                File dir = LiveTelecastApplication.getInstance().getExternalCacheDir();
                if (null != dir) {
                    String url = dir.getPath() + "image1";
                    File file = new File(url, imgKey);
                    // A cached file is used only if its path stays inside the folder and the file
                    // exists; otherwise the image is fetched.
                    if (isInsideDir(new File(url), file) && file.exists()) {
                        if (null != file.getPath()) {
                            // createFromPath yields null if the file can't be decoded, and the
                            // placeholder then stays as it is.
                            drawable = Drawable.createFromPath(file.getPath());
                        }
                    } else {
                        try {
                            // Building a URL only checks its format; a malformed address throws
                            // MalformedURLException, caught below, and the result stays null.
                            new URL(params[1]);
                            InputStream inputStream = getInputStream(params[1]);
                            if (null == inputStream) {
                                // Returns null, so onPostExecute leaves the placeholder as it is.
                                return null;
                            }
                            String filePath = saveImg(imgKey, inputStream);
                            if (null != filePath) {
                                drawable = Drawable.createFromPath(filePath);
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }

                }else{
                    // With no external cache folder nothing can be looked up, so the image is
                    // downloaded on every request.
                    try {
                        new URL(params[1]);
                        InputStream inputStream = getInputStream(params[1]);
                        if (null == inputStream) {
                            return null;
                        }
                        // Without a cache folder saveImg returns null, so the download itself is
                        // decoded.
                        String filePath = saveImg(imgKey, inputStream);
                        if (null != filePath) {
                            drawable = Drawable.createFromPath(filePath);
                        } else {
                            drawable = Drawable.createFromStream(inputStream, imgKey);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // refresh the drawable after it has been downloaded
            try {
                if (result == null) {
                    return;
                }
                _drawable.setDrawable(result);
                // Setting each text again lays it out with the new image size.
                for (int i = 0; i < _tv.getChildCount(); i++) {
                    // The cast expects every child of the switcher to be a TextView; any other
                    // child throws, and the catch ends the loop.
                    TextView t = (TextView) _tv.getChildAt(i);
                    t.setText(t.getText());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
