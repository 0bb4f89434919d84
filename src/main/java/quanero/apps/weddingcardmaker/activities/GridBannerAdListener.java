/*
 * Puts the banner on screen each time an ad loads. The activity's ad container is cleared, the
 * banner view is added hidden, then made visible and slid in. The container and banner are looked
 * up through the loader's observer activity on every call.
 */
package quanero.apps.weddingcardmaker.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdListener;

import quanero.apps.weddingcardmaker.R;

import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.getAdContainer;
import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.getBannerAdView;

/**
 * Adds the banner to its container only after an ad has loaded, so the container stays empty on
 * failure.
 */
class GridBannerAdListener extends AdListener {

    /**
     * Leads, via its observer, to the activity whose container and banner view are used.
     */
    final BannerAdLoader loader;

    GridBannerAdListener(BannerAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();

        // Detaches the banner left by an earlier load, since adding a view that still has a parent
        // throws.
        getAdContainer(loader.observer.activity).removeAllViews();
        // The animation is loaded afresh from the application context on every load.
        Animation anim = AnimationUtils.loadAnimation(
                loader.observer.activity.getApplicationContext(),
                R.anim.banner_slide_down
        );

        // Hidden while being added, then shown with the slide-down animation.
        getBannerAdView(loader.observer.activity).setVisibility(View.INVISIBLE);
        getAdContainer(loader.observer.activity).addView(getBannerAdView(loader.observer.activity));
        getBannerAdView(loader.observer.activity).setVisibility(View.VISIBLE);
        getBannerAdView(loader.observer.activity).startAnimation(anim);
    }
}
