/*
 * Shows a full-screen app-open ad through a lazily created singleton, and loads one on demand when
 * none is cached. show stores the caller's callback, then either displays the cached ad or reports
 * loading and requests one. The load callback displays the ad as soon as it arrives. Each ad is
 * shown once: dismissal or a failed show clears the cached ad and reports onAdClosed, so the next
 * show starts a fresh load.
 */
package ads;

import android.app.Activity;
import android.util.Log;

import com.quararo.gif.GifQuararoApp;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager {
    private static AppOpenManager instance;
    /**
     * Static so that getInstance can refresh the ad unit id from remote config on every call, even
     * after the instance exists.
     */
    private static String placement;

    public interface AppOpenCallback {

        void onAdUnavailable();

        void onAdLoading();

        void onAdClosed();
    }

    /**
     * Set by each show call and never reset in this class, so load results go to whichever caller
     * set it last.
     */
    private AppOpenCallback callback;

    private AppOpenAd appOpenAd = null;

    public static AppOpenManager getInstance() {
        // Read on every call, not just the first, so a changed config value applies to the next
        // load.
        placement = GifQuararoApp.remoteConfig.getString("openAds");
        if (instance == null) {
            instance = new AppOpenManager();
        }
        return instance;
    }

    private boolean isAdAvailable() {
        return appOpenAd != null;
    }

    private void loadAd(final Activity activity, String adUnitId) {
        // An empty config value is replaced with a fixed unit id string before the request is
        // built.
        if(adUnitId.equals(""))
        {
            adUnitId = "YOUR_APP_OPEN_AD_UNIT_ID";
        }
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(
                activity,
                adUnitId,
                request,

                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        // Only show sets callback, so an ad loaded after a show request is
                        // displayed at once.
                        if (callback != null){
                            showAd(activity);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load reports unavailable and then closed, so the caller can
                        // carry on as if an ad had finished.
                        if (callback != null){
                            callback.onAdUnavailable();
                            callback.onAdClosed();
                        }
                    }

                });
    }

    private void showAd(Activity activity) {
        appOpenAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("AppOpenManager", "Ad dismissed fullscreen content.");
                        // Clearing the ad makes isAdAvailable false, so the next show loads a new
                        // one instead of reusing this one.
                        appOpenAd = null;
                        callback.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("AppOpenManager", adError.getMessage());
                        appOpenAd = null;
                        callback.onAdUnavailable();
                        callback.onAdClosed();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("AppOpenManager", "Ad showed fullscreen content.");
                    }
                });
        appOpenAd.show(activity);
    }

    /**
     * appOpenCallback must be non-null, because it is called directly here and later from the show
     * and load callbacks.
     */
    public void show(Activity activity, AppOpenCallback appOpenCallback) {
        this.callback = appOpenCallback;
        if (isAdAvailable()) {
            showAd(activity);
        } else {
            appOpenCallback.onAdLoading();
            loadAd(activity, placement);
        }
    }
}
