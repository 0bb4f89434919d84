/*
 * Reads the ads_enabled boolean resource once, at construction, and exposes it unchanged.
 */
package quanero.apps.weddingcardmaker.application;

import android.content.Context;

import quanero.apps.weddingcardmaker.R;

/**
 * Build-time switches, read from resources.
 */
public class AppConfig {
    private final boolean adsEnabled;

    /**
     * Package-private, so only code in the application package can create it.
     */
    AppConfig(Context context) {
        adsEnabled = context.getResources().getBoolean(R.bool.ads_enabled);
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }
}
