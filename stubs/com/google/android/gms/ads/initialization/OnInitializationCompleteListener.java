package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener (not served by any
 * reachable registry).
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
