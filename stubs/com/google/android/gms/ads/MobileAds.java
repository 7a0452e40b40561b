package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
 * any reachable registry; no real ads): initialisation completes at once, and the listener hears
 * of it on the main thread.
 */
public class MobileAds {

    /**
     * Does nothing here; the SDK starts initialising.
     */
    public static void initialize(Context context) {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationComplete(new InitializationStatus() {
                }));
    }
}
