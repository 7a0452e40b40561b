/*
 * Shows a vertical list of sticker packs read from the Firebase "WhatsSticker" node and cached in
 * PreferenceStore. The list is fetched again when MediaUtils.isOlderThanOneDay reports the saved
 * date as stale. After the view is created, loadStickers picks cache or network, and showStickers
 * sorts the packs by order, inserts an ad placeholder after every fourth pack and installs a new
 * adapter. The adapter shows a placeholder as a native ad once one has loaded, and otherwise as a
 * dynamic image ad, asking again for a native ad each time. Tapping a pack stores it in
 * selectedSticker and starts the interstitial flow, which opens ActivityDownloadSticker for that
 * pack when the ad closes.
 */
package com.quararo.gif.stickers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.quararo.gif.ErrorStrings;
import com.quararo.gif.DrawableIds;
import com.quararo.gif.ads.NativeDynamicModel;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.database.DataSnapshot;

import ads.InterstitialManager;
import ads.NativeManager;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import app.torvinia.ImageWidthTransform;
import app.torvinia.MediaUtils;
import app.torvinia.PreferenceStore;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Collections;

public class StickerListFragment extends Fragment {

    private RecyclerView recyclerView;

    private ProgressBar progressBar;
    /**
     * Raw list of StickerModel entries; after showStickers it also holds the "nads" placeholders,
     * and the adapter reads this same list object.
     */
    private ArrayList stickers;
    /**
     * Built in showStickers; the native ad callback refreshes it, so it must exist before that
     * callback's posted refresh runs.
     */
    private StickerAdapter adapter;
    /**
     * Set by a row click and read in onAdClosed, so it names the pack to open after the
     * interstitial.
     */
    private StickerModel selectedSticker;

    /**
     * Shared with the adapter; while it is null, placeholder rows are typed as dynamic ads.
     */
    private NativeAd nativeAd;
    /**
     * Fallback ad content, set only when no native ad is available and the remote flag allows it.
     */
    private NativeDynamicModel nativeDynamicModel;

    public static StickerListFragment newInstance() {
        return new StickerListFragment();
    }

    /**
     * Does nothing once the fragment has no activity, which guards the callbacks that can arrive
     * after detaching.
     */
    private void showStickers() {
        if (getActivity() != null) {
            hideProgress();
            if (stickers != null) {
                // Sorts by order before any placeholder goes in, so the placeholders keep their
                // places between packs. Collections.sort is stable, so packs with equal order keep
                // their fetched order.
                Collections.sort(stickers, (lhs, rhs) -> compareOrder((StickerModel) lhs, (StickerModel) rhs));
                // Requested up front so an ad may be ready by the time placeholder rows are bound.
                loadNativeAd();
                // Insert an ad placeholder after every fourth sticker pack
                int packsSinceAd = 0;
                // The list grows as placeholders go in, so size() is read again on each pass and
                // the index steps past each new placeholder. With 10 packs the counter hits 4 at
                // i=4, so a placeholder goes in before the fifth pack; the next goes in at i=9,
                // before the ninth pack. Nothing is appended after the last pack, so exactly 4
                // packs get no placeholder.
                for (int i = 0; i < stickers.size(); i++) {
                    if (packsSinceAd == 4) {
                        StickerModel model = new StickerModel();
                        // The "nads" thumbnail URL is the marker getItemViewType checks to type
                        // the row as an ad.
                        model.setTurl("nads");
                        stickers.add(i, model);
                        packsSinceAd = 0;
                    } else {
                        packsSinceAd++;
                    }
                }

                // Each call builds a new adapter around the same list object.
                adapter = new StickerAdapter(getActivity(), stickers);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Only onAdClosed opens the pack; the other callbacks just manage the progress dialog, so no
     * pack opens unless the ad-closed callback fires.
     */
    private void showInterstitialAd() {
        // Kept for onAdClosed, which may come after the fragment was detached.
        final Context context = getActivity();
        InterstitialManager.getInstance().show(getActivity(), new InterstitialManager.InterstitialCallback() {

            @Override
            public void onAdUnavailable() {
                MediaUtils.dismissProgressDialog();
            }

            @Override
            public void onAdLoading() {
                // The waiting dialog stays up while the ad loads; the ready, unavailable and
                // closed callbacks each dismiss it.
                MediaUtils.showProgressDialog(getActivity(), 3);
            }

            @Override
            public void onAdReady(InterstitialAd ad) {
                MediaUtils.dismissProgressDialog();
            }

            @Override
            public void onAdClosed() {
                MediaUtils.dismissProgressDialog();

                // Open the selected sticker pack once the ad is gone
                Intent intent = new Intent(context, ActivityDownloadSticker.class);
                // StickerModel is Serializable, which lets the whole pack travel as the "KEY"
                // extra.
                intent.putExtra("KEY", selectedSticker);
                context.startActivity(intent);
            }

        }, true, false);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Sorts ascending by order. Comparing with relational operators instead of subtracting the
     * longs keeps large order values from overflowing an int result.
     */
    private static int compareOrder(StickerModel lhs, StickerModel rhs) {
        if (lhs.getOrder() == rhs.getOrder()) {
            return 0;
        } else if (lhs.getOrder() > rhs.getOrder()) {
            return 1;
        } else if (lhs.getOrder() < rhs.getOrder()) {
            return -1;
        }
        return 0;
    }


    /**
     * Fetches when the saved date is stale or no list is cached, and otherwise shows the cached
     * list. fetchStickersFromServer writes the "STICKER" and "STICKERDATE" keys together.
     */
    private void loadStickers() {
        if (MediaUtils.isOlderThanOneDay(getActivity(), "STICKERDATE") || PreferenceStore.getObject(getActivity(), "STICKER") == null) {
            fetchStickersFromServer();
        } else {
            stickers = (ArrayList) PreferenceStore.getObject(getActivity(), "STICKER");
            showStickers();
        }
    }

    /**
     * Called from showStickers and again from getItemViewType for each placeholder typed while
     * nativeAd is still null.
     */
    private void loadNativeAd() {
        NativeManager.getInstance().show(new NativeManager.NativeCallback() {
            @Override
            public void onAdUnavailable() {
                // A remote config flag decides whether the dynamic fallback is loaded when no
                // native ad is available.
                if (GifQuararoApp.remoteConfig.getBoolean("failed_native_ads_start")) {
                    nativeDynamicModel = NativeManager.getInstance().loadDynamicModel();
                }
            }

            @Override
            public void onAdLoaded(NativeAd ad) {

                // Stored before the refresh so getItemViewType then returns TYPE_NATIVE_AD for
                // placeholders.
                nativeAd = ad;
                // Rows already bound as fallbacks are rebound as native ads. Posted, since this can
                // run inside getItemViewType while the list lays out.
                recyclerView.post(() -> adapter.notifyDataSetChanged());
            }

        }, true);

    }

    /**
     * Reads the node once. The spinner shows only when a request is actually sent; without a
     * network there is only a toast.
     */
    private void fetchStickersFromServer() {
        if (MediaUtils.isNetworkConnected(getActivity())) {
            showProgress();
            GifQuararoApp.database.child("WhatsSticker").addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    stickers = new ArrayList<>();
                    if (getActivity() != null) {
                        // Also ends the wait when no packs arrive.
                        hideProgress();
                        if (snapshot != null) {
                            if (snapshot.exists()) {
                                stickers = new ArrayList<>();
                                // Each child becomes one StickerModel through Firebase's mapping
                                // of child keys to its properties.
                                for (DataSnapshot s : snapshot.getChildren()) {

                                    StickerModel model = s.getValue(StickerModel.class);
                                    if (stickers != null) {
                                        stickers.add(model);
                                    }
                                }
                                // Caches and shows the list only when at least one pack arrived.
                                // An empty or missing node leaves the cached list and date as they
                                // were, and the list stays empty.
                                if (stickers.size() >= 1) {
                                    PreferenceStore.putObject(getActivity(), "STICKER", stickers);
                                    // Saved with the list so loadStickers can judge the cache's
                                    // age next time.
                                    PreferenceStore.putString(getActivity(), "STICKERDATE", MediaUtils.getCurrentDate());
                                    showStickers();
                                }

                            }
                        }
                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Hides the spinner even when detached; only the toast needs an activity.
                    hideProgress();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

            });
        } else {
            Toast.makeText(getActivity(), getResources().getString(ErrorStrings.noConnection), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2024 is forwarded to InterstitialManager.
        if (requestCode == 2024) {
            InterstitialManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentStickers, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(IdRes.stickerList);
        progressBar = (ProgressBar) view.findViewById(IdRes.stickerProgress);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Posted to the list's message queue, so loading runs after onViewCreated returns and both
        // views above are set.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadStickers();
            }
        });

    }

    /**
     * Renders the shared list with one of three row kinds per position; placeholders are
     * StickerModel entries whose thumbnail URL is "nads".
     */
    private class StickerAdapter extends RecyclerView.Adapter {
        private final ArrayList stickerList;
        private final LayoutInflater inflater;
        /**
         * The view type values are 0, 1 and 3; onCreateViewHolder treats any value other than
         * sticker and dynamic as a native ad row.
         */
        private final int TYPE_STICKER = 0;
        private final int TYPE_NATIVE_AD = 1;
        private final int TYPE_DYNAMIC_AD = 3;
        private DisplayMetrics displayMetrics;


        private StickerAdapter(Context context, ArrayList stickerList) {

            this.stickerList = stickerList;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // System display metrics give the screen width in pixels that sizes the dynamic ad
            // image.
            displayMetrics = Resources.getSystem().getDisplayMetrics();
        }

        /**
         * Needs every asset view registered in NativeAdViewHolder first, and calls setNativeAd
         * only after all assets are filled.
         */
        private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
            // Set other ad assets.
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            adView.getCallToActionView().setVisibility(View.VISIBLE);

            // These assets aren't guaranteed to be in every NativeAd, so it's important to
            // check before trying to display them.
            NativeAd.Image icon = nativeAd.getIcon();
            // Uses the plain ImageView when a main image exists and the MediaView otherwise, so
            // exactly one of the two is visible.
            if (nativeAd.getMediaContent().getMainImage() != null) {
                ((ImageView) adView.getImageView()).setImageDrawable(nativeAd.getMediaContent().getMainImage());
                adView.getMediaView().setVisibility(View.GONE);
                adView.getImageView().setVisibility(View.VISIBLE);
            } else {
                adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
                adView.getMediaView().setVisibility(View.VISIBLE);
                adView.getImageView().setVisibility(View.GONE);

            }

            if (icon == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getAdvertiser() == null) {
                // INVISIBLE keeps the space of a missing advertiser or rating, while a missing
                // icon is removed with GONE.
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);

            }

            adView.setNativeAd(nativeAd);
        }

        @Override
        public int getItemCount() {
            return stickerList.size();
        }

        /**
         * Every entry needs a non-null turl, since equals is called on it. Each time a placeholder
         * is typed while nativeAd is null, another load is requested and the row is shown as a
         * dynamic ad until the loaded callback refreshes the list.
         */
        @Override
        public int getItemViewType(int position) {
            StickerModel model = (StickerModel) stickerList.get(position);
            if (model.getTurl().equals("nads")) {
                if (nativeAd == null) {
                    loadNativeAd();
                    return TYPE_DYNAMIC_AD;
                } else {
                    return TYPE_NATIVE_AD;
                }
            } else {
                return TYPE_STICKER;

            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof StickerViewHolder) {
                final StickerViewHolder stickerHolder = (StickerViewHolder) holder;
                final StickerModel model = (StickerModel) stickerList.get(position);

                // Loads the pack thumbnail from turl; the listener only hides the row's spinner,
                // on success and on failure.
                Glide.with(getActivity())
                        .load(model.getTurl())
                        .listener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                stickerHolder.progressBar.setVisibility(View.GONE);
                                // Returning false leaves handling of the failure to Glide.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                return onReady((Drawable) resource, model, target, dataSource, isFirstResource);
                            }

                            public boolean onReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                stickerHolder.progressBar.setVisibility(View.GONE);
                                // Returning false lets Glide put the image into the thumbnail
                                // view.
                                return false;
                            }
                        })
                        .into(stickerHolder.thumbnail);


                stickerHolder.titleView.setText(model.getName());
                // A count of 30 shows as "30 Stickers".
                stickerHolder.countView.setText(model.getCount() + " Stickers");
                // Only an isads value of 1 shows the badge; any other value hides it, which also
                // clears a badge left by a reused holder.
                if (model.getIsads() == 1) {
                    stickerHolder.adsBadge.setVisibility(View.VISIBLE);
                } else {
                    stickerHolder.adsBadge.setVisibility(View.GONE);
                }

                // Reset on every bind because the holder may last have shown another pack.
                stickerHolder.overlay.setVisibility(View.GONE);
                stickerHolder.actionText.setText(ErrorStrings.stickerActionText);
                stickerHolder.adsBadge.setImageResource(DrawableIds.stickerBadge);


            } else if (holder instanceof DynamicAdViewHolder) {
                DynamicAdViewHolder moreAppsViewHolder = (DynamicAdViewHolder) holder;

                // While no fallback model exists, the row is left as inflated or as last bound.
                if (nativeDynamicModel != null) {
                    Glide.with(StickerListFragment.this)
                            .load(nativeDynamicModel.getImg())
                            .transform(new ImageWidthTransform(displayMetrics.widthPixels))
                            .into(moreAppsViewHolder.adImage);

                    moreAppsViewHolder.adImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MediaUtils.openUrl(getActivity(), nativeDynamicModel.getRurl());
                        }
                    });
                }
            } else if (holder instanceof NativeAdViewHolder) {
                NativeAdViewHolder nativeAdViewHolder = (NativeAdViewHolder) holder;
                // A native row is only created after nativeAd was set, but the check also covers a
                // bind that comes without one.
                if (nativeAd != null) {
                    populateNativeAdView(nativeAd, nativeAdViewHolder.nativeAdView);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_STICKER) {
                View itemView = inflater.inflate(LayoutIds.itemSticker, parent, false);
                return new StickerViewHolder(itemView);
            } else if (viewType == TYPE_DYNAMIC_AD) {
                View itemView = inflater.inflate(LayoutIds.itemDynamicAd, parent, false);
                return new DynamicAdViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(LayoutIds.itemNativeAd, parent, false);
                return new NativeAdViewHolder(itemView);
            }
        }

        private class StickerViewHolder extends RecyclerView.ViewHolder {
            private final ProgressBar progressBar;
            private final TextView titleView;
            private final TextView countView;
            private final ImageView overlay;
            private final ImageView adsBadge;
            private final TextView actionText;
            private final ImageView thumbnail;

            private StickerViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(IdRes.thumbnailProgress);
                titleView = (TextView) itemView.findViewById(IdRes.stickerTitle);
                countView = (TextView) itemView.findViewById(IdRes.stickerCount);
                overlay = (ImageView) itemView.findViewById(IdRes.stickerOverlay);
                adsBadge = (ImageView) itemView.findViewById(IdRes.stickerBadge);
                actionText = (TextView) itemView.findViewById(IdRes.stickerAction);
                thumbnail = (ImageView) itemView.findViewById(IdRes.stickerThumbnail);


                // Reads the entry at the holder's current adapter position. Only sticker rows get
                // this listener, so the entry is always a pack, never a placeholder.
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override

                    public void onClick(View v) {
                        selectedSticker = (StickerModel) stickerList.get(getAdapterPosition());

                        showInterstitialAd();


                    }
                });
            }
        }

        private class NativeAdViewHolder extends RecyclerView.ViewHolder {

            private NativeAdView nativeAdView;


            NativeAdViewHolder(View view) {
                super(view);
                nativeAdView = (NativeAdView) view.findViewById(IdRes.nativeAdView);
                // Registers each asset view with the NativeAdView so populateNativeAdView can
                // fetch it by role; the image view is looked up from the row root, not inside the
                // NativeAdView.
                nativeAdView.setMediaView((MediaView) nativeAdView.findViewById(IdRes.adMedia));
                nativeAdView.setImageView(view.findViewById(IdRes.adImage));
                nativeAdView.setHeadlineView(nativeAdView.findViewById(IdRes.adHeadline));
                nativeAdView.setBodyView(nativeAdView.findViewById(IdRes.adBody));
                nativeAdView.setCallToActionView(nativeAdView.findViewById(IdRes.adCallToAction));
                nativeAdView.setIconView(nativeAdView.findViewById(IdRes.adIcon));
                nativeAdView.setStarRatingView(nativeAdView.findViewById(IdRes.adStars));
                nativeAdView.setAdvertiserView(nativeAdView.findViewById(IdRes.adAdvertiser));
            }
        }


        private class DynamicAdViewHolder extends RecyclerView.ViewHolder {
            ImageView adImage;

            DynamicAdViewHolder(View view) {
                super(view);
                adImage = (ImageView) view.findViewById(IdRes.dynamicAdImage);
            }
        }
    }
}
