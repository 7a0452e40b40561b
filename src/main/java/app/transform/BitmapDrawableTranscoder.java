/*
 * A Glide transcoder that turns a bitmap resource into a BitmapDrawable resource built with the
 * given Resources.
 */
package app.transform;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
	private final Resources resources;

	public BitmapDrawableTranscoder(Resources resources) {
		// A null Resources fails here, at construction, instead of later at transcode time.
		this.resources = Preconditions.checkNotNull(resources);
	}

	@Override
	public Resource transcode(Resource resource, Options options) {
		// The drawable is built from the wrapped bitmap resource when the returned resource is
		// read, not at this call.
		return LazyBitmapDrawableResource.obtain(this.resources, resource);
	}
}
