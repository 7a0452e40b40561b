package app.transform;

import android.graphics.Bitmap;

import request.h_2;

import h2.v_2;

import java.io.ByteArrayOutputStream;

import p2.b_2;

/**
 * Turns a bitmap resource into an encoded byte array resource, JPEG at quality 100 unless told
 * otherwise.
 */
public class BitmapEncoder implements ImageTransformation {
	private final Bitmap.CompressFormat format;
	private final int quality;

	public BitmapEncoder() {
		this(Bitmap.CompressFormat.JPEG, 100);
	}

	public BitmapEncoder(Bitmap.CompressFormat format, int quality) {
		this.format = format;
		this.quality = quality;
	}

	@Override
	public v_2 transform(v_2 resource, h_2 options) {
		Bitmap bitmap = (Bitmap) resource.get();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The stream must be filled before the input resource is released, because the bitmap
		// comes from that resource.
		bitmap.compress(this.format, this.quality, os);
		// Releases the input resource; the bitmap must not be used after this call.
		resource.b();
		return new b_2(os.toByteArray());
	}
}
