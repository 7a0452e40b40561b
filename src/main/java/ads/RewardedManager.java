/*
 * Loads a rewarded ad through a singleton and falls back to a configurable web page when loading
 * fails. show stores the caller and either prepares the cached ad or reports loading and loads
 * one. Once an ad is loaded, showAd attaches the dismissal handlers and hands the ad to the caller
 * through onAdReady, and the caller displays it. A failed load either closes the caller or opens
 * the page with request code 2025. The host activity must forward its result to onActivityResult.
 */
package ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import app.torvinia.MediaUtils;

import com.quararo.gif.ErrorStrings;
import com.quararo.gif.GifQuararoApp;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedManager {
    private static RewardedManager instance;

    /**
     * Cached ad, cleared on dismissal or on a failed show, so each ad is handed out once.
     */
    private RewardedAd rewardedAd;
    private RewardedCallback callback;

    /**
     * False while a request is running, so another loadAd call doesn't start a second one.
     */
    private boolean loadAllowed = true;
    private static String placement;
    /**
     * Activity of the last show call, used to launch the fallback page.
     */
    private Activity activity;


    public interface RewardedCallback {
        void onAdLoading();

        void onLoadFailed(boolean closed);

        void onAdReady(RewardedAd rewardedAd);

        void onAdDismissed(boolean rewarded);
    }

    public static RewardedManager getInstance() {
        placement = GifQuararoApp.remoteConfig.getString("RewardVideo");
        if (instance == null) {
            instance = new RewardedManager();
        }
        return instance;
    }

    private void showAd(final Activity activity) {
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                rewardedAd = null;
                if (callback != null) {
                    // This handler reports false; this class does not track whether the reward was
                    // earned.
                    callback.onAdDismissed(false);
                    callback = null;
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                rewardedAd = null;
                if (callback != null) {
                    // true tells the caller it is finished. A new load then starts for later
                    // requests, using the activity passed to showAd.
                    callback.onLoadFailed(true);
                    callback = null;
                    loadAd(activity);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }
        });

        // showAd does not display the ad itself: the caller receives it in onAdReady and must show
        // it. callback must be non-null here.
        callback.onAdReady(rewardedAd);
    }

    public void show(Activity activity, RewardedCallback rewardedCallback) {
        this.activity = activity;
        callback = rewardedCallback;
        // A cached ad goes straight to showAd; otherwise the load callback calls showAd when the
        // ad arrives.
        if (rewardedAd != null) {
            showAd(activity);
        } else {
            rewardedCallback.onAdLoading();
            loadAd(activity);
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2025 is the request code openFallbackUrl uses; returning from that page is reported as
        // a rewarded dismissal.
        if (requestCode == 2025) {
            if (callback != null) {
                callback.onAdDismissed(true);
                callback = null;
            }
        }
    }

    public void loadAd(Activity activity) { //load ad
        // When a load is already running, a new caller waits for that load, because its result
        // goes to whichever callback is current.
        if (activity != null && rewardedAd == null && loadAllowed) {
            if (placement.equals("")) {
                placement = "YOUR_REWARDED_AD_UNIT_ID";
            }
            // Set back to true in both load callbacks.
            loadAllowed = false;
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(
                    activity,
                    placement, adRequest,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            loadAllowed = true;
                            rewardedAd = ad;
                            // An ad that arrives with no waiting caller stays cached for the next
                            // show.
                            if (callback != null) {
                                showAd(activity);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            loadAllowed = true;
                            rewardedAd = null;
                            if (callback != null) {
                                // The config value "no" turns off the fallback page. With
                                // onLoadFailed(false) the callback is kept, so it is closed later
                                // through onActivityResult, or in openFallbackUrl when no page opens.
                                if (GifQuararoApp.remoteConfig.getString("failed_in_re_ads_rurl").equals("no")) {
                                    callback.onLoadFailed(true);
                                    callback = null;
                                } else {
                                    callback.onLoadFailed(false);
                                    openFallbackUrl();
                                }
                            }
                        }
                    });


        }
    }

    public void openFallbackUrl() {
        if (activity != null && !activity.isFinishing()) {
            try {
                Uri rUrl = Uri.parse(GifQuararoApp.remoteConfig.getString("failed_in_re_ads_rurl"));
                Intent intent = new CustomTabsIntent.Builder().build().intent;
                intent.setData(rUrl);

                // The page is launched only if some app can handle the intent; otherwise control
                // falls through to closing the caller below.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    // App-open ads are paused while the page is in front.
                    GifQuararoApp.showOpenAd = false;
                    activity.startActivityForResult(intent, 2025);
                    return;
                }

            } catch (Exception e) {
                // If the launch throws, app-open ads are turned back on and a toast is shown, and
                // the caller is then closed below.
                GifQuararoApp.showOpenAd = true;
                MediaUtils.showToast(activity, activity.getString(ErrorStrings.cannotOpenLink));
            }
        }
        // No page opened, so no result will come back: the kept callback is closed here, without
        // the page's reward.
        if (callback != null) {
            callback.onAdDismissed(false);
            callback = null;
        }
    }

}
