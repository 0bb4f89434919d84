/*
 * Sizes the video-maker screen's sticker container after the layout has been measured, and in the
 * square case starts a banner request. onGlobalLayout picks a 3:5 shape when the card mode is 2
 * and otherwise a square as wide as the screen. In both cases it centres the container above the
 * bottom row and then unregisters itself. loadBannerAd, posted to the banner container, reserves
 * the banner height and creates an AdView stored on the activity. VideoMakerBannerAdListener then
 * puts that AdView into the container when the load succeeds.
 */
package quanero.apps.weddingcardmaker.activities;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;

/**
 * Runs once per layout of the owner's screen to size the sticker container and, in the square
 * case, start a banner load. Every piece of state is read and written through static accessors on
 * the owning activity.
 */
class VideoMakerBannerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * owner is the activity whose state every accessor reads and writes; layout is the view whose
     * ViewTreeObserver this listener is registered on and later removed from.
     */
    VideoMakerBannerLayoutListener(InvitationVideoMakerActivity activity, RelativeLayout layout) {
        this.owner = activity;
        this.layout = layout;
    }
    /**
     * A null banner size means no banner: the banner container is hidden instead of being sized
     * for an ad.
     */
    private void loadBannerAd() {
        // The size comes from the shared ads manager: the size stored by the home screen, else an
        // adaptive size for the screen width.
        AdSize size = WeddingCardMakerApplication.getInstance().getAdsManager().getBannerAdSize();
        if (size != null) {
            // The container's height is set to the banner height in pixels before the AdView
            // exists, so the space is reserved before the ad arrives.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) InvitationVideoMakerActivity.getBannerContainer(owner).getLayoutParams();
            layoutParams.height = size.getHeightInPixels(owner.getApplicationContext());
            InvitationVideoMakerActivity.getBannerContainer(owner).setLayoutParams(layoutParams);
            // The new AdView is stored on the activity first, because every following line and the
            // ad listener reach it through getAdView.
            InvitationVideoMakerActivity.setAdView(owner,new AdView(owner.getApplicationContext()));
            // Unit id, size and listener are all set before loadAd, which uses them.
            InvitationVideoMakerActivity.getAdView(owner).setAdUnitId(owner.getString(R.string.banner_id));
            InvitationVideoMakerActivity.getAdView(owner).setAdSize(size);
            // The ad listener keeps this object so it can reach owner when the ad arrives.
            InvitationVideoMakerActivity.getAdView(owner).setAdListener(new VideoMakerBannerAdListener(this));
            AdRequest request = new AdRequest.Builder().build();
            InvitationVideoMakerActivity.getAdView(owner).loadAd(request);
        } else {
            InvitationVideoMakerActivity.getBannerContainer(owner).setVisibility(View.GONE);
        }
    }
    @Override
    public void onGlobalLayout() {
        try {
            // Stores the ad_view_container view on the activity before any sizing below.
            InvitationVideoMakerActivity.setAdContainer(owner,owner.findViewById(R.id.ad_view_container));
            Resources resources = owner.getResources();
            // widthPixels is the full screen width in pixels and is the starting width in both
            // branches.
            DisplayMetrics metrics = resources.getDisplayMetrics();
            if (InvitationVideoMakerActivity.getCardMode(owner) == 2) {
                // 3:5 container, limited by the measured height of the sticker container
                InvitationVideoMakerActivity.getBannerContainer(owner).setVisibility(View.GONE);
                // For example, a 1080 px screen gives a width of 1080 and then a height of 1080 *
                // 5 / 3 = 1800.
                InvitationVideoMakerActivity.setContainerWidth(owner,metrics.widthPixels);
                // Multiplying before dividing keeps the integer result exact where possible: 1000
                // * 5 / 3 = 1666, while 1000 / 3 * 5 = 1665.
                InvitationVideoMakerActivity.setContainerHeight(owner,(InvitationVideoMakerActivity.getContainerWidth(owner))*5/3);
                // When the 5/3 height exceeds the measured sticker container, the height is capped
                // to it and the width recomputed as three fifths of it. For example, 1500 * 3 / 5
                // = 900.
                if (InvitationVideoMakerActivity.getContainerHeight(owner) > InvitationVideoMakerActivity.getStickerContainer(owner).getMeasuredHeight()) {
                    InvitationVideoMakerActivity.setContainerHeight(owner,InvitationVideoMakerActivity.getStickerContainer(owner).getMeasuredHeight());
                    InvitationVideoMakerActivity.setContainerWidth(owner,InvitationVideoMakerActivity.getContainerHeight(owner) * 3/5);
                }
                // Reads the values after the adjustments above, so those setters must run first.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(InvitationVideoMakerActivity.getContainerWidth(owner), InvitationVideoMakerActivity.getContainerHeight(owner));
                // The sticker container is centred in its parent but kept above the
                // bottom_linear_layout row.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_linear_layout);
                InvitationVideoMakerActivity.getStickerContainer(owner).setLayoutParams(layoutParams);
            } else {
                // square container as wide as the screen
                InvitationVideoMakerActivity.setFallbackWidth(owner,metrics.widthPixels);
                // Width and height both come from getFallbackWidth, after setFallbackWidth
                // has stored the screen width.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(InvitationVideoMakerActivity.getFallbackWidth(owner), InvitationVideoMakerActivity.getFallbackWidth(owner));
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_linear_layout);
                InvitationVideoMakerActivity.getStickerContainer(owner).setLayoutParams(layoutParams);
                // Consent is checked here; loadBannerAd itself checks only whether a banner size
                // exists.
                if (WeddingCardMakerApplication.getInstance().getConsentManager().canRequestAds()) {
                    // Posting defers the load until after this layout pass. Only this branch loads
                    // a banner, and only with consent. The card-mode-2 branch hides the container.
                    InvitationVideoMakerActivity.getBannerContainer(owner).post(this::loadBannerAd);
                }
            }
            // Removing the listener keeps this to a single run. If anything above throws, this
            // line is skipped and the listener runs again on the next layout.
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } catch (Exception exception) {
            // Any failure is logged and swallowed, so the layout pass continues.
            exception.printStackTrace();
        }
    }

    /**
     * The view whose ViewTreeObserver carries this listener.
     */
    final RelativeLayout layout;
    /**
     * The activity passed to every static accessor, which also serves as Context for resources,
     * strings and findViewById.
     */
    final InvitationVideoMakerActivity owner;
}
