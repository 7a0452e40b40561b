/*
 * Lists wallpaper images saved on the device in a two-column grid and opens a viewer for the
 * tapped one after an interstitial. On Android Q and later, MediaStore is queried for images in
 * the bucket named "Wallpaper", newest modified first; earlier versions list the files in
 * MediaUtils.getWallpaperDir(). The result is stored in the public static downloadedImages list
 * and shown through a new DownloadedAdapter. A tap records the position, and after the ad closes
 * only that position and a fixed title are passed to DownloadWallpaperViewFragment.
 */
package ui.wallpaper;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quararo.gif.DimenIds;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.quararo.gif.wallpaper.DownloadWallpaperViewFragment;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import ads.InterstitialManager;
import app.torvinia.GridSpacingDecoration;
import app.torvinia.MediaUtils;
import app.torvinia.UriHolder;

import java.io.File;
import java.util.ArrayList;

public class DownloadedFragment extends Fragment {

    // The RecyclerView widget
    private RecyclerView recyclerView;

    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;

    private LinearLayout emptyLayout;
    /**
     * Adapter position of the last tapped image, read by openViewer after the interstitial closes.
     */
    private int selectedPosition = 0;

    /**
     * Replaced by every loadImages call; the adapter built from it holds the same list object.
     */
    public static ArrayList downloadedImages;

    private void onRetryClick(View view){
        // Without storage permission, a retry tap does nothing.
        if(GifQuararoApp.storagePermissionGranted)
            loadImages();
    }

    private void reloadOnRefresh() {

        // Without permission the spinner is turned off again and the empty layout shown.
        refreshLayout.setRefreshing(true);

        // The spinner is turned off again by loadImages when it reaches the adapter step.
        if(GifQuararoApp.storagePermissionGranted)
            loadImages();
        else {
            refreshLayout.setRefreshing(false);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private static Uri getUriFromCursor(Cursor cursor) {
        // Builds a content URI from the row's _ID, for example id 42 gives EXTERNAL_CONTENT_URI
        // with "/42" appended. getColumnIndexOrThrow would throw if _ID were missing, but the
        // projection always includes it.
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        return contentUri;
    }

    private void loadImages() {
        // Any exception is printed, and the adapter, spinner and empty text stay as they were
        // before the call.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                downloadedImages = queryImagesByBucket("Wallpaper");
            }
            else {
                try {
                    downloadedImages = new ArrayList<UriHolder>();
                    File directory = MediaUtils.getWallpaperDir();
                    if (directory.isDirectory() == true) {
                        // Files are added in the order listFiles returns them, unsorted and
                        // unfiltered. An exception in this block leaves a partly filled list that
                        // is still shown below.
                        File[] files = directory.listFiles();

                        for (int i = 0; i < files.length; i++) {
                            UriHolder uriHolder = new UriHolder();
                            uriHolder.setUri(Uri.fromFile(files[i]));
                            downloadedImages.add(uriHolder);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            DownloadedAdapter mAdapter = new DownloadedAdapter(getActivity(), downloadedImages);
            recyclerView.setAdapter(mAdapter);

            refreshLayout.setRefreshing(false);

            // Only emptyText is toggled here; emptyLayout is shown solely by reloadOnRefresh when
            // permission is missing.
            if(downloadedImages.size() == 0)
                emptyText.setVisibility(View.VISIBLE);
            else
                emptyText.setVisibility(View.GONE);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public ArrayList queryImagesByBucket(String bucketname) {
        ArrayList<UriHolder> myUriList = new ArrayList<UriHolder>();

        // Where clause
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?";

        // Bucket name
        String selectionArgs[] = {bucketname};

        // Projection
        String[] projection = new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME
        };

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // Try-with-resources closes the cursor after the rows have been read; of the projected
        // columns, only _ID is used to build each URI.
        try (Cursor cursor = getActivity().getContentResolver().query(uri,
                projection,
                selection,
                selectionArgs,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (cursor.moveToNext()) {
                UriHolder uriHolder = new UriHolder();
                uriHolder.setUri(getUriFromCursor(cursor));
                myUriList.add(uriHolder);
            }
        }

        return myUriList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2024 is also handed to InterstitialManager, as in CategoryFragment.
        if (requestCode == 2024) {
            InterstitialManager.getInstance().onActivityResult(
                    requestCode,
                    resultCode,
                    data
            );
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(LayoutIds.fragmentList, container, false);
        emptyText = (TextView) rootView.findViewById(IdRes.emptyText);
        recyclerView = (RecyclerView) rootView.findViewById(IdRes.recyclerView);

        emptyLayout = (LinearLayout) rootView.findViewById(IdRes.emptyLayout);
        Button btn = (Button) rootView.findViewById(IdRes.retryButton);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(IdRes.refreshLayout);

        // Create a grid layout with two columns
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);

        // Set the layout manager to the recycler view
        recyclerView.setLayoutManager(layoutManager);

        // Add spacing between the grid items
        int spacing = getResources().getDimensionPixelSize(DimenIds.gridSpacing);
        // GridSpacingDecoration adds space between the two columns using the gridSpacing dimension
        // in pixels.
        recyclerView.addItemDecoration(new GridSpacingDecoration(spacing));

        btn.setOnClickListener(view -> onRetryClick(view));

        refreshLayout.setOnRefreshListener(() -> reloadOnRefresh());

        // The first load runs here whether or not storagePermissionGranted is set, unlike retry
        // and refresh.
        loadImages();

        return rootView;
    }

    private class DownloadedAdapter extends RecyclerView.Adapter<DownloadedAdapter.DownloadedViewHolder> {
        private ArrayList images;

        private DownloadedAdapter(final Context context, ArrayList images) {
            this.images = images;
        }

        private void onImageClick(DownloadedViewHolder holder,View v){
            // The position is read when the tap happens, not when the item is bound, so it follows
            // later list changes.
            selectedPosition = holder.getAdapterPosition();
            showAdThenOpen();
        }

        @Override
        public int getItemCount() {
            return this.images.size();
        }

        @Override
        public void onBindViewHolder(final DownloadedViewHolder holder, final int position) {

            final UriHolder uriHolder = (UriHolder) this.images.get(position);
            // SimpleDraweeView loads the image from the content or file URI itself.
            holder.imageView.setImageURI(uriHolder.getUri());

            // The listener is replaced on every bind and captures the holder rather than the bound
            // position.
            holder.imageView.setOnClickListener(view -> onImageClick(holder,view));
        }

        @Override
        public DownloadedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemDownloaded, parent, false);
            return new DownloadedViewHolder(view);
        }

        private class DownloadedViewHolder
                extends RecyclerView.ViewHolder {
            /**
             * Field initializers run after the super(itemView) call returns, so itemView is
             * already set when these lookups run.
             */
            SimpleDraweeView imageView = (SimpleDraweeView) itemView.findViewById(IdRes.thumbnailView);
            ImageView badgeView = (ImageView) itemView.findViewById(IdRes.downloadedBadgeView);

            private DownloadedViewHolder(View itemView) {
                super(itemView);
                this.badgeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showAdThenOpen(){
        // Same interstitial flow as in CategoryFragment: the dialog is dismissed on every outcome,
        // but openViewer runs only from onAdClosed.
        InterstitialManager.getInstance().show(
                getActivity(),
                new InterstitialManager.InterstitialCallback() {

                    @Override
                    public void onAdUnavailable() {
                        MediaUtils.dismissProgressDialog();
                    }
                    // Called when ad starts loading
                    @Override
                    public void onAdLoading() {
                        MediaUtils.showProgressDialog(getActivity(), 3);
                    }

                    // Called when ad finishes loading

                    @Override
                    public void onAdReady(InterstitialAd ad) {
                        MediaUtils.dismissProgressDialog();
                    }

                    // Called when screen closed
                    @Override
                    public void onAdClosed() {

                        MediaUtils.dismissProgressDialog();

                        openViewer();
                    }
                }, true,
                false
        );
    }

    private void openViewer(){
        // Only the index is sent, so the viewer receives no URI, just the position and a fixed
        // title.
        Intent intent = new Intent(getActivity(), DownloadWallpaperViewFragment.class);
            intent.putExtra("position", selectedPosition);
            intent.putExtra("title", "Downloaded Wallpaper");
        startActivity(intent);
    }
}
