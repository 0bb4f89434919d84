/*
 * Handles banner ad callbacks for CreationDisplay. When an ad finishes loading, it places the
 * activity's AdView into the ad container and slides it in, reaching both views through the
 * activity's static accessors.
 */
package quanero.apps.weddingcardmaker.creation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdListener;

import quanero.apps.weddingcardmaker.R;

class BannerAdListener extends AdListener {

    final CreationDisplay creationDisplay;

    BannerAdListener(CreationDisplay creationDisplay) {
        super();
        this.creationDisplay = creationDisplay;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();

        // Clearing the container first leaves the AdView as its only child. The view is added
        // invisible and made visible just before the slide-down animation starts.
        CreationDisplay.getAdContainer(creationDisplay).removeAllViews();
        Animation slideDownAnimation = AnimationUtils.loadAnimation(creationDisplay.getApplicationContext(), R.anim.banner_slide_down);

        CreationDisplay.getAdView(creationDisplay).setVisibility(View.INVISIBLE);
        CreationDisplay.getAdContainer(creationDisplay).addView(CreationDisplay.getAdView(creationDisplay));
        CreationDisplay.getAdView(creationDisplay).setVisibility(View.VISIBLE);
        CreationDisplay.getAdView(creationDisplay).startAnimation(slideDownAnimation);
    }
}
