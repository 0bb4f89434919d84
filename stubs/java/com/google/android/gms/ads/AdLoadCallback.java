// Stand-in for com.google.android.gms.ads.AdLoadCallback (Google Mobile Ads SDK, not served by the registry).
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** Stand-in helper: ads never fill, so every load ends here, on the main thread. */
    public static void reportNoFill(AdLoadCallback<?> callback) {
        // The failure is posted rather than called directly, so it arrives after the caller's load
        // call has returned.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(LoadAdError.noFill()));
    }
}
