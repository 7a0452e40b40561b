package com.quararo.gif.images;

import java.io.File;

class DisplayImageRunnable implements Runnable {
    final File file;
    final ImageLoadListener listener;

    DisplayImageRunnable(ImageLoadListener listener2, File file2) {
        this.listener = listener2;
        this.file = file2;
    }

    @Override
    public void run() {
        this.listener.fragment.onDownloadComplete(this.file, this.listener.extension, this.listener.position);
    }
}
