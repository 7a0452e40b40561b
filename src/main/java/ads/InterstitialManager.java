/*
 * Manages one interstitial ad with a time-based throttle and two modes chosen by the remote-config
 * flag Ads_dialog_Interstitial. show records the request time and closes the caller at once if the
 * last show was less than one interval ago, unless forced. Otherwise it shows a preloaded ad, or,
 * in dialog mode, reports loading and shows the ad when the load finishes. Outside dialog mode a
 * missing ad closes the caller immediately and starts a background load for the next request. A
 * failed dialog-mode load either closes the caller or opens a fallback web page, whose return
 * comes back through onActivityResult.
 */
package ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.quararo.gif.ErrorStrings;
import com.quararo.gif.GifQuararoApp;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialManager {
    private static InterstitialManager instance;

    /**
     * Preloaded ad; while it is non-null, show can display without waiting. It is cleared after
     * each display or failed show.
     */
    private InterstitialAd interstitialAd;
    /**
     * Caller of the current show; it is set to null right after each onAdClosed so the caller is
     * told only once.
     */
    private InterstitialCallback callback;
    private static String placement;
    /**
     * Limits reloads after a failure outside dialog mode to one retry per show call.
     */
    private boolean loadFailed = false;
    private boolean reloadOnDismiss = false;
    /**
     * Static time of the last counted show, read by the throttle check in show.
     */
    private static long lastShownTime;
    /**
     * Refreshed on every getInstance call; true selects dialog mode.
     */
    private static boolean adsDialogEnabled;
    /**
     * False while a request is in flight, so repeated load calls don't start a second request.
     */
    private boolean canLoad = true;
    /**
     * Time of the latest show call. It is copied into lastShownTime when an ad appears or the
     * fallback page is chosen, so the interval is counted from the request.
     */
    long lastRequestTime;
    /**
     * Activity of the latest show call, used by openFallbackUrl to launch the page.
     */
    private Activity activity;

    public interface InterstitialCallback {

        void onAdUnavailable();

        void onAdLoading();

        void onAdReady(InterstitialAd interstitialAd);

        void onAdClosed();
    }

    private boolean isAdLoaded() {
        return interstitialAd != null;
    }

    public static InterstitialManager getInstance() {
        placement = GifQuararoApp.remoteConfig.getString("Interstitial");
        adsDialogEnabled = GifQuararoApp.remoteConfig.getBoolean("Ads_dialog_Interstitial");
        if (instance == null) {
            instance = new InterstitialManager();
            // Backdating the last show by one interval lets the very first request pass the
            // throttle check in show.
            lastShownTime = System.currentTimeMillis() - getIntervalMillis();
        }
        return instance;
    }

    private static long getIntervalMillis() {
        // Interval in milliseconds, read from remote config on each call so a change applies at
        // once.
        return GifQuararoApp.remoteConfig.getLong("InterstitialAd_interval");
    }

    private void showAd(final Activity activity) {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitialAd = null;
                if (callback != null) {
                    callback.onAdClosed();
                    callback = null;
                }
                // Background reload after a show happens only in non-dialog mode and only when the
                // last show call asked for it.
                if (!adsDialogEnabled) {
                    if (reloadOnDismiss)
                        scheduleReload(activity);
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                interstitialAd = null;
                if (callback != null) {
                    callback.onAdClosed();
                    callback = null;
                }
                if (!adsDialogEnabled) {
                    if (reloadOnDismiss)
                        scheduleReload(activity);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // The throttle interval starts at the show request time, not at the moment the ad
                // appeared.
                lastShownTime = lastRequestTime;
            }
        });
        interstitialAd.show(activity);
    }

    private void scheduleReload(final Activity activity) {
        // The reload fires 8 seconds before the interval ends, so an ad is ready when the throttle
        // next allows a show. For example, a 60000 ms interval gives a 52000 ms timer.
        long reloadDelayMillis = getIntervalMillis() - (1000 * 8);
        // onTick does nothing; only onFinish matters.
        new CountDownTimer(reloadDelayMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                reload(activity);
            }
        }.start();
    }

    /**
     * The host activity must forward its results here. Request code 2024 marks the return from the
     * page openFallbackUrl started, and that return closes the waiting caller.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2024) {
            if (callback != null) {
                callback.onAdClosed();
                callback = null;
            }
        }
    }

    /**
     * Dialog mode loads only from show, so this does nothing there.
     */
    public void reload(Activity activity) {
        if (!adsDialogEnabled) {
            this.load(activity);
        }
    }


    public void openFallbackUrl() {
        // Needs a live activity from the last show; without one it goes straight to closing the
        // caller.
        if (activity != null && !activity.isFinishing()) {
            try {
                Uri rUrl = Uri.parse(GifQuararoApp.remoteConfig.getString("failed_in_re_ads_rurl"));
                Intent intent = new CustomTabsIntent.Builder().build().intent;
                intent.setData(rUrl);

                // The page is launched only if some app can handle the intent; otherwise control
                // falls through to closing the caller.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    // App-open ads are turned off while the fallback page is open. They are turned
                    // back on here if launching it throws, else when GifQuararoApp skips the next show.
                    GifQuararoApp.showOpenAd = false;
                    activity.startActivityForResult(intent, 2024);
                    return;
                }

            } catch (Exception e) {
                // Besides turning app-open ads back on, this tells the user the link can't be
                // opened, and the caller is then closed below.
                GifQuararoApp.showOpenAd = true;
                Toast.makeText(activity, activity.getString(ErrorStrings.cannotOpenLink), Toast.LENGTH_LONG).show();
            }
        }
        // No page opened, so no result will come back: the waiting caller is closed here.
        if (callback != null) {
            callback.onAdClosed();
            callback = null;
        }
    }

    public void load(final Activity activity) {
        // Loads only when there is an activity, no cached ad and no request already running.
        if (activity != null && interstitialAd == null && canLoad) {
            if (placement.equals("")) {
                placement = "YOUR_INTERSTITIAL_AD_UNIT_ID";
            }
            // Set back to true in both load callbacks.
            canLoad = false;

            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(activity, placement, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                    canLoad = true;
                    // In dialog mode a freshly loaded ad is shown immediately to the waiting
                    // caller; in other modes it is kept for the next show.
                    if (callback != null && adsDialogEnabled) {
                        callback.onAdReady(interstitialAd);
                        showAd(activity);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    canLoad = true;
                    interstitialAd = null;
                    if (adsDialogEnabled) { //dialog enabled
                        if (callback != null) {
                            callback.onAdUnavailable();
                            // With the value "no" the caller is just closed. Any other value is
                            // parsed as the page address, and the failure counts as a show for the
                            // throttle.
                            if (GifQuararoApp.remoteConfig.getString("failed_in_re_ads_rurl").equals("no")) {
                                callback.onAdClosed();
                                callback = null;
                            } else {
                                lastShownTime = lastRequestTime;
                                openFallbackUrl();
                            }
                        }
                        // Set in dialog mode too, though only the non-dialog branch reads it.
                        loadFailed = true;
                    } else {
                        // Outside dialog mode only one automatic retry is made per show call;
                        // loadFailed is reset in show.
                        if (!loadFailed) {
                            loadFailed = true;
                            // canLoad was already set back to true above, so this retry starts a
                            // new request at once.
                            reload(activity);
                        }
                    }
                }

            });
        } else {
            // dialog enabled ===> need to call onAdclosed callback
            if (adsDialogEnabled) {
                if (callback != null) {
                    callback.onAdUnavailable();
                    callback.onAdClosed();
                    callback = null;
                }
            }
        }
    }

    /**
     * Requests inside the interval close at once unless forceShow is true. reloadOnDismiss turns on
     * the reload after dismissal.
     */
    public void show(Activity activity, InterstitialCallback interstitialCallback, boolean reloadOnDismiss, boolean forceShow) {
        this.activity = activity;
        lastRequestTime = System.currentTimeMillis();
        callback = interstitialCallback;
        // Example: with a 60000 ms interval and the last show 20000 ms ago, 20000 < 60000, so the
        // caller is closed with no ad unless forceShow is true.
        if (lastRequestTime - lastShownTime < getIntervalMillis() && !forceShow) {
            callback.onAdClosed();
            callback = null;
            return;
        }
        // Reset so this call gets its own single retry after a failed load.
        loadFailed = false;
        this.reloadOnDismiss = reloadOnDismiss;

        if (isAdLoaded()) {
            showAd(activity);
        } else {
            if (adsDialogEnabled) {
                interstitialCallback.onAdLoading();
                this.load(activity);
            } else {
                // Outside dialog mode the caller never waits: it is closed now, and the load
                // prepares an ad for the next show.
                interstitialCallback.onAdClosed();
                callback = null;
                reload(activity);
            }
        }
    }

}
