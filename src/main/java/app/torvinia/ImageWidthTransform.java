/*
 * Resizes each decoded bitmap to one fixed width, deriving the height from the source's aspect
 * ratio and ignoring the outWidth and outHeight that Glide passes in. equals, hashCode and
 * updateDiskCacheKey all depend on the width, so instances with the same width share cached
 * results and different widths are cached apart.
 */
package app.torvinia;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Scales a bitmap to the given width, keeping its aspect ratio.
 */
public class ImageWidthTransform extends BitmapTransformation {

    private static final byte[] idBytes = "app.torvinia.ImageWidthTransform".getBytes(StandardCharsets.UTF_8);

    private final int width;

    public ImageWidthTransform(int width) {
        this.width = width;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
        // The width goes in as four big-endian bytes, so keys for different widths differ even
        // though the class id bytes are the same.
        messageDigest.update(ByteBuffer.allocate(4).putInt(width).array());
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // e.g. 400x200 scaled to width 1080 gives 1080x540.
        int height = Math.max(1, Math.round(toTransform.getHeight() * (width / (float) toTransform.getWidth())));
        // Math.max above keeps the height at least 1, because createScaledBitmap rejects a zero
        // dimension, which a very wide source could otherwise round to; true asks for filtered
        // scaling.
        return Bitmap.createScaledBitmap(toTransform, width, height, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageWidthTransform && ((ImageWidthTransform) o).width == width;
    }

    @Override
    public int hashCode() {
        return idBytes.length * 31 + width;
    }
}
