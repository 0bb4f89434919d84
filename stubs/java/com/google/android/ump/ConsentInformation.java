// Stand-in for com.google.android.ump.ConsentInformation (User Messaging Platform, not served by the registry).
// Consent is not required here: the first info update answers at once with NOT_REQUIRED, which is stored like the
// real SDK stores it, and from then on ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;

        private ConsentStatus() {
        }
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private static final String PREFS = "ump_stand_in";
    private static final String KEY_STATUS = "consent_status";

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // The activity, params and failure listener are ignored, and success is called
        // synchronously before this method returns; the SDK fetches the status over the network
        // and calls back later.
        prefs.edit().putInt(KEY_STATUS, ConsentStatus.NOT_REQUIRED).apply();
        onSuccess.onConsentInfoUpdateSuccess();
    }

    /** True once the status is known to allow ads. */
    public boolean canRequestAds() {
        return prefs.getInt(KEY_STATUS, ConsentStatus.UNKNOWN) == ConsentStatus.NOT_REQUIRED;
    }
}
