/*
 * Shows image categories as a three-column grid, taken from a one-day preference cache or else
 * read once from the Firebase Realtime Database under "/Images/Category". Swipe-to-refresh, the
 * retry button and a first load posted from onViewCreated all go through loadCategories, which
 * picks between cache and fetch. A successful fetch turns each child key/value pair into a
 * Category, shows the list, then caches it with the current date. A tile tap records the category
 * name and whether it contains '@', then shows an interstitial; only when the ad closes does
 * openSubCategory read those fields to start the next screen.
 */
package app.gallery;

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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ads.InterstitialManager;

import app.torvinia.MediaUtils;
import app.torvinia.PreferenceStore;

import com.quararo.gif.ErrorStrings;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.quararo.gif.images.SubCategoryImageActivity;
import com.quararo.gif.images.SubCategoryImageFragment;
import com.quararo.gif.utils.Category;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Objects;

import com.bumptech.glide.request.RequestListener;

public class CategoryFragment extends androidx.fragment.app.Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Raw list of Category objects from either the cache or the last fetch; the adapter is handed
     * this same list object.
     */
    private ArrayList categories;
    /**
     * Written by a tile click and read later by openSubCategory once the ad closes, so the most
     * recent click decides what opens.
     */
    private String selectedCategory;
    /**
     * True when the selected name contains '@'; it picks SubCategoryImageActivity as the intent
     * target instead of SubCategoryImageFragment.
     */
    private boolean useActivity = false;
    /**
     * Set by a swipe; after that, every showCategories call stops the refresh spinner.
     */
    private boolean refreshRequested = false;
    /**
     * Set on each failure path so that a later successful showCategories hides the error layout.
     */
    private boolean loadFailed = false;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout errorLayout;
    private TextView messageText;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(LayoutIds.fragment_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(IdRes.category_recycler_view);
        // Three columns, scrolling vertically, not reversed.
        int columns = 3;
        recyclerView.setLayoutManager(
                new GridLayoutManager(getActivity(), columns, RecyclerView.VERTICAL, false)
        );

        progressBar = view.findViewById(IdRes.progress_bar);
        errorLayout = view.findViewById(IdRes.error_layout);
        Button retryButton = view.findViewById(IdRes.retry_button);
        messageText = view.findViewById(IdRes.message_text);

        swipeRefresh = view.findViewById(IdRes.category_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Records the swipe so showCategories stops the spinner on success; the failure
                // paths stop it directly.
                refreshRequested = true;
                swipeRefresh.setRefreshing(true);
                loadCategories();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry goes back through the cache check, so a cache that is fresh is used
                // without a network read.
                loadCategories();
            }
        });

        // Posting defers the first load until after onViewCreated returns and the view is
        // attached.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadCategories();
            }
        });
    }

    // Uses the cached category list unless it is outdated or missing.
    private void loadCategories() {
        // A fetch happens when MediaUtils reports the stored date as older than one day, or when
        // the stored data string is empty; both conditions must pass to use the cache.
        if (MediaUtils.isOlderThanOneDay(getActivity(), "CATEGORYHOMEPAGEDATE") ||
                PreferenceStore.getString(getActivity(), "CATEGORYHOMEPAGEDATA").equals("")) {
            fetchCategoriesFromDatabase();
            return;
        }

        categories = new ArrayList<>();
        // The empty list from the line above is replaced at once; the stored object has to be the
        // list written by putObject in onDataChange for this cast to hold.
        categories = (ArrayList) PreferenceStore.getObject(getActivity(), "CATEGORYHOMEPAGEDATA");
        showCategories();
    }

    /**
     * With no network, or a fragment that is no longer added, this shows the connection error and
     * the retry button instead of fetching. A failed read, or one that brings no categories, ends
     * in the error layout and its retry button too.
     */
    private void fetchCategoriesFromDatabase() {
        // isAdded and the null check come first so that requireActivity, which throws without an
        // activity, is only reached when one exists.
        if (!isAdded() || getActivity() == null || !MediaUtils.isNetworkConnected(requireActivity())) {
            loadFailed = true;
            swipeRefresh.setRefreshing(false);
            messageText.setText(ErrorStrings.connection_error);
            errorLayout.setVisibility(View.VISIBLE);
            return;
        }

        // The old error is hidden and the progress bar shown before the asynchronous read begins.
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        DatabaseReference ref = GifQuararoApp.database;
        // A missing app-wide database reference takes the same error display as being offline.
        if (ref == null) {
            loadFailed = true;
            swipeRefresh.setRefreshing(false);
            messageText.setText(ErrorStrings.connection_error);
            errorLayout.setVisibility(View.VISIBLE);
            return;
        }

        // A single-value listener reads the node once and is then removed, so later database
        // changes do not reach this screen.
        ref.child("/Images/Category").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                // The callback can arrive after the fragment has lost its activity; returning
                // early keeps it from touching views that may be gone.
                if (getActivity() == null) {
                    return;
                }
                loadFailed = true;
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                messageText.setText(ErrorStrings.somethingWentWrong);
                errorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (getActivity() == null) {
                    return;
                }

                if (snapshot != null && snapshot.exists()) {
                    categories = new ArrayList<>();
                    // Each child's key becomes the name and its value, as a string, the thumbnail
                    // URL; a child keyed Cats@ with a string value becomes a Category named Cats@
                    // with that string as URL. requireNonNull throws if a child carries no value.
                    for (DataSnapshot categorySnapshot : snapshot.getChildren()) {
                        if (categorySnapshot != null && categorySnapshot.exists()) {
                            Category category = new Category();
                            Object categoryUrl = categorySnapshot.getValue();
                            Objects.requireNonNull(categoryUrl);
                            category.setUrl(categoryUrl.toString());
                            category.setCname(categorySnapshot.getKey());
                            categories.add(category);
                        }
                    }

                    // An empty result leaves the previous cache and date untouched and ends like a
                    // failed read. The date is written only after the data, so a valid date always
                    // has data behind it.
                    if (categories.size() > 0) {
                        // The list is shown before it is stored; the adapter and the cache receive
                        // the same list object.
                        showCategories();
                        PreferenceStore.putObject(getActivity(), "CATEGORYHOMEPAGEDATA", categories);
                        PreferenceStore.putString(getActivity(), "CATEGORYHOMEPAGEDATE", MediaUtils.getCurrentDate());
                        return;
                    }
                }
                // A missing snapshot or an empty list reuses the failure display, passing a null
                // error that onCancelled never reads.
                onCancelled(null);
            }
        });
    }
    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    /**
     * Each call creates a new adapter that replaces any earlier one; the spinner and error layout
     * are only touched when a swipe or a failure set their flags.
     */
    private void showCategories() {
        if (getActivity() == null) {
            return;
        }

        if (refreshRequested) {
            swipeRefresh.setRefreshing(false);
        }

        if (loadFailed) {
            errorLayout.setVisibility(View.GONE);
        }

        progressBar.setVisibility(View.GONE);
        CategoryAdapter adapter = new CategoryAdapter(categories);
        recyclerView.setAdapter(adapter);
    }

    private void showAdBeforeOpen() {
        // The progress dialog is shown while the ad loads and dismissed in every other callback;
        // only onAdClosed goes on to openSubCategory. The two boolean arguments are passed through
        // unchanged to InterstitialManager.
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
                openSubCategory();
            }
        }, true, false);

    }

    private void openSubCategory() {
        Intent intent;
        if (useActivity) {
            intent = new Intent(getActivity(), SubCategoryImageActivity.class);
        } else {
            intent = new Intent(getActivity(), SubCategoryImageFragment.class);
        }
        // The extra carries the raw category name, including any '@'.
        intent.putExtra("category", selectedCategory);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 2024 are passed on to InterstitialManager; every result
        // still reaches super.
        if (requestCode == 2024) {
            InterstitialManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }


    private class CategoryAdapter extends RecyclerView.Adapter {

        /**
         * Holds the list reference given at construction, so the adapter sees the same entries the
         * fragment holds.
         */
        private final ArrayList items;

        private CategoryAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
            Category category = (Category) items.get(position);
            // Both listener methods return false, so Glide applies its own handling for the loaded
            // image or the failure.
            com.bumptech.glide.Glide
                    .with(requireActivity())
                    .load(category.getUrl())
                    .listener(new RequestListener() {
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return onDrawableLoaded((Drawable) resource, model, target, dataSource, isFirstResource);
                        }

                        public boolean onDrawableLoaded(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .apply(MediaUtils.createSettings())
                    .into(categoryHolder.thumbnail);

            // A '@' in the category name marks it for the badge and is not shown in the title.
            categoryHolder.premiumBadge.setVisibility(category.getCname().contains("@") ? ImageView.VISIBLE : ImageView.INVISIBLE);
            // The bracket pattern removes every '@': "Cats@" shows as "Cats" with the badge
            // visible, while "Dogs" keeps its title and an invisible badge that still takes up its
            // space.
            categoryHolder.titleText.setText(category.getCname().replaceAll("[@]", ""));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.item_category, parent, false);
            return new CategoryViewHolder(view);
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {

            TextView titleText;
            ImageView thumbnail;
            ImageView premiumBadge;

            private CategoryViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(IdRes.category_title);
                thumbnail = itemView.findViewById(IdRes.category_thumbnail);
                premiumBadge = itemView.findViewById(IdRes.premium_badge);

                // The listener is set once per holder and reads getAdapterPosition at click time,
                // so a recycled holder opens whatever item it currently shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedCategory = ((Category) items.get(getAdapterPosition())).getCname();
                        useActivity = selectedCategory.contains("@");
                        showAdBeforeOpen();
                    }
                });
            }
        }
    }
}
