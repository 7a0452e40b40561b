/*
 * Shows a three-column grid of categories, each a name and a thumbnail URL, read from the Category
 * node of a Firebase Realtime Database or from a copy cached in preferences. After the view is
 * created, a posted call, the retry button and swipe-to-refresh all go through loadCategories,
 * which picks the cache or a network read; both paths end in showCategories, which builds a new
 * CategoryAdapter over the categories field. The hasError and isRefreshing flags carry state from
 * the failure and refresh paths so showCategories knows what to hide. Tapping a tile stores its
 * name, runs the InterstitialManager ad flow, and opens the sub-category screen from the ad's
 * close callback.
 */
package gallery;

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

import ads.InterstitialManager;
import app.torvinia.MediaUtils;
import app.torvinia.PreferenceStore;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quararo.gif.ErrorStrings;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.quararo.gif.fragment.SubCategoryActivity;
import com.quararo.gif.fragment.SubCategoryFragment;
import com.quararo.gif.utils.Category;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Objects;

import com.bumptech.glide.load.DataSource;

public class CategoryListFragment extends Fragment {
    /**
     * Replaced as a whole on each load; an adapter keeps the reference it was built with, so
     * showCategories makes a new adapter rather than notifying the old one.
     */
    private ArrayList categories;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout errorLayout;
    private TextView errorText;

    /**
     * Name of the last tapped tile, kept in a field because the ad callbacks that later call
     * openSubCategory carry no item.
     */
    private String selectedCategory;

    /**
     * True when the tapped name contains '@'; openSubCategory uses it to pick the target class.
     */
    private boolean isSubCategoryActivity = false;
    /**
     * Set by swipe-to-refresh and not cleared in this class, so after the first refresh every
     * later showCategories also stops the refresh spinner.
     */
    private boolean isRefreshing = false;
    /**
     * Set by each failure path and not reset here; showCategories hides the error layout only
     * while it is true.
     */
    private boolean hasError = false;

    public CategoryListFragment() {
    }

    /**
     * Reads from the network when MediaUtils.isOlderThanOneDay reports the HOMEPAGEDATE stamp
     * stale or the HOMEPAGEDATA string is empty; otherwise restores the stored list and renders it
     * without a database read.
     */
    private void loadCategories() {
        if (MediaUtils.isOlderThanOneDay(getActivity(), "HOMEPAGEDATE") || PreferenceStore.getString(getActivity(), "HOMEPAGEDATA").equals("")) {
            fetchCategories();
        } else {
            // The object read back must be the list fetchCategories stored, since the adapter
            // casts each element to Category.
            categories = new ArrayList();
            categories = (ArrayList) PreferenceStore.getObject(getActivity(), "HOMEPAGEDATA");
            showCategories();
        }
    }

    /**
     * Reads the Category node once and builds one Category per child, using the child key as the
     * name and the child value's text as the URL. With no attached activity, no network or no
     * database reference, it shows the connection error and starts no read.
     */
    private void fetchCategories() {
        if (!isAdded() || getActivity() == null || !MediaUtils.isNetworkConnected(requireActivity())) {
            hasError = true;
            // Stops any spinner started by onRefresh; the progress bar is left as it is on this
            // path.
            refreshLayout.setRefreshing(false);
            errorText.setText(ErrorStrings.connection_error);
            errorLayout.setVisibility(View.VISIBLE);
            return;
        }

        // Clears an earlier error before the read; the progress bar then stays visible until
        // showCategories or onCancelled hides it.
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        com.google.firebase.database.DatabaseReference reference = GifQuararoApp.database;
        if (reference != null) {
            reference.child("Category")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // A detached fragment ends the load here; an empty node ends it like
                            // a failed read.
                            if (getActivity() == null) {
                                return;
                            }
                            if (snapshot == null || !snapshot.exists()) {
                                // onCancelled never reads its argument, so null is passed to reach
                                // the generic error display.
                                onCancelled(null);
                                return;
                            }

                            categories = new ArrayList();
                            for (DataSnapshot child : (Iterable<DataSnapshot>) snapshot.getChildren()) {
                                if (child == null || !child.exists()) {
                                    continue;
                                }
                                Category category = new Category();
                                // exists() has already excluded children without data, so
                                // requireNonNull does not throw here; a value that is not a string
                                // becomes its toString text.
                                category.setUrl(Objects.requireNonNull(child.getValue()).toString());
                                category.setCname(child.getKey());
                                categories.add(category);
                            }

                            // Only a non-empty result is rendered and cached with the current date
                            // from MediaUtils; an empty result shows the error and leaves the
                            // earlier cache untouched.
                            if (categories.size() > 0) {
                                showCategories();
                                // Caching after rendering lets the next load skip the database
                                // while the date check still reports the data fresh.
                                PreferenceStore.putObject(getActivity(), "HOMEPAGEDATA", categories);
                                PreferenceStore.putString(getActivity(), "HOMEPAGEDATE", MediaUtils.getCurrentDate());
                            } else {
                                onCancelled(null);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            // The callback can arrive after the fragment has lost its activity; in
                            // that case no view is touched.
                            if (getActivity() == null) {
                                return;
                            }
                            hasError = true;
                            refreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                            errorText.setText(ErrorStrings.somethingWentWrong);
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            // Without a database reference no read can start, so the same connection error as for
            // a missing network is shown.
            hasError = true;
            refreshLayout.setRefreshing(false);
            errorText.setText(ErrorStrings.connection_error);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    public static CategoryListFragment newInstance() {
        return new CategoryListFragment();
    }


    /**
     * Installs a fresh adapter over the current categories list, ends the refresh spinner only
     * when isRefreshing is set, and hides the error layout only when hasError is set.
     */
    private void showCategories() {
        if (getActivity() != null) {
            if (isRefreshing) {
                refreshLayout.setRefreshing(false);
            }
            if (hasError) {
                errorLayout.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.GONE);

            CategoryAdapter adapter = new CategoryAdapter(requireActivity(), categories);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * onAdLoading shows a progress dialog that onAdReady, onAdClosed and onAdUnavailable each
     * dismiss; only onAdClosed calls openSubCategory, which reads the fields set at tap time.
     */
    private void showInterstitialAd() {
        InterstitialManager.getInstance().show(getActivity(), new InterstitialManager.InterstitialCallback() {
            @Override
            public void onAdReady(InterstitialAd ad) {
                MediaUtils.dismissProgressDialog();
            }

            // The sub-category opens only after the ad closes; when no ad is available, the dialog
            // is dismissed here and onAdClosed follows.
            @Override
            public void onAdClosed() {
                MediaUtils.dismissProgressDialog();
                openSubCategory();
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
     * Sends the stored name under the category extra with its '@' characters intact, unlike the
     * tile label; names with '@' go to SubCategoryActivity and the rest go to SubCategoryFragment.
     */
    private void openSubCategory() {
        Intent intent = isSubCategoryActivity ? new Intent(getActivity(), SubCategoryActivity.class) : new Intent(getActivity(), SubCategoryFragment.class);
        intent.putExtra("category", selectedCategory);
        startActivity(intent);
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
        // Only inflates; views are looked up in onViewCreated so they exist before any load runs.
        return inflater.inflate(LayoutIds.fragment_grid_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(IdRes.recycler_view);
        // Three fixed columns, scrolling vertically, not reversed.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));

        progressBar = view.findViewById(IdRes.progress_bar);
        errorLayout = view.findViewById(IdRes.error_layout);
        Button button = view.findViewById(IdRes.retry_button);
        errorText = view.findViewById(IdRes.error_text);

        refreshLayout = view.findViewById(IdRes.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks the refresh so the showCategories that follows stops the spinner.
                isRefreshing = true;
                refreshLayout.setRefreshing(true);
                loadCategories();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCategories();
            }
        });

        // Posting runs the first load from the view's message queue after onViewCreated returns,
        // not inside it.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadCategories();
            }
        });
    }

    /**
     * Binds Category items to tiles in the list it was given at construction.
     */
    private class CategoryAdapter extends RecyclerView.Adapter {
        private final Context context;
        private final ArrayList categories;

        private CategoryAdapter(Context context, ArrayList categories) {
            this.categories = categories;
            this.context = context;
        }

        /**
         * Looks up the three child views once per holder; its click listener writes the fragment's
         * selectedCategory and isSubCategoryActivity fields.
         */
        private class CategoryViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView thumbnailView;
            ImageView checkIcon;

            private CategoryViewHolder(View view) {
                super(view);
                titleView = view.findViewById(IdRes.title_text);
                thumbnailView = view.findViewById(IdRes.thumbnail);
                checkIcon = view.findViewById(IdRes.check_icon);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read when the tap happens, so the name matches the item
                        // the recycled holder shows now.
                        selectedCategory = ((Category) categories.get(getAdapterPosition())).getCname();
                        // The same '@' test drives the check icon in onBindViewHolder.
                        isSubCategoryActivity = selectedCategory.contains("@");
                        showInterstitialAd();
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_category, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
            Category category = (Category) categories.get(position);

            // Each listener method returns false, so Glide still puts the loaded image or the
            // error drawable into the thumbnail itself.
            com.bumptech.glide.Glide.with(context)
                    .load(category.getUrl())
                    .listener(new RequestListener() {
                        public boolean onDrawableReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            // onDrawableReady is not a Glide callback; it is reached only from
                            // here after the cast.
                            return onDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);
                        }
                    })
                    .apply(MediaUtils.createSettings())
                    .into(viewHolder.thumbnailView);

            // Example: a name "Love@" shows the check icon and the label "Love"; INVISIBLE keeps
            // the icon's space so the title stays in place.
            viewHolder.checkIcon.setVisibility((category.getCname().contains("@")) ? View.VISIBLE : View.INVISIBLE);
            viewHolder.titleView.setText(category.getCname().replaceAll("[@]", ""));
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }
}
