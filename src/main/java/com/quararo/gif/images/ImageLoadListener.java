/*
 * Bridges a Glide file download to the activity. When the download succeeds, it posts a
 * SaveImageRunnable to the UI thread. The runnable carries the file, the URL's extension and the
 * page index that were fixed when the request was built. On failure the activity is not called.
 */
package com.quararo.gif.images;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

import java.io.File;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

// Receives the downloaded file and hands it, with the page the download started on, to the
// activity on the UI thread.
class ImageLoadListener implements RequestListener {
    final ImageViewFragment fragment;
    final String extension;
    /**
     * Set once in the constructor, so a later swipe does not change which page the result is saved
     * for.
     */
    final int position;

    ImageLoadListener(ImageViewFragment fragment, String extension, int position) {
        this.fragment = fragment;
        this.extension = extension;
        this.position = position;
    }

    @Override
    public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean firstResource) {
        // Returning false leaves Glide's default failure handling in place, and nothing is saved.
        return false;
    }

    public boolean onImageLoaded(File file, Object model, Target target, DataSource dataSource, boolean firstResource) {
        this.fragment.runOnUiThread(new SaveImageRunnable(this, file));
        // False keeps Glide's normal handling; the save happens only through the posted runnable.
        return false;
    }

    @Override
    public boolean onResourceReady(Object obj, Object model, Target target, DataSource dataSource, boolean firstResource) {
        // The cast holds because the request is built with download(), whose resources are File
        // objects.
        return onImageLoaded((File) obj, model, target, dataSource, firstResource);
    }
}
