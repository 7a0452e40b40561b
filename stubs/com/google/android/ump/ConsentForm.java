package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform SDK's ConsentForm (not served by any reachable
 * registry). The stand-in never has a form to load, so none is ever made.
 */
public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener onConsentFormDismissedListener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
