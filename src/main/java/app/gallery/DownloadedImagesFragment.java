/*
 * Lists downloaded images in a two-column grid with spacing: on Android 10 and later from the
 * MediaStore bucket "Images", before that from the files in MediaUtils.getImagesDir(). loadImages
 * fills the public static downloadedImages list, sets a new adapter over it, stops the refresh
 * spinner and toggles the empty-text view. Swipe and retry reload only while
 * GifQuararoApp.storagePermissionGranted is true, while the first load in onCreateView runs
 * regardless. A thumbnail tap stores its position and shows an interstitial, and when the ad
 * closes, RelatedDownloadedImages opens at that position.
 */
package app.gallery;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ads.InterstitialManager;

import app.torvinia.GridSpacingDecoration;
import app.torvinia.MediaUtils;
import app.torvinia.UriHolder;

import com.quararo.gif.DimenIds;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.quararo.gif.images.RelatedDownloadedImages;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

public class DownloadedImagesFragment extends Fragment {

    /**
     * Replaced by a new list on each load; being static, it outlives any single fragment instance.
     */
    public static ArrayList downloadedImages;
    private RecyclerView recyclerView;
    /**
     * Written on a thumbnail click and read by openImageViewer only after the ad closes.
     */
    private int selectedPosition = 0;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyText;
    private LinearLayout errorLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Views are looked up, wired and the first load started here, all before the view is
        // returned.
        View view = inflater.inflate(LayoutIds.fragment_downloaded, container, false);

        emptyText = view.findViewById(IdRes.empty_text);
        recyclerView = view.findViewById(IdRes.downloaded_recycler_view);
        errorLayout = view.findViewById(IdRes.error_layout);

        Button retry = view.findViewById(IdRes.retry_button);

        swipeRefresh = view.findViewById(IdRes.downloaded_swipe_refresh);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        // The spacing is a pixel size read from a dimension resource; a new decoration is added
        // each time the view is created.
        int spacing = getResources().getDimensionPixelSize(DimenIds.grid_spacing);

        recyclerView.addItemDecoration(new GridSpacingDecoration(spacing));

        // Retry does nothing while GifQuararoApp.storagePermissionGranted is false.
        retry.setOnClickListener(v -> onRetryClicked(v));

        swipeRefresh.setOnRefreshListener(() -> onRefresh());

        // The first load skips the permission check; any failure inside loadImages is caught
        // there.
        loadImages();

        return view;
    }

    private void onRetryClicked(View v) {
        if (GifQuararoApp.storagePermissionGranted) {
            loadImages();
        }
    }

    /**
     * When media cannot be loaded, the spinner is stopped again and the error layout appears.
     */
    private void onRefresh() {
        // On the permission path, loadImages stops the spinner after it sets the adapter.
        swipeRefresh.setRefreshing(true);
        if (GifQuararoApp.storagePermissionGranted) {
            loadImages();
        } else {
            swipeRefresh.setRefreshing(false);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    private static Uri getImageUri(Cursor cursor) {
        // getColumnIndexOrThrow throws if _ID is missing, which queryImages's projection prevents.
        // An id of 42 gives EXTERNAL_CONTENT_URI with /42 appended.
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }
    
    private class ImageAdapter extends RecyclerView.Adapter {

        /**
         * The list reference given at construction, normally the static downloadedImages from the
         * same load.
         */
        private ArrayList items;

        private ImageAdapter(Context context, ArrayList items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.item_downloaded_image, parent, false);

            return new ImageViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private void onItemClicked(RecyclerView.ViewHolder holder, View view) {
            // The position is read at click time, so it matches the item currently bound to this
            // holder.
            selectedPosition = holder.getAdapterPosition();
            DownloadedImagesFragment.this.showAdBeforeViewer();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageViewHolder viewHolder = (ImageViewHolder) holder;
            UriHolder item = (UriHolder) items.get(position);

            // The model is either a MediaStore content URI or a file URI, depending on which
            // branch of loadImages built the list. Both listener methods return false, leaving
            // Glide's default handling in place.
            com.bumptech.glide.Glide.with(requireActivity())
                    .load(item.getUri())
                    .listener(new RequestListener() {
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return onDrawableLoaded((Drawable) resource, model, target, dataSource, isFirstResource);
                        }

                        public boolean onDrawableLoaded(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource
                        ) {
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .apply(MediaUtils.createSettings())
                    .into(viewHolder.thumbnail);

            // The click listener is set again on every bind, replacing the one from the previous
            // item.
            viewHolder.thumbnail.setOnClickListener(view -> onItemClicked(holder, view));
        }

        private class ImageViewHolder extends RecyclerView.ViewHolder {

            ProgressBar progressBar;
            ImageView thumbnail;

            private ImageViewHolder(View itemView) {
                super(itemView);

                progressBar = itemView.findViewById(IdRes.progress_bar);
                thumbnail = itemView.findViewById(IdRes.image_thumbnail);
            }
        }
    }


    private void loadImages() {
        try {
            // From Android 10 on, downloaded images are read through MediaStore.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                downloadedImages = queryImages("Images");
            } else {
                try {
                    // A fresh empty list is made before scanning, so a failure while scanning
                    // shows no entries instead of the previous ones.
                    downloadedImages = new ArrayList();
                    File[] files;
                    File imagesDir = MediaUtils.getImagesDir();
                    // When the path is not a directory, the list stays empty and the empty text is
                    // shown.
                    if (imagesDir.isDirectory()) {
                        // listFiles can return null on an I/O error. The inner catch then leaves a
                        // list that is still empty.
                        files = imagesDir.listFiles();
                        for (int i = 0; i < files.length; i++) {
                            UriHolder tempUri = new UriHolder();
                            // One file URI per directory entry, in the order listFiles returns,
                            // which File does not define.
                            tempUri.setUri(Uri.fromFile(files[i]));
                            downloadedImages.add(tempUri);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached after either branch: the adapter is replaced, the spinner stopped, and the
            // empty text shown only for a zero-size list.
            ImageAdapter ia = new ImageAdapter(getActivity(), downloadedImages);
            recyclerView.setAdapter(ia);
            swipeRefresh.setRefreshing(false);

            if (downloadedImages.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAdBeforeViewer() {
        // Same ad sequence as in CategoryFragment: a progress dialog while loading, dismissal
        // otherwise, and only onAdClosed opens the viewer.
        InterstitialManager.getInstance().show(getActivity(), new InterstitialManager.InterstitialCallback() {
            @Override
            public void onAdUnavailable() {
                MediaUtils.dismissProgressDialog();
            }

            @Override
            public void onAdLoading() {
                MediaUtils.showProgressDialog(getActivity(), 3);
            }

            @Override
            public void onAdReady(InterstitialAd interstitialAd) {
                MediaUtils.dismissProgressDialog();
            }

            @Override
            public void onAdClosed() {
                MediaUtils.dismissProgressDialog();
                openImageViewer();
            }
        }, true, false);

    }

    private void openImageViewer() {
        Intent intent = new Intent(getActivity(), RelatedDownloadedImages.class);
        // The viewer gets the grid position plus fixed title and type strings.
        intent.putExtra("pos", selectedPosition);
        intent.putExtra("title", "Downloaded Images");
        intent.putExtra("type", "GIF");
        startActivity(intent);
    }

    /**
     * Returns images whose BUCKET_DISPLAY_NAME equals dirPath, newest modification first; the
     * bucket is matched by folder name alone, so same-named folders under different paths all
     * match. Only _ID from the projection is used to build each URI.
     */
    public ArrayList queryImages(String dirPath) {
        ArrayList uriList = new ArrayList();
        String dir = dirPath;
        String[] images = {dir};
        String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME};
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getActivity().getContentResolver().query(
                collection,
                projection,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?",
                images,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC"
        );

        while (cursor.moveToNext()) {
            UriHolder tempUri = new UriHolder();
            tempUri.setUri(getImageUri(cursor));
            uriList.add(tempUri);
        }
        // The cursor is closed once every row has been read; the returned list holds only URIs, so
        // nothing needs the cursor afterward.
        cursor.close();
        return uriList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2024 is forwarded to InterstitialManager; super always receives the
        // result.
        if (requestCode == 2024) {
            InterstitialManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }
}
