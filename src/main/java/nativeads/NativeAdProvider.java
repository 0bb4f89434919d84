package nativeads;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Holds a native ad loaded ahead of time so a screen can show it without waiting for a load.
 */
public class NativeAdProvider {
    private NativeAd nativeAd;

    public NativeAdProvider(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

}
