// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK, not served by the registry).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The stand-in never has an ad to serve: every load ends with this code. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill (ads stand-in)");
    }
}
