/*
 * Slides in the video-maker banner once its load succeeds: it empties the banner container, adds
 * the AdView that the layout listener created and stored on the owning activity, and starts the
 * banner_slide_down animation on it. Every view is reached through static accessors on the
 * activity, using the layout listener's owner.
 */
package quanero.apps.weddingcardmaker.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdListener;

import quanero.apps.weddingcardmaker.R;

/**
 * Shows the banner inside the banner container once it has loaded.
 */
class VideoMakerBannerAdListener extends AdListener {
    /**
     * Kept only to reach its owner field, because every view accessor takes the activity.
     */
    final VideoMakerBannerLayoutListener layoutListener;

    VideoMakerBannerAdListener(VideoMakerBannerLayoutListener layoutListener) {
        super();
        this.layoutListener = layoutListener;
    }
    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        // Clears earlier children so the AdView is the container's only child.
        InvitationVideoMakerActivity.getBannerContainer(layoutListener.owner).removeAllViews();
        // Loaded before the views change, but started only after the AdView is in the container
        // and visible.
        Animation animation = AnimationUtils.loadAnimation(layoutListener.owner.getApplicationContext(), R.anim.banner_slide_down);
        InvitationVideoMakerActivity.getAdView(layoutListener.owner).setVisibility(View.INVISIBLE);
        // The AdView is added to the container only after a successful load, so an ad that fails to
        // load never takes up the slot.
        InvitationVideoMakerActivity.getBannerContainer(layoutListener.owner).addView(InvitationVideoMakerActivity.getAdView(layoutListener.owner));
        InvitationVideoMakerActivity.getAdView(layoutListener.owner).setVisibility(View.VISIBLE);
        InvitationVideoMakerActivity.getAdView(layoutListener.owner).startAnimation(animation);
    }
}
