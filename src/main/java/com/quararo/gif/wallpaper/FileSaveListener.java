/*
 * Receives the File produced by a Glide download request and hands it to the activity's
 * saveToGallery through a FileSaveRunnable posted with runOnUiThread, together with the extension
 * and pager position fixed at construction.
 */
package com.quararo.gif.wallpaper;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

class FileSaveListener implements RequestListener<File> {

    final WallpaperImageViewFragment fragment;

    final String extension;

    final int position;

    @Override
    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
        return onFileLoaded(resource,model,target,dataSource,isFirstResource);
    }

    public boolean onFileLoaded(final File file, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
        // The position is the one captured when the request was built, so the saved name matches
        // that page even if the pager has moved since.
        fragment.runOnUiThread(new FileSaveRunnable(this,file));
        return false;
    }


    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
        return false;
    }

    FileSaveListener(WallpaperImageViewFragment fragment, String extension, int position){
this.fragment = fragment;
this.extension = extension;
this.position = position;
    }

}
