/*
 * Drives a photo-picking flow across activity results. showPickHeadDialog starts either the
 * camera, writing to the temp path, or a gallery picker, each under its own request code.
 * cropPicture takes either the temp File or a gallery Uri and starts CropImageActivity under
 * REQUEST_CROP. Every result arrives in the host activity's onActivityResult. getPath turns
 * gallery and document Uris into file paths, and toRoundBitmap makes a circular bitmap from a
 * cropped one.
 */
package com.galvito.livetelecast.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.galvito.livetelecast.cropImage.CropImageActivity;

import java.io.File;

/**
 * Picks a picture from the camera (request 3023, written to the temp path) or the gallery
 * (4097 for a plain Uri, 4098 for a document Uri to be resolved through getPath), and crops it
 * square through the app's CropImageActivity (request 2, the bitmap in extra "data").
 */
public class TakePhotoUtils {

    /**
     * The host activity tells results apart by these codes, so they must differ from any other
     * request codes it uses.
     */
    public static final int REQUEST_CAMERA = 3023;
    public static final int REQUEST_GALLERY = 4097;
    public static final int REQUEST_GALLERY_KITKAT = 4098;
    public static final int REQUEST_CROP = 2;

    private Activity mActivity;
    /**
     * Camera output file. The same path is overwritten on each capture.
     */
    private String mTempPath;

    public TakePhotoUtils(Activity activity, Context context) {
        // The context argument is accepted but not kept; only the activity is stored and used.
        this(activity, context, Constants.image_Path + "/photo_tmp.jpg");
    }

    public TakePhotoUtils(Activity activity, Context context, String tempPath) {
        mActivity = activity;
        mTempPath = tempPath;
    }

    public void showPickHeadDialog() {
        new AlertDialog.Builder(mActivity)
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the item index: 0 means the camera entry, and any other value
                        // means the gallery.
                        if (which == 0) {
                            takePhoto();
                        } else {
                            pickPhoto();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void takePhoto() {
        File file = new File(mTempPath);
        // The parent directory is created first because the camera app writes straight to this
        // file. The result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        mActivity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void pickPhoto() {
        // On KITKAT and later the document picker returns a document Uri. The separate request
        // code lets the host resolve it through getPath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            mActivity.startActivityForResult(intent, REQUEST_GALLERY_KITKAT);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            mActivity.startActivityForResult(intent, REQUEST_GALLERY);
        }
    }

    public void cropPicture(Uri uri) {
        // A gallery crop passes the Uri as text, and a camera crop passes the absolute file path.
        // The type extra tells CropImageActivity which of the two it received.
        crop(Constants.IMAGE_URI_TYPE_GALLERY, uri.toString());
    }

    public void cropPicture(File file) {
        crop(Constants.IMAGE_URI_TYPE_CAMERA, file.getAbsolutePath());
    }

    private void crop(String type, String path) {
        Intent intent = new Intent(mActivity, CropImageActivity.class);
        intent.putExtra(Constants.IMAGE_URI_TYPE_KEY, type);
        intent.putExtra("path", path);
        // Requests a 1:1 aspect and a 200x200 output. return-data asks for the bitmap in the
        // result's "data" extra.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        mActivity.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * The file path behind a gallery Uri; when it cannot be resolved, the Uri's own path.
     */
    public String getPath(Context context, Uri uri) {
        String path = null;
        // A document id has the form "type:rest". For example, "primary:DCIM/a.jpg" becomes the
        // external storage directory plus /DCIM/a.jpg, and "image:42" is looked up by _ID 42 in
        // the media store.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Volumes other than "primary" leave path null and fall through to the final
                // fallback.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                path = queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Plain content Uris are queried directly for the DATA column.
            path = queryData(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }
        // When nothing resolved, the fallback is the Uri's own path component, which for a content
        // Uri is not a file path.
        return path != null ? path : uri.getPath();
    }

    private String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the DATA column is requested and the first row is used. An empty cursor or any
            // query error returns null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closing in finally frees the cursor even when the try block returns early.
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The bitmap scaled to size x size and cut to a circle.
     */
    public Bitmap toRoundBitmap(Bitmap bitmap, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The opaque circle drawn first acts as the mask. SRC_IN on the next draw keeps bitmap
        // pixels only inside it, and antialiasing smooths the edge.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source rect is the whole bitmap and the destination is the whole output, so a
        // 400x300 input is stretched unevenly rather than center-cropped.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, size, size), paint);
        return output;
    }
}
