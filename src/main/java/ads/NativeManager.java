/*
 * Keeps one preloaded native ad for callers and renders either that ad or a remote-config fallback
 * banner into a LinearLayout. initLoader builds the AdLoader; its listener stores each loaded ad
 * and, when a caller is waiting, delivers the ad and starts the next load. show returns the cached
 * ad at once, or reports unavailable and marks the caller as waiting; with force it also requests
 * another ad. populateNativeAd binds a NativeAd into inflated views. showDynamicAd shows the image
 * of a random entry from the failed_native_rurl JSON and opens that entry's link on tap.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.torvinia.ImageWidthTransform;
import app.torvinia.MediaUtils;

import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.ads.NativeDynamicModel;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeManager {
    private static NativeManager instance;

    /**
     * Built by initLoader; until then loadNextAd does nothing.
     */
    private AdLoader adLoader;
    /**
     * Latest loaded ad. It is never cleared, so show keeps returning the same ad until a newer one
     * replaces it.
     */
    private NativeAd nativeAd;
    private NativeCallback callback;
    /**
     * Allows one automatic retry after a failed load; show and a successful delivery reset it.
     */
    private boolean loadFailed = false;
    /**
     * Set when show found no ad. A loaded ad is delivered only to a caller marked as waiting this
     * way.
     */
    private boolean awaitingAd = false;
    private static String placement;
    /**
     * Fallback entries. Each loadDynamicModel call appends the parsed list again, so entries can
     * repeat, and the random pick draws from all of them.
     */
    ArrayList<NativeDynamicModel> models = new ArrayList<>();

    public interface NativeCallback {

        void onAdUnavailable();

        void onAdLoaded(NativeAd nativeAd);
    }

    private AdLoader.Builder createAdLoaderBuilder(Context context) {

        // The loader keeps the placement value from build time; later refreshes in getInstance
        // don't reach an existing loader.
        AdLoader.Builder ldrBuilder = new AdLoader.Builder(context, placement);
        ldrBuilder.forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        nativeAd = ad;
                        // An ad that arrives with no waiting caller is only cached for the next
                        // show.
                        if (callback != null && awaitingAd) {
                            loadFailed = false;
                            awaitingAd = false;
                            callback.onAdLoaded(ad);
                            // Delivering an ad starts the next load so the cache refills.
                            loadNextAd();
                        }
                    }
                });
        return ldrBuilder;
    }

    private boolean isAdLoaded() {
        return nativeAd != null;
    }

    public static NativeManager getInstance() {
        placement = GifQuararoApp.remoteConfig.getString("Native");
        if (instance == null) {
            instance = new NativeManager();
        }
        return instance;
    }

    private void loadNextAd() {
        // Skips when a request is already running, so overlapping calls result in one request.
        if (adLoader != null && !adLoader.isLoading()) {
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    public NativeDynamicModel loadDynamicModel() {

        try {
            // The config value must be a JSON object whose "data" array holds entries that Gson
            // maps to NativeDynamicModel.
            JSONObject json_main = new JSONObject(GifQuararoApp.remoteConfig.getString("failed_native_rurl"));
            JSONArray json_array = json_main.getJSONArray("data");
            Type listType = new TypeToken<List<NativeDynamicModel>>() {
            }.getType();
            if (json_array.length() > 0) {
                models.addAll((Collection<? extends NativeDynamicModel>) MediaUtils.getGson().fromJson(json_array.toString(), listType));
                // Picks from the whole accumulated list, so earlier parses are included.
                return models.get(MediaUtils.randomInt(0, (models.size() - 1)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null when the JSON fails to parse or the array is empty; showDynamicAd then inserts the
        // layout without setting an image.
        return null;
    }

    public void initLoader(Context context) {

        // An empty config value is replaced with a fixed unit id string before the loader is
        // built.
        if (placement.equals("")) {
            placement = "YOUR_NATIVE_AD_UNIT_ID";
        }

        adLoader =
                createAdLoaderBuilder(context)
                        .withAdListener(
                                new AdListener() {
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        // The waiting caller is told once and then dropped.
                                        if (callback != null) {
                                            callback.onAdUnavailable();
                                            callback = null;
                                        }
                                        // When the failed_native_ads_start flag is false, one
                                        // retry is made. loadFailed stops further retries until
                                        // show or a delivered ad resets it.
                                        if (!GifQuararoApp.remoteConfig.getBoolean("failed_native_ads_start")){
                                            if (!loadFailed) {
                                                loadFailed = true;
                                                loadNextAd();
                                            }
                                        }
                                    }
                                })
                        .build();
        // Starts preloading right away, so the first show may find an ad ready.
        loadNextAd();
    }

    public void showDynamicAd(final LinearLayout container, final FragmentActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            // Inflated even when no model is found, so the container is still replaced by this
            // layout.
            final databinding.DynamicNativeBinding binding = databinding.DynamicNativeBinding.inflate(activity.getLayoutInflater());
            final NativeDynamicModel model = loadDynamicModel();
            if (model != null) {
                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

                // The image is loaded with Glide, and the screen width in pixels is passed to
                // ImageWidthTransform.
                com.bumptech.glide.Glide.with(activity).load(model.getImg()).transform(new ImageWidthTransform(displayMetrics.widthPixels)).into(binding.adImage);

                binding.adImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaUtils.openUrl(activity, model.getRurl());
                    }
                });

            }
            // Replaces whatever the container held with this single view.
            container.removeAllViews();
            container.addView(binding.getRoot());
        }
    }

    public void populateNativeAd(NativeAd nativeAd, LinearLayout container, Activity activity) {
        if (activity != null) {
            final databinding.NativeAdBinding binding = databinding.NativeAdBinding.inflate(activity.getLayoutInflater());
            // Each asset view is registered with the NativeAdView before any content is set.
            binding.nativeAdView.setMediaView(binding.adMedia);
            binding.nativeAdView.setHeadlineView(binding.adHeadline);
            binding.nativeAdView.setBodyView(binding.adBody);
            binding.nativeAdView.setCallToActionView(binding.adCallToAction);
            binding.nativeAdView.setIconView(binding.adAppIcon);
            binding.nativeAdView.setStarRatingView(binding.adStars);
            binding.nativeAdView.setAdvertiserView(binding.adAdvertiser);

            // Some assets are guaranteed to be in every NativeAd.
            ((TextView) binding.nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((Button) binding.nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
            // These assets aren't guaranteed to be in every NativeAd, so it's important to
            // check before trying to display them.
            binding.nativeAdView.getMediaView().setMediaContent(nativeAd.getMediaContent());
            binding.adCallToAction.setVisibility(View.VISIBLE);

            NativeAd.Image nativeImage = nativeAd.getIcon();

            if (nativeImage == null) {
                binding.nativeAdView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) binding.nativeAdView.getIconView()).setImageDrawable(nativeImage.getDrawable());
                binding.nativeAdView.getIconView().setVisibility(View.VISIBLE);
            }

            // Missing optional assets are made INVISIBLE so they keep their space; only the
            // missing icon uses GONE.
            if (nativeAd.getStarRating() == null) {
                binding.nativeAdView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) binding.nativeAdView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                binding.nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getBody() == null) {
                binding.nativeAdView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) binding.nativeAdView.getBodyView()).setText(nativeAd.getBody());
                binding.nativeAdView.getBodyView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getAdvertiser() == null) {
                binding.nativeAdView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) binding.nativeAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                binding.nativeAdView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // This method tells the Google Mobile Ads SDK that you have finished populating your
            // native ad view with this native ad.
            binding.nativeAdView.setNativeAd(nativeAd);
            container.removeAllViews();
            container.addView(binding.getRoot());
        }
    }

    /**
     * callback must be non-null, because it is called directly. Example: with no ad cached and
     * force false, the caller gets onAdUnavailable and is marked waiting, so the next loaded ad is
     * still delivered to it. With an ad cached, the caller gets that ad at once.
     */
    public void show(NativeCallback callback, boolean force) {
        this.callback = callback;
        boolean ready = isAdLoaded();
        // Reset so a failure after this call can retry once.
        loadFailed = false;
        if (ready) {
            awaitingAd = false;
            callback.onAdLoaded(this.nativeAd);
            if (!force)
                return;
        } else {
            awaitingAd = true;
            callback.onAdUnavailable();
            if (!force) {
                return;
            }
        }
        // Reached only when force is true; loadNextAd does nothing before initLoader or while a
        // load is running.
        loadNextAd();
    }

}
