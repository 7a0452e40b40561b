package com.quararo.gif.images;

import java.io.File;

class DisplayImageRunnable implements Runnable {
    final File file;
    final ImageLoadListener listener;

    DisplayImageRunnable(ImageLoadListener listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void run() {
        this.listener.fragment.onDownloadComplete(this.file, this.listener.extension, this.listener.position);
    }
}
