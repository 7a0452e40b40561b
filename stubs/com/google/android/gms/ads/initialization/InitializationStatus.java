package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK's InitializationStatus (not served by any reachable
 * registry). No adapter statuses: nothing reads them.
 */
public interface InitializationStatus {
}
