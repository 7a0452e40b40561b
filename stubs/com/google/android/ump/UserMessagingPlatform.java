/*
 * Keeps one consent holder per application context; its status reads UNKNOWN until an update
 * request sets NOT_REQUIRED.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the User Messaging Platform SDK (com.google.android.ump:user-messaging-platform,
 * not served by any reachable registry): consent is not required and no form is available, so a
 * form load fails (on the main thread). One ConsentInformation per application.
 */
public class UserMessagingPlatform {
    private static ConsentInformation consentInformation;
    private static Context consentApplication;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null || context.getApplicationContext() != consentApplication) {
            consentApplication = context.getApplicationContext();
            consentInformation = new ConsentInformation() {
                private int consentStatus = ConsentStatus.UNKNOWN;

                @Override
                public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                     OnConsentInfoUpdateSuccessListener onSuccess,
                                                     OnConsentInfoUpdateFailureListener onFailure) {
                    // Ignores activity and parameters and succeeds at once on the caller's thread;
                    // the real SDK asks its server first.
                    consentStatus = ConsentStatus.NOT_REQUIRED;
                    onSuccess.onConsentInfoUpdateSuccess();
                }

                @Override
                public int getConsentStatus() {
                    return consentStatus;
                }

                @Override
                public boolean isConsentFormAvailable() {
                    return false;
                }
            };
        }
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       final OnConsentFormLoadFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> onFailure.onConsentFormLoadFailure(
                new FormError(FormError.ErrorCode.INVALID_OPERATION, "No available form can be built.")));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
