package com.quararo.gif.images;

import request.a_2;

import h2.q_2;

import java.io.File;

import x2.g_2;

import y2.h_2;

// Receives the downloaded file and hands it to the activity on the UI thread.
class ImageLoadListener implements g_2 {
    final ImageViewFragment fragment;
    final String extension;

    ImageLoadListener(ImageViewFragment fragment, String extension) {
        this.fragment = fragment;
        this.extension = extension;
    }

    @Override
    public boolean e(q_2 exception, Object model, h_2 target, boolean firstResource) {
        return false;
    }

    public boolean onImageLoaded(File file, Object model, h_2 target, a_2 dataSource, boolean firstResource) {
        this.fragment.runOnUiThread(new DisplayImageRunnable(this, file));
        return false;
    }

    @Override
    public boolean a(Object obj, Object model, h_2 target, a_2 dataSource, boolean firstResource) {
        return onImageLoaded((File) obj, model, target, dataSource, firstResource);
    }
}
