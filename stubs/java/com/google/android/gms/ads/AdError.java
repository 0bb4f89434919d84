// Stand-in for com.google.android.gms.ads.AdError (Google Mobile Ads SDK, not served by the registry).
package com.google.android.gms.ads;

/**
 * Unlike the SDK's AdError, this one has no domain, cause or getter; only toString shows the code
 * and message.
 */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + "}";
    }
}
