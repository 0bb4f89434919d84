/*
 * When a banner finishes loading, puts the activity's ad view into the activity's ad container and
 * plays a slide-down animation on it. It is attached by BannerLayoutListener.loadBannerAd and
 * reaches the activity through that listener's field.
 */
package quanero.apps.weddingcardmaker.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdListener;

import quanero.apps.weddingcardmaker.R;

class BannerAdListener extends AdListener {

    final BannerLayoutListener listener;

    BannerAdListener(BannerLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        // Emptying the container first means the ad view is its only child, even if it was added
        // before.
        InvitationEditActivity.getAdContainer(listener.activity).removeAllViews();
        Animation animation = AnimationUtils.loadAnimation(listener.activity.getApplicationContext(),R.anim.banner_slide_down);
        InvitationEditActivity.getAdView(listener.activity).setVisibility(View.INVISIBLE);
        InvitationEditActivity.getAdContainer(listener.activity).addView(InvitationEditActivity.getAdView(listener.activity));
        InvitationEditActivity.getAdView(listener.activity).setVisibility(View.VISIBLE);
        InvitationEditActivity.getAdView(listener.activity).startAnimation(animation);
    }

}
