package com.quararo.gif.wallpaper;

import java.io.File;

/**
 * Saves the file using the extension and the page captured when the download started.
 */
class FileSaveRunnable implements Runnable {
    final FileSaveListener listener;

    final File file;

    FileSaveRunnable(FileSaveListener listener, File file){
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void run() {
        listener.fragment.saveToGallery(file, listener.extension, listener.position);
    }
}
