/*
 * A Glide bitmap transformation that scales an image to fit inside a fixed width and height while
 * keeping its aspect ratio. The constructor sizes drive the scale, the disk cache key, equals and
 * hashCode.
 */
package app.torvinia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class FitBitmapTransform extends BitmapTransformation {

	/**
	 * Encoded once as UTF-8 bytes and fed to every cache key digest.
	 */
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
		// The fixed id and the width and height make the cache key, so each size is cached apart.
		messageDigest.update(idBytes);
		// Eight bytes in all: the width, then the height, each as a 4-byte big-endian int.
		messageDigest.update(ByteBuffer.allocate(8).putInt(width).putInt(height).array());
	}

	@Override
	public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		int w = toTransform.getWidth();
		int h = toTransform.getHeight();
		// The smaller ratio makes both sides fit. A 400 by 200 source with a 100 by 100 target
		// gives min(0.25, 0.5) = 0.25, so the result is 100 by 50.
		float scale = Math.min(width / (float) w, height / (float) h);
		Bitmap result = Bitmap.createBitmap(Math.round(w * scale), Math.round(h * scale), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Paint paint = new Paint();
		// Filtering smooths the pixels when the matrix shrinks or enlarges the source.
		paint.setFilterBitmap(true);
		canvas.drawBitmap(toTransform, matrix, paint);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		// Two instances are equal only with the same sizes, in line with the cache key.
		return o instanceof FitBitmapTransform && ((FitBitmapTransform) o).width == width
				&& ((FitBitmapTransform) o).height == height;
	}

	@Override
	public int hashCode() {
		// Mixes a fixed seed with both sizes, so instances that are equal by size also hash alike.
		return Util.hashCode(-1586319231, Util.hashCode(width, height));
	}
}
