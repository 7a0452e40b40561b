/*
 * A Glide transcoder that compresses a decoded bitmap into encoded bytes, with the format and
 * quality fixed at construction.
 */
package app.transform;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import java.io.ByteArrayOutputStream;

import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public class BitmapBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
	private final Bitmap.CompressFormat format;
	private final int quality;

	public BitmapBytesTranscoder() {
		// The default output is JPEG at quality 100, the top of the 0 to 100 scale.
		this(Bitmap.CompressFormat.JPEG, 100);
	}

	public BitmapBytesTranscoder(Bitmap.CompressFormat format, int quality) {
		this.format = format;
		this.quality = quality;
	}

	@Override
	public Resource transcode(Resource resource, Options options) {
		Bitmap bitmap = (Bitmap) resource.get();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(this.format, this.quality, os);
		// The bitmap resource is recycled right after compressing, because only the byte copy is
		// returned.
		resource.recycle();
		return new BytesResource(os.toByteArray());
	}
}
