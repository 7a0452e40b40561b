/*
 * Runs the startup sequence as a chain of asynchronous steps: a consent info request, an optional
 * consent form, Mobile Ads initialization capped by a 3-second timeout, a version check, a
 * repeating network check, and finally a splash ad or a direct move to MainActivity. adInitDone
 * makes the version check start only once, whichever of the ads init callback and the timeout
 * arrives first. paused and resumePending hold the final step back while the activity is not in
 * the foreground. Two Handlers post the delayed timeout and retry runnables, and onDestroy removes
 * both. The flow ends by starting MainActivity and finishing, or by finishing when the update
 * dialog is cancelled.
 */
package com.quararo.gif;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import ads.AppOpenManager;
import ads.InterstitialManager;
import ads.NativeManager;

import app.torvinia.ImageWidthTransform;
import app.torvinia.MediaUtils;
import app.torvinia.PreferenceStore;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set in onPause and cleared in onResume; proceedWhenVisible checks it.
     */
    private boolean paused = false;
    /**
     * Marks that proceedWhenVisible was skipped while paused and must run on the next resume.
     */
    private boolean resumePending = false;

    /**
     * Posts retryRunnable every 3 seconds until the network check passes.
     */
    private Handler delayHandler;
    private Runnable retryRunnable;

    /**
     * Whichever of the init callback and the timeout sets this first runs checkVersionAndProceed;
     * the other one then sees true and does nothing.
     */
    private boolean adInitDone = false;
    private Handler adTimeoutHandler;
    private Runnable adTimeoutRunnable;
    private TextView loadingText;
    /**
     * Assigned in requestConsentInfo, then read by showConsentFormIfNeeded and loadConsentForm.
     */
    private ConsentInformation consentInfo;

    // Continues after 3 seconds even if the ads SDK has not finished initializing.
    private void initMobileAds() {
        try {
            // The timeout is posted before initialize. If init completes at 1.2 s, the callback
            // removes the timeout and proceeds. If it completes at 4 s, the timeout has already
            // fired at 3 s and the callback does nothing. If initialize throws after posting, the
            // timeout still moves the flow on.
            adTimeoutRunnable = () -> onAdTimeout();
            adTimeoutHandler.postDelayed(adTimeoutRunnable, 3000);

            MobileAds.initialize(
                    getApplicationContext(),
                    new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(
                                InitializationStatus initializationStatus) {
                            if (!adInitDone) {
                                if (adTimeoutHandler != null && adTimeoutRunnable != null) {
                                    adTimeoutHandler.removeCallbacks(adTimeoutRunnable);
                                }
                                adInitDone = true;
                                checkVersionAndProceed();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAdTimeout() {
        if (!adInitDone) {
            adInitDone = true;
            checkVersionAndProceed();
        }
    }

    /**
     * Dismisses the dialog, then opens the store page for the package name from remote config. It
     * tries the market: URI first and falls back to the https store URL when no app handles it.
     * The splash activity stays open underneath.
     */
    private void openPlayStore(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                    "market://details?id="
                                            + GifQuararoApp.remoteConfig.getString(
                                                    "com_quararo_gif_packagename"))));
        } catch (ActivityNotFoundException e) {
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                    "https://play.google.com/store/apps/details?id="
                                            + GifQuararoApp.remoteConfig.getString(
                                                    "com_quararo_gif_packagename"))));
        }
    }

    /**
     * Cancelling the update ends startup by finishing the splash screen.
     */
    private void onUpdateCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Loads the form only when one is available; otherwise it goes straight to ads init.
     */
    private void showConsentFormIfNeeded() {
        if (consentInfo.isConsentFormAvailable()) {
            loadConsentForm();
        } else {
            initMobileAds();
        }
    }

    /**
     * A failed consent info request still leads to ads init, so startup is not blocked.
     */
    private void onConsentInfoFailed(FormError formError) {
        initMobileAds();
    }

    /**
     * When offline, the same runnable is reposted and a toast is shown on every attempt. For
     * example, a connection that returns at 7 s fails the checks at 3 s and 6 s and passes at 9 s.
     */
    private void checkNetworkAndContinue() {
        if (MediaUtils.isNetworkConnected(this)) {
            proceedWhenVisible();
        } else {
            delayHandler.postDelayed(retryRunnable, 3000);
            Toast.makeText(this, getString(ErrorStrings.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The message text comes from remote config. The positive button opens the store and the
     * negative button finishes the activity.
     */
    private void showUpdateDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(ErrorStrings.update_title));
        dialog.setMessage(
                GifQuararoApp.remoteConfig.getString(
                        "com_quararo_gif_Update_message"));
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(ErrorStrings.update_now),
                (d, w) -> openPlayStore(d, w));
        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(ErrorStrings.update_cancel),
                (d, w) -> onUpdateCancel(d, w));
        dialog.show();
    }

    /**
     * finish keeps the splash screen out of the back stack behind MainActivity.
     */
    private void goToMain() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    }

    /**
     * The StartSplash flag selects an interstitial; otherwise openAdAllowed selects an app open
     * ad; otherwise it navigates directly. In both ad callbacks, only onAdClosed sets
     * showStartSplash and navigates; the other callbacks only toggle loadingText.
     */
    private void showSplashAdOrContinue() {
        if (GifQuararoApp.remoteConfig.getBoolean("StartSplash")) {
            InterstitialManager.getInstance()
                    .show(
                            this,
                            new InterstitialManager.InterstitialCallback() {
                                @Override
                                public void onAdUnavailable() {
                                    loadingText.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAdLoading() {
                                    loadingText.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAdReady(InterstitialAd ad) {
                                    loadingText.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAdClosed() {
                                    loadingText.setVisibility(View.INVISIBLE);
                                    GifQuararoApp.showStartSplash = true;
                                    goToMain();
                                }
                            },
                            true,
                            true);
        } else if (GifQuararoApp.openAdAllowed) {

            AppOpenManager.getInstance()
                    .show(
                            this,
                            new AppOpenManager.AppOpenCallback() {
                                @Override
                                public void onAdUnavailable() {
                                    loadingText.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAdLoading() {
                                    loadingText.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAdClosed() {
                                    loadingText.setVisibility(View.INVISIBLE);
                                    GifQuararoApp.showStartSplash = true;
                                    goToMain();
                                }
                            });
        } else {
            GifQuararoApp.showStartSplash = true;
            goToMain();
        }
    }

    /**
     * Requests consent info with the under-age tag set to false. Success routes to
     * showConsentFormIfNeeded and failure to onConsentInfoFailed, and each path ends in
     * initMobileAds.
     */
    private void requestConsentInfo() {
        ConsentRequestParameters params =
                new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                () -> showConsentFormIfNeeded(),
                error -> onConsentInfoFailed(error));
    }

    /**
     * PreferenceStore is initialized first. The interstitial is reloaded only under the same
     * StartSplash flag that showSplashAdOrContinue later checks, and the native loader is started
     * with the application context.
     */
    private void initAppServices() {
        PreferenceStore.init(getApplicationContext());

        if (GifQuararoApp.remoteConfig.getBoolean("StartSplash")) {
            InterstitialManager.getInstance().reload(this);
        }

        NativeManager.getInstance().initLoader(getApplicationContext());
    }

    /**
     * With ForceFullyUpdate on, a version counts as current when versionName ends with
     * App_Version: "2.4.1" matches "4.1" but not "2.5". An outdated version shows the update
     * dialog and schedules no network check, so the flow stops there. A current version
     * initializes services only when online, but schedules the check either way. With the flag
     * off, services start without a network check.
     */
    private void checkVersionAndProceed() {
        if (GifQuararoApp.remoteConfig.getBoolean("ForceFullyUpdate")) {
            try {
                PackageInfo packageInfo =
                        getApplicationContext()
                                .getPackageManager()
                                .getPackageInfo(getPackageName(), 0);
                String version = packageInfo.versionName;
                boolean isUpToDate =
                        version.endsWith(
                                GifQuararoApp.remoteConfig.getString("App_Version"));

                if (!isUpToDate) {
                    showUpdateDialog();
                } else {
                    if (MediaUtils.isNetworkConnected(this)) {
                        initAppServices();
                    } else {
                        Toast.makeText(this, getString(ErrorStrings.no_internet), Toast.LENGTH_SHORT)
                                .show();
                    }
                    scheduleNetworkCheck();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            initAppServices();
            scheduleNetworkCheck();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is forwarded to InterstitialManager; other codes go to super
        // only.
        if (requestCode == 2024) {
            InterstitialManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_splash);

        // The screen width in pixels is passed to ImageWidthTransform for the splash image.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ImageView imageView = findViewById(IdRes.iv_splash);
        loadingText = findViewById(IdRes.tv_loading);
        Glide.with(this)
                .load(DrawableIds.splash_image)
                .transform(new ImageWidthTransform(metrics.widthPixels))
                .into(imageView);

        // Both handlers must exist before requestConsentInfo, because later callbacks post on
        // them. The no-argument Handler binds to the looper of the creating thread, which here is
        // the main thread.
        delayHandler = new Handler();
        adTimeoutHandler = new Handler();
        requestConsentInfo();
    }

    @Override
    protected void onDestroy() {
        // Removing pending runnables stops a timeout or network retry from advancing the flow
        // after the activity is destroyed.
        if (delayHandler != null && retryRunnable != null)
            delayHandler.removeCallbacks(retryRunnable);
        if (adTimeoutHandler != null && adTimeoutRunnable != null)
            adTimeoutHandler.removeCallbacks(adTimeoutRunnable);
        super.onDestroy();
    }

    /**
     * On load, the form is shown only when consent status is REQUIRED. Form dismissal, status not
     * required, and load failure all lead to initMobileAds, so each path continues startup exactly
     * once.
     */
    public void loadConsentForm() {
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {

                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        if (consentInfo.getConsentStatus()
                                == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(
                                    SplashActivity.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            initMobileAds();
                                        }
                                    });
                        } else {
                            initMobileAds();
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {

                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        initMobileAds();
                    }
                });
    }


    @Override
    protected void onPause() {
        // Marks the activity as backgrounded so proceedWhenVisible defers instead of showing an ad
        // or navigating.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // paused is cleared before proceedWhenVisible runs, or the call would defer itself again;
        // resumePending is cleared so the deferred step runs on this resume only.
        paused = false;
        if (resumePending) {
            resumePending = false;
            proceedWhenVisible();
        }
        super.onResume();
    }

    // While paused, the next step is deferred until onResume.
    public void proceedWhenVisible() {
        // A network check that passes while the activity is backgrounded only sets the flag.
        // Several deferrals collapse into one run, because the flag is a boolean.
        if (paused) {
            resumePending = true;
            return;
        }
        showSplashAdOrContinue();
    }

    public void scheduleNetworkCheck() {
        // The runnable is kept in a field so checkNetworkAndContinue can repost the same instance
        // and onDestroy can remove it; the first check runs after 3 seconds.
        retryRunnable = () -> checkNetworkAndContinue();
        delayHandler.postDelayed(retryRunnable, 3000);
    }
}
