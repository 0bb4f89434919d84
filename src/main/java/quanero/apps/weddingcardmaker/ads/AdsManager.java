/*
 * Controls ads for the whole process. Activity lifecycle callbacks track the activity that was
 * last started or resumed, and that activity hosts full-screen ads. App-open, interstitial and
 * native ads each follow a load-then-show cycle, guarded by a cached instance and a loading flag.
 * At most one request of each kind is in flight, and a cached ad is taken out of its field before
 * it is shown. Consent is checked before every request, and onConsentUpdated restarts the skipped
 * loads once it is granted.
 */
package quanero.apps.weddingcardmaker.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import nativeads.NativeAdProvider;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.activities.Launcher;
import quanero.apps.weddingcardmaker.activities.SplashActivity;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;

/**
 * One per process (created by the application). Loads and shows the app-open, interstitial and native
 * ads, and keeps the banner size. Nothing is requested while the consent manager forbids it.
 * Every close listener is run exactly once: after the ad is closed, or at once when no ad is shown.
 */
public class AdsManager {

    /**
     * Called once the interstitial step is over, whether or not an ad was actually shown.
     */
    public interface AdCloseListener {
        void onAdClosed();
    }

    public interface NativeAdCallback {
        void onNativeAdLoaded(NativeAd ad);
    }

    /**
     * Like NativeAdCallback, but the caller's position is handed back unchanged with the ad.
     */
    public interface PositionedNativeAdCallback {
        void onNativeAdLoaded(NativeAd ad, int position);
    }

    /**
     * Used as the Context for every load, and for starting Launcher when no activity is available.
     */
    private final WeddingCardMakerApplication app;
    /**
     * The foreground activity; null after it is destroyed until another one starts.
     */
    private Activity currentActivity;
    /**
     * Cached app-open ad; showAppOpenAd takes it and sets this to null, so each ad is shown at
     * most once.
     */
    private AppOpenAd appOpenAd;
    /**
     * True from the load call until its callback runs, which blocks parallel app-open requests.
     */
    private boolean appOpenLoading;
    private InterstitialAd interstitialAd;
    private boolean interstitialLoading;
    /**
     * The preloaded native ad, destroyed and cleared in onLauncherDestroyed.
     */
    private NativeAdProvider nativeAdProvider;
    private boolean nativeLoading;
    /**
     * Set by setBannerSize; null means an adaptive size is computed on each request.
     */
    private AdSize bannerSize;
    /**
     * While true, showAppOpenAd skips the ad and goes straight to Launcher.
     */
    private boolean exitPending;

    public AdsManager(WeddingCardMakerApplication app) {
        this.app = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the tracked activity clears the pointer; destroying any other activity
                // leaves it in place.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    private boolean canRequestAds() {
        // A missing consent manager counts as no consent.
        return app.getConsentManager() != null && app.getConsentManager().canRequestAds();
    }

    /** Preloads the app-open ad and a native ad for the home screen. */
    public void loadAds() {
        loadAppOpenAd();
        preloadNativeAd();
    }

    private void loadAppOpenAd() {
        // Skips the request when consent is missing, an ad is already cached, or a load is already
        // running.
        if (!canRequestAds() || appOpenAd != null || appOpenLoading) {
            return;
        }
        appOpenLoading = true;
        AppOpenAd.load(app, app.getString(R.string.app_open_id), new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenLoading = false;
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // Clearing the flag on failure lets the next loadAppOpenAd call try again.
                        appOpenLoading = false;
                    }
                });
    }

    private void preloadNativeAd() {
        // There is no consent check here: loadNativeAd makes it and runs the failure runnable,
        // which resets nativeLoading.
        if (nativeAdProvider != null || nativeLoading) {
            return;
        }
        nativeLoading = true;
        // On success the ad is wrapped in a NativeAdProvider for getNativeAdProvider; on failure
        // only the flag is reset.
        loadNativeAd(app.getString(R.string.common_native_id), ad -> {
            nativeLoading = false;
            nativeAdProvider = new NativeAdProvider(ad);
        }, () -> nativeLoading = false);
    }

    /**
     * True only when there is neither a cached interstitial nor a load in progress.
     */
    public boolean shouldLoadInterstitial() {
        return interstitialAd == null && !interstitialLoading;
    }

    public void loadInterstitial() {
        if (!canRequestAds() || !shouldLoadInterstitial()) {
            return;
        }
        interstitialLoading = true;
        InterstitialAd.load(app, app.getString(R.string.interstitial_id), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialLoading = false;
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        interstitialLoading = false;
                    }
                });
    }

    public boolean isAppOpenAdAvailable() {
        return appOpenAd != null;
    }

    /** Shows the app-open ad; when it closes or cannot be shown, Launcher opens (the splash does not do it itself). */
    public void showAppOpenAd() {
        // Host and ad are copied into locals and the field is cleared before showing, so a second
        // call cannot show the same ad.
        final Activity host = currentActivity;
        final AppOpenAd ad = appOpenAd;
        appOpenAd = null;
        // A missing ad, no foreground activity or a pending exit each skip the ad, but Launcher
        // still opens.
        if (ad == null || host == null || exitPending) {
            openLauncher(host);
            return;
        }
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                openLauncher(host);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                openLauncher(host);
            }
        });
        ad.show(host);
    }

    /**
     * With no host, the application context starts Launcher and needs FLAG_ACTIVITY_NEW_TASK; with
     * a host, only a SplashActivity is finished afterwards.
     */
    private void openLauncher(Activity host) {
        Intent intent = new Intent(app, Launcher.class);
        if (host == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
            return;
        }
        host.startActivity(intent);
        if (host instanceof SplashActivity) {
            host.finish();
        }
    }

    /**
     * Shows a loaded interstitial, then runs the listener when it is closed. Without a loaded ad the listener
     * runs at once.
     */
    public void showInterstitial(AdCloseListener listener, int placement) {
        // Both fields are read into locals, so the callbacks below act on this ad and this host.
        final InterstitialAd ad = interstitialAd;
        final Activity host = currentActivity;
        if (ad == null || host == null) {
            if (listener != null) {
                listener.onAdClosed();
            }
            // A call with no ad to show still triggers a load, so a later call may find one ready.
            loadInterstitial();
            return;
        }
        // Cleared before show, so the ad is used once; afterInterstitial then requests a
        // replacement.
        interstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                afterInterstitial(listener);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                afterInterstitial(listener);
            }
        });
        ad.show(host);
    }

    /**
     * Shared by dismissal and show failure: the listener runs first, and then the next
     * interstitial is requested.
     */
    private void afterInterstitial(AdCloseListener listener) {
        if (listener != null) {
            listener.onAdClosed();
        }
        loadInterstitial();
    }

    /** The native ad loaded ahead by {@link #loadAds()}, or null when none is ready. */
    public NativeAdProvider getNativeAdProvider() {
        return nativeAdProvider;
    }

    public void loadNativeAd(String adUnitId, NativeAdCallback callback) {
        loadNativeAd(adUnitId, callback, null);
    }

    public void loadNativeAd(int position, String adUnitId, PositionedNativeAdCallback callback) {
        // The lambda captures position and passes it back with the ad; failures are not reported
        // to this caller.
        loadNativeAd(adUnitId, ad -> callback.onNativeAdLoaded(ad, position), null);
    }

    private void loadNativeAd(String adUnitId, NativeAdCallback callback, Runnable onFailure) {
        // Without consent no request is made, and only the failure runnable runs, synchronously.
        if (!canRequestAds()) {
            if (onFailure != null) {
                onFailure.run();
            }
            return;
        }
        // forNativeAd delivers each loaded ad to the callback, and the AdListener handles only
        // load failure.
        AdLoader loader = new AdLoader.Builder(app, adUnitId)
                .forNativeAd(callback::onNativeAdLoaded)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        if (onFailure != null) {
                            onFailure.run();
                        }
                    }
                })
                .build();
        loader.loadAd(new AdRequest.Builder().build());
    }

    /** Fills the ad_unified views from the ad; the media area gets heightPx. A null ad leaves the view as it is. */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView, int heightPx) {
        // A null NativeAdView also returns early.
        if (nativeAd == null || adView == null) {
            return;
        }
        TextView headline = adView.findViewById(R.id.ad_headline);
        TextView body = adView.findViewById(R.id.ad_body);
        TextView callToAction = adView.findViewById(R.id.ad_call_to_action);
        View media = adView.findViewById(R.id.ad_media);
        setText(headline, nativeAd.getHeadline());
        setText(body, nativeAd.getBody());
        setText(callToAction, nativeAd.getCallToAction());
        // The asset views are registered with the NativeAdView before setNativeAd, which is called
        // last.
        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        // A heightPx of zero or less keeps the media view's existing layout height.
        if (media != null && heightPx > 0) {
            ViewGroup.LayoutParams params = media.getLayoutParams();
            if (params != null) {
                params.height = heightPx;
                media.setLayoutParams(params);
            }
        }
        adView.setNativeAd(nativeAd);
    }

    private static void setText(TextView view, String text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        // A null text hides the view but keeps its space, because INVISIBLE is used and not GONE.
        view.setVisibility(text == null ? View.INVISIBLE : View.VISIBLE);
    }

    public void setBannerSize(AdSize size) {
        bannerSize = size;
    }

    /** The size set by the home screen, else an anchored adaptive size for the full screen width. */
    public AdSize getBannerAdSize() {
        if (bannerSize != null) {
            return bannerSize;
        }
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // The width is converted from pixels to dp: for example, 1080 px at density 2.625 gives
        // 411 dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(app, (int) (metrics.widthPixels / metrics.density));
    }

    /** While the exit screen is on its way no app-open ad is shown. */
    public void setExitPending(boolean pending) {
        exitPending = pending;
    }

    /**
     * Resets the exit flag, destroys the preloaded native ad and drops the cached app-open ad, so
     * the next loadAds fetches fresh ones.
     */
    public void onLauncherDestroyed() {
        exitPending = false;
        if (nativeAdProvider != null && nativeAdProvider.getNativeAd() != null) {
            nativeAdProvider.getNativeAd().destroy();
        }
        nativeAdProvider = null;
        appOpenAd = null;
    }

    /** Consent now allows ads: start the loads that were skipped. */
    public void onConsentUpdated() {
        // Starts the app-open and native preloads and the interstitial load; each is skipped if
        // already cached or loading.
        if (canRequestAds()) {
            loadAds();
            loadInterstitial();
        }
    }
}
