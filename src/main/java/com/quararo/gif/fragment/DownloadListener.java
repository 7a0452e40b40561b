package com.quararo.gif.fragment;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

import java.io.File;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

/**
 * Carries the URL's extension and the page's position through to onGifSaved, so the saved name
 * matches isDownloaded's lookup for the page the download started on.
 */
class DownloadListener implements RequestListener<File> {
    final GifViewFragment fragment;
    final String extension;
    final int position;

    DownloadListener(GifViewFragment gifViewFragment, String extension, int position) {
        this.fragment = gifViewFragment;
        this.extension = extension;
        this.position = position;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
        // Saving updates views, so the work is posted to the activity's UI thread.
        fragment.runOnUiThread(new SaveRunnable(this, resource));
        return false;
    }
}
