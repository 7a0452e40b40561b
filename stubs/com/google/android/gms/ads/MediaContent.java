package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Google Mobile Ads SDK's MediaContent (not served by any reachable registry).
 */
public interface MediaContent {
    Drawable getMainImage();
}
