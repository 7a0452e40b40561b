/*
 * Lists GIFs the app has saved in a two-column spaced grid and, after an interstitial ad, opens
 * RelatedDownloadedGif at the tapped position. loadDownloadedGifs fills the public static
 * downloadedGifs list with UriHolder entries, from a MediaStore query on Android 10 and later or
 * from the files in MediaUtils.getAppDir on older versions, then installs a new adapter and
 * toggles the empty text. Because the list is static it outlives this fragment and other classes
 * can read it. The first load runs directly from onCreateView; swipe-to-refresh and the retry
 * button repeat it only while the storage permission flag is set.
 */
package gallery;

import android.content.ContentResolver;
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

import ads.InterstitialManager;
import app.torvinia.GridSpacingDecoration;
import app.torvinia.MediaUtils;
import app.torvinia.UriHolder;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quararo.gif.DimenIds;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.quararo.gif.RelatedDownloadedGif;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.load.DataSource;

public class DownloadedGifFragment extends Fragment {
    private RecyclerView recyclerView;
    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Each load assigns a new list; selectedPosition indexes into the list as it was last loaded.
     */
    public static ArrayList downloadedGifs;
    private LinearLayout errorLayout;
    /**
     * Adapter position of the last tapped GIF, held across the ad flow and sent as the pos extra.
     */
    private int selectedPosition = 0;

    public DownloadedGifFragment() {
    }

    /**
     * Appends the row's _ID to the external images collection URI; for example, ID 42 gives that
     * collection's URI ending in /42.
     */
    private static Uri getImageUri(Cursor cursor) {
        int columnIndexID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        long imageID = cursor.getLong(columnIndexID);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageID);
    }

    /**
     * Without the permission flag a retry does nothing and the screen stays as it is.
     */
    private void onRetryClick(View view) {
        if (GifQuararoApp.storagePermissionGranted) {
            loadDownloadedGifs();
        }
    }

    /**
     * When downloads are unavailable, the spinner is stopped again and the error layout shown.
     */
    private void onRefresh() {
        refreshLayout.setRefreshing(true);
        if (GifQuararoApp.storagePermissionGranted) {
            loadDownloadedGifs();
        } else {
            refreshLayout.setRefreshing(false);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * An exception anywhere is printed, and every later step in the block is skipped, including
     * the adapter swap, the spinner stop and the empty-text update.
     */
    private void loadDownloadedGifs() {
        try {
            // From Android 10 on the saved files are read through MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Matches on bucket display name, so images in any folder with that name are
                // included, newest modified first.
                downloadedGifs = queryGifsInBucket("GifQuararo");
            } else {
                try {
                    // The older path lists the app directory with no sorting or type filter; if
                    // the path is not a directory the list stays empty.
                    downloadedGifs = new ArrayList();
                    File appDir = MediaUtils.getAppDir();

                    if (appDir.isDirectory()) {
                        File[] files = appDir.listFiles();
                        for (int i = 0; i < files.length; i++) {
                            UriHolder item = new UriHolder();
                            item.setUri(Uri.fromFile(files[i]));
                            downloadedGifs.add(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // A new adapter on each load keeps positions aligned with the list just loaded.
            DownloadedGifAdapter adapter = new DownloadedGifAdapter(getActivity(), downloadedGifs);
            recyclerView.setAdapter(adapter);
            refreshLayout.setRefreshing(false);
            // With no entries only the empty text changes; the error layout keeps its current
            // visibility.
            if (downloadedGifs.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds the list reference it was built with and passes taps to the fragment through
     * onItemClicked.
     */
    private class DownloadedGifAdapter extends RecyclerView.Adapter {
        private Context context;
        private ArrayList gifs;

        private DownloadedGifAdapter(Context context, ArrayList gifs) {
            this.gifs = gifs;
            this.context = context;
        }

        private class GifViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnailView;

            private GifViewHolder(View view) {
                super(view);

                thumbnailView = view.findViewById(IdRes.gif_thumbnail);
            }
        }

        /**
         * Reads the position at tap time rather than at bind time, so a recycled holder reports
         * the item it shows now.
         */
        private void onItemClicked(RecyclerView.ViewHolder holder, View view) {
            selectedPosition = holder.getAdapterPosition();
            showAdThenOpen();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_gif, parent, false);
            return new GifViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GifViewHolder viewHolder = (GifViewHolder) holder;
            UriHolder info = (UriHolder) gifs.get(position);

            // asGif asks for an animated decode, so a file that does not decode as a GIF takes the
            // load-failed path; each listener method returns false, so Glide still sets the result
            // or error drawable itself.
            com.bumptech.glide.Glide.with(context)
                    .asGif()
                    .load(info.getUri())
                    .listener(new RequestListener() {
                        @Override
                        public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return onGifReady((GifDrawable) resource, model, target, dataSource, isFirstResource);
                        }

                        // A helper reached only through onResourceReady, not a Glide callback.
                        public boolean onGifReady(GifDrawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .apply(MediaUtils.createSettings())
                    .into(viewHolder.thumbnailView);

            // Attached again on every bind; the lambda reads the holder's position only when
            // tapped.
            viewHolder.thumbnailView.setOnClickListener(v -> onItemClicked(holder, v));
        }

        @Override
        public int getItemCount() {
            return gifs.size();
        }
    }

    /**
     * onAdLoading shows a progress dialog that the other three callbacks dismiss; only onAdClosed
     * calls openGifList, which uses the position stored at tap time.
     */
    private void showAdThenOpen() {
        InterstitialManager.getInstance().show(getActivity(), new InterstitialManager.InterstitialCallback() {
            @Override
            public void onAdReady(InterstitialAd ad) {
                MediaUtils.dismissProgressDialog();
            }

            @Override
            public void onAdClosed() {
                MediaUtils.dismissProgressDialog();
                openGifList();
            }

            @Override
            public void onAdLoading() {
                MediaUtils.showProgressDialog(getActivity(), 3);
            }

            @Override
            public void onAdUnavailable() {
                MediaUtils.dismissProgressDialog();
            }
        }, true, false);
    }

    /**
     * Sends only the tapped position with fixed title and type extras; no URI is passed.
     */
    private void openGifList() {
        Intent intent = new Intent(getActivity(), RelatedDownloadedGif.class);
        intent.putExtra("pos", selectedPosition);
        intent.putExtra("title", "Downloaded Gif");
        intent.putExtra("type", "GIF");
        startActivity(intent);
    }


    /**
     * Selects external images whose bucket display name equals bucketName, passed as a selection
     * argument, sorted by DATE_MODIFIED descending; only _ID is read from each row to build the
     * URI. If query returns a null cursor, the exception raised here is caught by
     * loadDownloadedGifs.
     */
    public ArrayList queryGifsInBucket(String bucketName) {
        ArrayList list = new ArrayList();
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?";
        String[] selectionArgs = {bucketName};
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME
        };
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        Uri collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cursor = contentResolver.query(
                collectionUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );
        while (cursor.moveToNext()) {
            UriHolder item = new UriHolder();
            item.setUri(getImageUri(cursor));
            list.add(item);
        }
        cursor.close();
        return list;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 2024 belong to the ad manager
        if (requestCode == 2024) {
            InterstitialManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.fragment_grid_list, container, false);

        emptyText = view.findViewById(IdRes.empty_text);
        recyclerView = view.findViewById(IdRes.recycler_view);
        errorLayout = view.findViewById(IdRes.error_layout);
        Button button = view.findViewById(IdRes.retry_button);
        refreshLayout = view.findViewById(IdRes.swipe_refresh);

        // Two columns in the default vertical orientation; the decoration below applies the
        // grid_spacing dimension, in pixels.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);

        recyclerView.setLayoutManager(layoutManager);

        int spacing = getResources().getDimensionPixelSize(DimenIds.grid_spacing);

        recyclerView.addItemDecoration(new GridSpacingDecoration(spacing));

        button.setOnClickListener(v -> onRetryClick(v));

        refreshLayout.setOnRefreshListener(() -> onRefresh());

        // Runs during onCreateView, before the view is returned, and without the permission check
        // that retry and refresh make.
        loadDownloadedGifs();
        return view;
    }
}
