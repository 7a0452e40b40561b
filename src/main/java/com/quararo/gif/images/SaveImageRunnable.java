/*
 * Runnable posted to the UI thread that hands the downloaded file, with the listener's stored
 * extension and page index, to the activity's save step.
 */
package com.quararo.gif.images;

import java.io.File;

class SaveImageRunnable implements Runnable {
    final File file;
    final ImageLoadListener listener;

    SaveImageRunnable(ImageLoadListener listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void run() {
        this.listener.fragment.onDownloadComplete(this.file, this.listener.extension, this.listener.position);
    }
}
