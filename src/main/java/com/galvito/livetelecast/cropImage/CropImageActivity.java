/*
 * Loads a picked image, lets the user drag a fixed-aspect crop frame over it, and returns the
 * saved crop. onCreate decodes the image at a reduced size through loadBitmap and decode, then
 * hands it to CropView, which maps between screen and bitmap coordinates. On confirm, the activity
 * asks CropView for the frame in bitmap pixels, and saveCroppedBitmap writes that region as a
 * JPEG. The single mBitmap is shared by the view, the save step and the optional returned picture,
 * and it is recycled only in onDestroy.
 */
package com.galvito.livetelecast.cropImage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.ui.BaseActivity;
import com.galvito.livetelecast.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops the picked room cover (or, through TakePhotoUtils, the avatar). "image_uri_type_key" tells
 * whether "path" holds a gallery Uri string ("gallery_uri") or a camera file path ("camera_uri").
 * The user moves a frame of the cover's aspect (or of "aspectX":"aspectY") over the picture;
 * confirm writes the cropped JPEG under Constants.image_Path and returns its absolute path as
 * "path", and with "return-data" also the cut picture scaled to "outputX" x "outputY" as "data".
 */
public class CropImageActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Caps the longer side of the decoded image; loadBitmap doubles the sample size until both
	 * sides fit.
	 */
	private static final int MAX_SIZE = 1280;
	/**
	 * Used when aspectX or aspectY is missing or not positive; extras of 4 and 3 would give 1.333
	 * instead.
	 */
	private static final float ASPECT = 16f / 9f;

	private CropView mCropView;
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		String type = getIntent().getStringExtra(Constants.IMAGE_URI_TYPE_KEY);
		String path = getIntent().getStringExtra("path");
		mBitmap = loadBitmap(type, path);
		// A null path, an unreadable file and a failed decode all end here, so the caller gets
		// RESULT_CANCELED and never an empty crop.
		if (mBitmap == null) {
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int aspectX = getIntent().getIntExtra("aspectX", 0);
		int aspectY = getIntent().getIntExtra("aspectY", 0);
		mCropView = new CropView(this, mBitmap, aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : ASPECT);
		((FrameLayout) findViewById(R.id.layout_crop)).addView(mCropView);
		findViewById(R.id.btn_crop_cancel).setOnClickListener(this);
		findViewById(R.id.btn_crop_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_crop_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_crop_confirm:
			Rect rect = mCropView.getCropRect();
			String path = saveCroppedBitmap(rect);
			if (path == null) {
				Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent data = new Intent();
			data.putExtra("path", path);
			if (getIntent().getBooleanExtra("return-data", false)) {
				// Cut again from mBitmap with the same rect as the saved file, so the returned
				// picture matches it; outputX and outputY default to the crop's own size, which
				// gives a plain copy.
				Bitmap cropped = Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
				data.putExtra("data", Bitmap.createScaledBitmap(cropped, getIntent().getIntExtra("outputX", rect.width()),
						getIntent().getIntExtra("outputY", rect.height()), true));
			}
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

	/**
	 * Decodes the picture sampled down so that its longer side is at most MAX_SIZE.
	 */
	private Bitmap loadBitmap(String type, String path) {
		if (path == null) {
			return null;
		}
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// This first pass only fills outWidth and outHeight, so the sample size can be chosen
			// before any pixels are decoded.
			opt.inJustDecodeBounds = true;
			decode(type, path, opt);
			opt.inSampleSize = 1;
			// Example: for a 4000x3000 photo, 4000/2 = 2000 is still above 1280, so the size goes
			// to 4, giving 1000x750, which fits.
			while (opt.outWidth / opt.inSampleSize > MAX_SIZE || opt.outHeight / opt.inSampleSize > MAX_SIZE) {
				opt.inSampleSize *= 2;
			}
			opt.inJustDecodeBounds = false;
			return decode(type, path, opt);
		} catch (Exception e) {
			Log.e("CropImage", "load " + path + " failed:" + e);
			return null;
		}
	}

	private Bitmap decode(String type, String path, BitmapFactory.Options opt) throws Exception {
		if (Constants.IMAGE_URI_TYPE_GALLERY.equals(type)) {
			// A gallery Uri is opened anew on each call because the bounds pass uses up the
			// stream; a camera path is decoded straight from the file.
			InputStream in = getContentResolver().openInputStream(Uri.parse(path));
			try {
				return BitmapFactory.decodeStream(in, null, opt);
			} finally {
				in.close();
			}
		}
		return BitmapFactory.decodeFile(path, opt);
	}

	private String saveCroppedBitmap(Rect rect) {
		File dir = new File(Constants.image_Path);
		dir.mkdirs();
		// The file name never changes, so each confirm overwrites the previous crop.
		File file = new File(dir, "cover_crop.jpg");
		try {
			Bitmap cropped = Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
			FileOutputStream fos = new FileOutputStream(file);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mBitmap is null when onCreate gave up on loading, and then nothing is recycled.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * Shows the picture fitted into the view with the crop frame on top; dragging moves the frame
	 * inside the picture.
	 */
	private static class CropView extends View {
		private Bitmap bitmap;
		private float aspect;
		private RectF imageRect = new RectF();
		private RectF frameRect = new RectF();
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private float lastX;
		private float lastY;

		CropView(Context context, Bitmap bitmap, float aspect) {
			super(context);
			this.bitmap = bitmap;
			this.aspect = aspect;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Fits the whole bitmap into the view, centred. Example: a 1000x750 bitmap in a
			// 1080x1920 view gives scale min(1.08, 2.56) = 1.08, so the picture shows as 1080x810
			// with 555 px above and below.
			float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
			float iw = bitmap.getWidth() * scale;
			float ih = bitmap.getHeight() * scale;
			imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
			// The frame starts as wide as the picture and takes its height from the aspect; at
			// 16:9 that is 1080x607.5, which fits under 810. Only a frame taller than the picture
			// is cut to full height and narrowed.
			float fw = iw;
			float fh = fw / aspect;
			if (fh > ih) {
				fh = ih;
				fw = fh * aspect;
			}
			frameRect.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2,
					imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bitmap, null, imageRect, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x99000000);
			// Four bands dim the part of the picture outside the frame: full-width strips above
			// and below it, then the pieces to its left and right.
			canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frameRect.top, paint);
			canvas.drawRect(imageRect.left, frameRect.bottom, imageRect.right, imageRect.bottom, paint);
			canvas.drawRect(imageRect.left, frameRect.top, frameRect.left, frameRect.bottom, paint);
			canvas.drawRect(frameRect.right, frameRect.top, imageRect.right, frameRect.bottom, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.WHITE);
			canvas.drawRect(frameRect, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - lastX;
				float dy = event.getY() - lastY;
				// Clamps the step so the frame never leaves the picture: if the frame is 20 px
				// from the picture's right edge, a 50 px drag to the right moves it only 20 px.
				dx = Math.max(imageRect.left - frameRect.left, Math.min(dx, imageRect.right - frameRect.right));
				dy = Math.max(imageRect.top - frameRect.top, Math.min(dy, imageRect.bottom - frameRect.bottom));
				frameRect.offset(dx, dy);
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
				break;
			}
			return true;
		}

		/**
		 * The frame in the bitmap's own pixels. Before the view is laid out, the centred frame is
		 * worked out from the bitmap alone.
		 */
		Rect getCropRect() {
			if (imageRect.width() <= 0) {
				// Laying the bitmap out at its own size makes the scale below exactly 1.
				onSizeChanged(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
			}
			// Converts view coordinates to bitmap pixels. In the 1080x810 example the scale is
			// 1000/1080, and the frame's top sits 101.25 px below the picture's top, which becomes
			// round(93.75) = 94 rows.
			float scale = bitmap.getWidth() / imageRect.width();
			int left = Math.round((frameRect.left - imageRect.left) * scale);
			int top = Math.round((frameRect.top - imageRect.top) * scale);
			// Rounding can push an edge one pixel past the bitmap, which createBitmap rejects, so
			// right and bottom are capped here and left and top are floored at zero.
			int right = Math.min(bitmap.getWidth(), Math.round((frameRect.right - imageRect.left) * scale));
			int bottom = Math.min(bitmap.getHeight(), Math.round((frameRect.bottom - imageRect.top) * scale));
			return new Rect(Math.max(0, left), Math.max(0, top), right, bottom);
		}
	}
}
