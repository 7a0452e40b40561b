package com.quararo.gif.fragment;

import request.a_2;

import h2.q_2;

import java.io.File;

import x2.g_2;

import y2.h_2;

/**
 * Carries the URL's extension through to onGifSaved, so the saved name matches isDownloaded's
 * lookup.
 */
class DownloadListener implements g_2<File> {
    final GifViewFragment fragment;
    final String extension;

    DownloadListener(GifViewFragment gifViewFragment, String extension) {
        this.fragment = gifViewFragment;
        this.extension = extension;
    }

    @Override
    public boolean e(q_2 e, Object model, h_2<File> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean a(File resource, Object model, h_2<File> target, a_2 dataSource, boolean isFirstResource) {
        // Saving updates views, so the work is posted to the activity's UI thread.
        fragment.runOnUiThread(new SaveRunnable(this, resource));
        return false;
    }
}
