package consent;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * One per process. Asks the User Messaging Platform whether consent is needed, shows its form when it
 * is, and answers whether ads may be requested.
 */
public class ConsentManager {

    public interface ConsentFormListener {
        /** Called on the main thread once the consent flow ended; formError is null when it went fine. */
        void onConsentFormDismissed(FormError formError);
    }

    private static ConsentManager instance;

    private final ConsentInformation consentInformation;

    private ConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context.getApplicationContext());
    }

    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /** Updates the consent information, then shows the form if it is required. */
    public void requestConsent(Activity activity, ConsentFormListener listener) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener::onConsentFormDismissed),
                listener::onConsentFormDismissed);
    }
}
