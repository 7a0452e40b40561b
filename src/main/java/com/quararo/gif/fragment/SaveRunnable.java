/*
 * Queued on the UI thread by DownloadListener, it hands the downloaded file, with that listener's
 * extension and start page, to onGifSaved.
 */
package com.quararo.gif.fragment;

import java.io.File;

class SaveRunnable implements Runnable {
    final DownloadListener owner;
    final File file;
    SaveRunnable(DownloadListener downloadListener, File file) {
        this.owner = downloadListener;
        this.file = file;
    }

    @Override
    public void run() {
        DownloadListener downloadListener = owner;
        downloadListener.fragment.onGifSaved(file, downloadListener.extension, downloadListener.position);
    }
}
