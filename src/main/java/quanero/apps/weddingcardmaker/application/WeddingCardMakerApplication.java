/*
 * Sets up process-wide services when the app process starts. onCreate first stores the instance in
 * a static field. It then creates the consent manager, the app config, a Picasso singleton and the
 * ads manager, in that order. Last, it starts a thread that looks up the storage folder. Other
 * classes reach these objects through getInstance() and the getters.
 */
package quanero.apps.weddingcardmaker.application;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import consent.ConsentManager;

import quanero.apps.weddingcardmaker.StorageHelper;
import quanero.apps.weddingcardmaker.ads.AdsManager;

public class WeddingCardMakerApplication extends MultiDexApplication {

    private ConsentManager consentManager;

    private AdsManager adsManager;

    private AppConfig config;

    /**
     * Null until onCreate assigns it; getInstance() hands out this value as it stands.
     */
    private static WeddingCardMakerApplication instance;


    public static WeddingCardMakerApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            instance = this;
            consentManager = ConsentManager.getInstance(this);
            config = new AppConfig(this);
            // The library's PicassoProvider is not in this app's manifest, so Picasso gets its context here.
            try {
                Picasso.setSingletonInstance(new Picasso.Builder(this).build());
            } catch (IllegalStateException alreadySet) {
                // set once per process
            }

                adsManager = new AdsManager(instance);

            // Finds the storage folder off the main thread
            new Thread(this::initBackgroundServices).start();

        } catch (Exception e) {
            // An exception in any step stops the remaining steps, so the fields they would set
            // stay null and their getters return null.
            e.printStackTrace();

        }
    }

    private void initBackgroundServices() {
      StorageHelper.getStorageDirectory(getApplicationContext());
    }


    public AdsManager getAdsManager() {
        return adsManager;
    }

    public AppConfig getConfig() {
        return config;
    }

    public ConsentManager getConsentManager() {
        return consentManager;
    }

    public boolean isGdprApplies() {
        // Reads the IAB TCF key IABTCF_gdprApplies from the default shared preferences. Only the
        // value 1 counts as true, and a missing key falls back to 0, which gives false.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("IABTCF_gdprApplies", 0) == 1;
    }
}
