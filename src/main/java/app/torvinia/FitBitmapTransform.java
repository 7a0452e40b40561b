package app.torvinia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Scales a bitmap to fit inside width by height, keeping its aspect ratio.
 */
public class FitBitmapTransform extends BitmapTransformation {

	private static final byte[] idBytes = "com.bumptech.glide.transformations.GlideImageTransformation"
			.getBytes(StandardCharsets.UTF_8);

	int width;
	int height;

	public FitBitmapTransform(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
		// Only a fixed id goes into the cache key, so the width and height never affect it.
		messageDigest.update(idBytes);
	}

	@Override
	public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		int w = toTransform.getWidth();
		int h = toTransform.getHeight();
		// The smaller ratio wins so both sides fit, e.g. a 400x200 source into 100x100 gives 0.25
		// and a 100x50 result.
		float mul = Math.min(width / (float) w, height / (float) h);
		// The requested outWidth and outHeight are ignored; the size comes only from the stored
		// width and height.
		Bitmap res = Bitmap.createBitmap(Math.round(w * mul), Math.round(h * mul), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(res);
		Matrix matrix = new Matrix();
		matrix.postScale(mul, mul);
		Paint paint = new Paint();
		// Filtering smooths the result when the scale is not 1.
		paint.setFilterBitmap(true);
		canvas.drawBitmap(toTransform, matrix, paint);
		return res;
	}

	@Override
	public boolean equals(Object o) {
		// Any two instances count as equal whatever their sizes, in line with the fixed cache key.
		return o instanceof FitBitmapTransform;
	}

	@Override
	public int hashCode() {
		return -1586319231;
	}
}
