/*
 * Sets up the app process at startup and shows an app open ad each time the process comes to the
 * foreground. onCreate() registers the app for activity and process lifecycle events, initialises
 * storage, ads, the Firebase database and remote config, then builds the ad manager and configures
 * the image pipeline and file downloader. Activity callbacks keep currentActivity on the most
 * recently started or resumed activity, and the process ON_START event passes it to
 * AppOpenAdManager, which shows a held ad under four hours old or else starts a load. Static flags
 * decide whether a held ad is actually shown.
 */
package com.quararo.gif;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import androidx.multidex.MultiDex;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import io.paperdb.Paper;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class GifQuararoApp extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    public static FirebaseRemoteConfig remoteConfig;
    public static DatabaseReference database;
    public static boolean splashShown;
    /**
     * Together with showOpenAd, must be true for a held ad to be shown; onCreate() sets it from
     * the StartSplash config value, inverted.
     */
    public static boolean showStartSplash = true;
    public static boolean debugMode;
    /**
     * When false, the next showAdIfAvailable() with a fresh ad does not show it and sets this back
     * to true, so false skips one showing.
     */
    public static boolean showOpenAd = true;
    /**
     * Set to false once an ad has appeared on screen; nothing in this class sets it back.
     */
    public static boolean openAdAllowed = true;
    public static boolean storagePermissionGranted;
    public static boolean p7zipLoaded;
    public static boolean animationsEnabled = true;
    private AppOpenAdManager appOpenAdManager;
    private Activity currentActivity;

    /**
     * Finds this process's name by matching the current pid among the running app processes;
     * returns null for a null context, a null process list or no match.
     */
    private String getRunningProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = am.getRunningAppProcesses();
        if (runningAppProcessInfos == null) { return null;}
        for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
            int pid = android.os.Process.myPid();
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    public class AppOpenAdManager {
        private String adUnitId;
        private AppOpenAd loadedAd;
        private boolean isShowingAd;
        private long loadTime;
        private boolean loadRetried;
        private boolean isLoading;

        /**
         * True while less than 4 hours have passed since the last load: 3600000 × 4 = 14400000 ms.
         * loadTime starts at 0, so before any load the difference is the whole clock time and the
         * check is false.
         */
        private boolean isAdFresh() {
            long dateDifference = (new Date()).getTime() - this.loadTime;
            long numMilliSecondsPerHour = 3600000;
            return dateDifference < (numMilliSecondsPerHour * 4);
        }

        public boolean isAdAvailable() {
            return loadedAd != null && isAdFresh();
        }

        /**
         * Does nothing while a load is in flight or a fresh ad is held, so repeated calls start at
         * most one request. On failure it retries once with adUnitId, not the id argument;
         * loadRetried stays true until an ad is shown, so later failures don't retry.
         */
        public void loadAd(Context context, String id) {
            if (isLoading || isAdAvailable()) {
                return;
            }

            isLoading = true;

            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(
                    context, id, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            Log.d("AppOpenManager", "Ad was loaded.");
                            loadedAd = ad;
                            isLoading = false;
                            // Freshness is measured from when the ad arrived, not when the request
                            // was sent.
                            loadTime = (new Date()).getTime();
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            Log.d("AppOpenManager", error.getMessage());
                            isLoading = false;
                            if (!loadRetried){
                                loadRetried = true;
                                loadAd(context, adUnitId);
                            }
                        }
                    });
        }

        /**
         * With no fresh ad, the callback runs at once and a new load starts; otherwise the
         * callback is set up to run when the ad is dismissed or fails to show.
         */
        public void showAdIfAvailable(Activity activity, OnFinishedCallback callback) {
            if (isShowingAd) {
                Log.d("AppOpenManager", "The app open ad is already showing.");
                return;
            }

            if (!isAdAvailable()) {
                Log.d("AppOpenManager", "The app open ad is not ready yet.");
                callback.onFinished();
                loadAd(activity, adUnitId);
                return;
            }

            loadedAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Log.d("AppOpenManager", "Ad dismissed fullscreen content.");
                            // Each ad is shown once: dropping it makes isAdAvailable() false, and
                            // the load that follows fetches the next one.
                            loadedAd = null;
                            isShowingAd = false;
                            callback.onFinished();
                            loadAd(activity, adUnitId);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            Log.d("AppOpenManager", adError.getMessage());
                            loadedAd = null;
                            isShowingAd = false;
                            callback.onFinished();
                            if (!loadRetried){
                                loadRetried = true;
                                loadAd(activity, adUnitId);
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            openAdAllowed = false;
                            Log.d("AppOpenManager", "Ad showed fullscreen content.");
                        }
                    });
            // The ad is shown on currentActivity rather than the activity argument, and
            // loadRetried is reset so the next failure may retry once again.
            if (showStartSplash && showOpenAd) {
                isShowingAd = true;
                loadRetried = false;
                loadedAd.show(currentActivity);
            } else {
                // The held ad is kept, so a later call can show it if it is still fresh.
                showOpenAd = true;
            }

        }

        /**
         * Reads remoteConfig, so it must be constructed after onCreate() has assigned that field.
         */
        public AppOpenAdManager(GifQuararoApp myApplication) {
            adUnitId = "ca-app-pub-0000000000000000/0000000000";
            loadedAd = null;
            isShowingAd = false;
            loadTime = 0;
            loadRetried = false;
            isLoading = false;

            // A non-empty openAds value from remote config replaces the built-in ad unit id.
            if (!remoteConfig.getString("openAds").equals("")){
                adUnitId = remoteConfig.getString("openAds");
            }

        }
    }

    public interface OnFinishedCallback {
        void onFinished();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in the earliest hook so classes in secondary dex files can be loaded by
        // everything that runs in onCreate().
        MultiDex.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Not updated while an ad is showing, so an activity started during the ad does not
        // replace the one it was shown over; onActivityResumed() still updates it.
        if (appOpenAdManager != null && !appOpenAdManager.isShowingAd) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared when any activity is destroyed, so showAppOpenAd() may receive null.
        currentActivity = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(this);

        // On Android P and later, a process other than the main one gets its own WebView data
        // directory suffix named after the process, because processes can't share one WebView data
        // directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getRunningProcessName(this);
            String packageName = getPackageName();
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Registers onMoveToForeground() as the ON_START handler for the whole process.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        Paper.init(this);

        MobileAds.initialize(this.getApplicationContext());

        database = FirebaseDatabase.getInstance().getReference();

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3)
                .build();
        // Remote values may be fetched again as soon as 3 seconds after the last fetch.
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        remoteConfig.fetchAndActivate();

        // fetchAndActivate() returns without waiting, so this reads the value active at this
        // moment, not the result of the fetch just started.
        showStartSplash = !remoteConfig.getBoolean("StartSplash");

        appOpenAdManager = new AppOpenAdManager(this);

        // image pipeline
        TrimmableRegistry trimmableRegistry = new TrimmableRegistry();
        // Native code is disabled and the Java transcoder is used instead; decoded images may be
        // downsampled, and memory chunks are buffer based.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setDownsampleEnabled(true)
                .setMemoryTrimmableRegistry(trimmableRegistry)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).experiment()
                .setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config);

        // downloader with connect and read timeouts
        FileDownloadUrlConnection.Configuration connectionConfig = new FileDownloadUrlConnection.Configuration()
                .connectTimeout(15000)
                .readTimeout(15000);
        // Each download connection gets 15000 ms, 15 s, to connect and 15 s per read.
        FileDownloader.setupOnApplicationOnCreate(this).connectionCreator(new FileDownloadUrlConnection.Creator(connectionConfig)).commit();

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        // Called through the generated lifecycle adapter each time the process moves to the
        // started state.
        showAppOpenAd(currentActivity);
    }

    private void showAppOpenAd(Activity activity) {
        if (this.appOpenAdManager == null) return;
        this.appOpenAdManager.showAdIfAvailable(
                activity,
                new OnFinishedCallback() {
                    @Override
                    public void onFinished() {
                    }
                });
    }

    /**
     * Every registered MemoryTrimmable is kept in the list and never removed, so each one is held for
     * the life of the application.
     */
    public static class TrimmableRegistry implements MemoryTrimmableRegistry {

        private final List items;

        public TrimmableRegistry() {
            items = new LinkedList();
        }

        @Override
        public void registerMemoryTrimmable(MemoryTrimmable trimmable) {
            // A trimmable registered twice is stored twice.
            items.add(trimmable);
        }

        @Override
        public void unregisterMemoryTrimmable(MemoryTrimmable trimmable) {
        }
    }
}
