package quanero.apps.weddingcardmaker.application;

import k0.b_2;

import q9.a_2;

import quanero.apps.weddingcardmaker.StorageHelper;
import quanero.apps.weddingcardmaker.ads.AdsManager;

/**
 * Both managers are created once per process in onCreate. getInstance() returns null until
 * onCreate has run.
 */
public class WeddingCardMakerApplication extends b_2 {

    private a_2 consentManager;

    private AdsManager adsManager;

    private static WeddingCardMakerApplication instance;


    public static WeddingCardMakerApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            instance = this;
            consentManager = a_2.c(this);

                // The static instance is set before this line, so code run from here already sees
                // it through getInstance().
                adsManager = new AdsManager(instance);

            // The thread is created but never started
            Thread thread = new Thread(this::initBackgroundServices);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void initBackgroundServices() {
      StorageHelper.getStorageDirectory(getApplicationContext());
    }


    public AdsManager getAdsManager() {
        return adsManager;
    }

    public a_2 getConsentManager() {
        return consentManager;
    }

    public boolean isGdprApplies() {
        // Only a stored 1 counts as applying. A missing key falls back to 0 and gives false.
        boolean gdprApplies = l0.b_2.a(getApplicationContext()).getInt("IABTCF_gdprApplies", 0) == 1;

        return gdprApplies;
    }
}
