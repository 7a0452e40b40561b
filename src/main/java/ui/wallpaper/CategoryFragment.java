/*
 * Shows wallpaper categories in a three-column grid. The data comes either from a list cached in
 * PreferenceStore or from the Firebase node "/Wallpaper/Category". onViewCreated binds the views
 * and posts the first loadWallpapers call, and pull-to-refresh and the retry button call it again.
 * loadWallpapers picks the cache or fetchFromServer, and each path ends in showWallpapers or in
 * the error layout; showWallpapers sorts the shared wallpapers list by order and installs a new
 * adapter over it. Tapping a tile stores its cat_name and name in the category and title fields.
 * It then shows an interstitial, and when that closes SubCategoryWallpaperFragment is started with
 * both as extras.
 */
package ui.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import com.bumptech.glide.Glide;
import com.quararo.gif.ErrorStrings;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.quararo.gif.utils.CategoryModel;
import com.quararo.gif.wallpaper.SubCategoryWallpaperFragment;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.database.DataSnapshot;

import ads.InterstitialManager;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import app.torvinia.MediaUtils;
import app.torvinia.PreferenceStore;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.engine.GlideException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CategoryFragment extends Fragment {

    private ProgressBar progressBar;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Set to true by the pull-to-refresh listener; showWallpapers stops the refresh spinner only
     * when this is set.
     */
    private boolean refreshing = false;

    /**
     * Set when a load fails: no fetch could start, or the query was cancelled or found no
     * categories. It lets showWallpapers hide the error layout once data arrives.
     */
    private boolean loadFailed = false;

    /**
     * messageView and emptyLayout together form the error layout, which holds the retry button.
     */
    private TextView messageView;
    private LinearLayout emptyLayout;

    /**
     * Raw list of CategoryModel items, replaced on every load and handed by reference to each new
     * CategoryAdapter.
     */
    private ArrayList wallpapers;

    /**
     * category and title are written by a tile click and read by openSubCategory once the
     * interstitial closes.
     */
    private String category;
    private String title;

    /**
     * Starts SubCategoryWallpaperFragment through an Intent, passing the category and title fields
     * under extras of the same names.
     */
    private void openSubCategory() {
        Intent intent = new Intent(getActivity(), SubCategoryWallpaperFragment.class);
        intent.putExtra("category", category);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    // sorts the categories by their order
    private void sortCategories(ArrayList al) {
        // Sorts ascending by getOrder(). Collections.sort is stable, so categories with equal
        // order keep their snapshot or cache order. Elements are cast to CategoryModel only when
        // compared, so any other element type throws ClassCastException.
        Collections.sort(al, new Comparator<CategoryModel>() {
            @Override
            public int compare(CategoryModel lhs, CategoryModel rhs) {
                return Long.compare(lhs.getOrder(), rhs.getOrder());
            }
        });
    }

    /**
     * Returns -1, 0 or 1 with the same sign as Long.compare in sortCategories; for orders 3 and 7
     * it returns -1. The second sort in showWallpapers therefore keeps the order the first one
     * produced.
     */
    private static int compareByOrder(CategoryModel c1, CategoryModel c2) {
        if (c1.getOrder() == c2.getOrder())
            return 0;
        if (c1.getOrder() > c2.getOrder())
            return 1;
        if (c1.getOrder() < c2.getOrder())
            return -1;
        return 0;
    }

    private void loadWallpapers() {
        // The server is queried when MediaUtils.isOlderThanOneDay reports the stored date as old,
        // or when the stored data string is empty. Otherwise the list written by fetchFromServer
        // is read back and shown with no network call, so a pull-to-refresh within that window
        // reshows the cache.
        if (MediaUtils.isOlderThanOneDay(getActivity(), "WALLPAPERPAGEDATE")
                || PreferenceStore.getString(getActivity(), "WALLPAPERPAGEDATA").equals("")) {
            fetchFromServer();

        } else {

            wallpapers = new ArrayList<>();
            // If getObject yields null, showWallpapers does nothing, and the progress bar and
            // refresh spinner stay as they were.
            wallpapers = (ArrayList) PreferenceStore.getObject(getActivity(), "WALLPAPERPAGEDATA");

            showWallpapers();
        }
    }

    /**
     * A listener is attached only when the network is connected and GifQuararoApp.database is set,
     * and in that case the method returns right away. Every other case falls through to the error
     * layout at the end.
     */
    private void fetchFromServer() {
        if (MediaUtils.isNetworkConnected(requireActivity())) {
            emptyLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            if (GifQuararoApp.database != null) {
                // addListenerForSingleValueEvent delivers one callback, either onDataChange or
                // onCancelled, and then detaches the listener.
                GifQuararoApp.database.child("/Wallpaper/Category")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Loads nothing when the fragment has lost its activity, since
                                // getActivity() is used for the cache writes, nor from null
                                // snapshots and ones whose exists() is false.
                                if (getActivity() != null && dataSnapshot != null && dataSnapshot.exists()) {

                                    wallpapers = new ArrayList<>();

                                    for (DataSnapshot wallpaperSnap : dataSnapshot.getChildren()) {

                                        // getValue maps each child snapshot's fields onto a new
                                        // CategoryModel.
                                        CategoryModel category = wallpaperSnap.getValue(CategoryModel.class);

                                        if (wallpapers != null)
                                            wallpapers.add(category);
                                    }
                                    // An empty result leaves the old adapter and cache in place
                                    // and shows the error layout below.
                                    if (wallpapers.size() > 0) {
                                        showWallpapers();

                                        // The cache is written only after a non-empty result has
                                        // been shown. It stores the list together with today's
                                        // date, which loadWallpapers checks on the next load.
                                        PreferenceStore.putObject(getActivity(), "WALLPAPERPAGEDATA", wallpapers);
                                        PreferenceStore.putString(getActivity(), "WALLPAPERPAGEDATE", MediaUtils.getCurrentDate());
                                        return;
                                    }
                                }
                                // No categories or no snapshot: shown like a cancelled query.
                                onCancelled(null);
                            }

                            // A cancelled query stops the progress bar and any refresh spinner
                            // and shows the error layout with its retry button.
                            @Override
                            public void onCancelled(DatabaseError error) {
                                // The error argument is never read, which lets onDataChange pass
                                // null here.
                                progressBar.setVisibility(View.GONE);
                                refreshLayout.setRefreshing(false);
                                loadFailed = true;
                                messageView.setText(ErrorStrings.loadFailed);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        });
                return;
            }
        }

        // The progress bar and any pull-to-refresh spinner are stopped on this path too.
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        loadFailed = true;
        messageView.setText(ErrorStrings.loadFailed);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    /**
     * Uses recyclerView, progressBar and refreshLayout, so it must run after onViewCreated has
     * bound them. A null list or a detached fragment leaves every view untouched.
     */
    private void showWallpapers() {
        if (getActivity() != null) {
            if (wallpapers != null) {
                sortCategories(wallpapers);

                if(refreshing)
                    refreshLayout.setRefreshing(false);

                // loadFailed is only ever set to true, so after any failure each later successful
                // show hides the error layout.
                if(loadFailed)
                    emptyLayout.setVisibility(View.GONE);

                progressBar.setVisibility(View.GONE);

                // sort by order
                Collections.sort(wallpapers, (c1, c2) -> compareByOrder((CategoryModel) c1, (CategoryModel) c2));
                // getActivity() was checked as non-null above, so requireActivity() does not throw
                // here. Each call builds a fresh adapter over the same list object.
                CategoryFragment.CategoryAdapter mAdapter = new CategoryFragment.CategoryAdapter(requireActivity(), wallpapers);
                recyclerView.setAdapter(mAdapter);
            }
        }
    }

    /**
     * A progress dialog is shown while the ad loads and dismissed on the unavailable, ready and
     * closed callbacks. Only onAdClosed opens the sub-category; onAdUnavailable just dismisses the
     * dialog.
     */
    private void showAdThenOpen(){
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

                        // open
                        openSubCategory();
                    }
                }, true,
                false
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with request code 2024 are also forwarded to InterstitialManager; all other
        // results go only to super.
        if (requestCode == 2024) {
            InterstitialManager.getInstance().onActivityResult(
                    requestCode, resultCode, data
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(LayoutIds.fragmentList, container, false);
    }

    private RecyclerView recyclerView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(IdRes.recyclerView);

        // Create a grid layout with three columns
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 3, RecyclerView.VERTICAL, false);

        // Set the layout manager to the recyclerview
        recyclerView.setLayoutManager(layoutManager);

        progressBar = (ProgressBar) view.findViewById(IdRes.progressBar);
        emptyLayout = (LinearLayout) view.findViewById(IdRes.emptyLayout);
        Button btn = (Button) view.findViewById(IdRes.retryButton);
        messageView = (TextView) view.findViewById(IdRes.messageView);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(IdRes.refreshLayout);

        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Marks this load as a refresh so that showWallpapers turns the spinner
                        // off on success.
                        refreshing = true;
                        refreshLayout.setRefreshing(true);

                        loadWallpapers();
                    }
                }
        );

        btn.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Retry reloads without setting refreshing, so it goes through the same
                        // cache-or-server choice as the first load.
                        loadWallpapers();
                    }
                }
        );

        // run after drawing views
        recyclerView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The first load runs from the view's message queue, after onViewCreated
                        // has assigned every field it uses.
                        loadWallpapers();
                    }
                }
        );
    }

    /**
     * Binds each CategoryModel to a tile that shows its image from getUrl(), its name without "@",
     * and a badge when the name contains "@". The adapter keeps the caller's list reference rather
     * than a copy.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
        // The context
        private final Context context;

        private final ArrayList categories;

        private CategoryAdapter(final Context context, ArrayList categories) {
            this.categories = categories;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return this.categories.size();
        }

        @Override
        public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
            final CategoryModel category = (CategoryModel)this.categories.get(position);

            // Both listener methods return false, so Glide still handles setting the image or the
            // failure on the target itself.
            Glide.with(context).load(category.getUrl()).listener(
                    new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                    }
            ).apply(MediaUtils.createSettings()
            ).into(holder.imageView);

            // For a name such as "Nature@", the badge is made visible and the title shows
            // "Nature"; a name with no "@" hides the badge but keeps its space.
            holder.badgeView.setVisibility(category.getName().contains("@") ? View.VISIBLE:View.INVISIBLE);
            holder.titleView.setText(category.getName().replaceAll("[@]",""));
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemCategory, parent, false);
            return new CategoryViewHolder(view);
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            ImageView badgeView;
            TextView titleView;

            private CategoryViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(IdRes.titleView);
                imageView = (ImageView) itemView.findViewById(IdRes.imageView);
                badgeView = (ImageView) itemView.findViewById(IdRes.badgeView);

                // Set once per holder in the constructor, so one listener serves every position
                // the holder is later bound to.
                itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // getAdapterPosition() is read at click time, not captured at bind time,
                                // so the position stays current after list changes.
                                category = ((CategoryModel) categories.get(getAdapterPosition())).getCat_name();
                                title = ((CategoryModel) categories.get(getAdapterPosition())).getName();
                                // These fields are read only when the interstitial closes, so a
                                // second tap before then changes which category opens.
                                showAdThenOpen();
                            }
                        }
                );
            }
        }
    }

}
