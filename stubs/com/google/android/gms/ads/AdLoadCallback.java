package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdLoadCallback (not served by any reachable registry):
 * the base of the full-screen ads' load callbacks.
 */
public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
