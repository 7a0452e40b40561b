package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdError (not served by any reachable registry): a code
 * and a message (the domain is not kept; nothing reads it).
 */
public class AdError {
    private final int code;
    private final String message;

    /**
     * The domain is dropped; the SDK's AdError returns it from getDomain.
     */
    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
