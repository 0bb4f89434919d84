/*
 * Loads a banner ad into the activity's ad container some time after the grid is set up.
 * ImageDownloadObserver posts it with a 2 s delay. run checks ad consent, stores the container on
 * the activity and posts loadBanner to that view's message queue. loadBanner sizes the container
 * to the banner and stores the new AdView on the activity, where onDestroy destroys it.
 */
package quanero.apps.weddingcardmaker.activities;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;

import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.getAdContainer;
import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.getBannerAdView;
import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.setAdContainer;
import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.setBannerAdView;

class BannerAdLoader implements Runnable {

    /**
     * Gives access to the activity for views, strings and context.
     */
    final ImageDownloadObserver observer;

    BannerAdLoader(ImageDownloadObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        // Without ad consent nothing is looked up or loaded, and the container keeps its layout
        // size.
        if (WeddingCardMakerApplication.getInstance().getConsentManager().canRequestAds()) {
            setAdContainer(observer.activity, observer.activity.findViewById(R.id.ad_view_container));
            getAdContainer(observer.activity).post(this::loadBanner);
        }
    }

    private void loadBanner() {
        AdSize adSize = WeddingCardMakerApplication.getInstance().getAdsManager().getBannerAdSize();
        if (adSize != null) {
            // The cast requires the container's parent to be a RelativeLayout. The container's
            // height is set to the banner height in pixels.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getAdContainer(observer.activity).getLayoutParams();
            params.height = adSize.getHeightInPixels(observer.activity.getApplicationContext());
            getAdContainer(observer.activity).setLayoutParams(params);
            setBannerAdView(observer.activity, new AdView(observer.activity.getApplicationContext()));
            getBannerAdView(observer.activity).setAdUnitId(observer.activity.getString(R.string.banner_id));
            getBannerAdView(observer.activity).setAdSize(adSize);
            getBannerAdView(observer.activity).setAdListener(new GridBannerAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            getBannerAdView(observer.activity).loadAd(adRequest);
        } else {
            // No banner size means no banner, so the empty container is taken out of layout.
            getAdContainer(observer.activity).setVisibility(View.GONE);
        }
    }
}
