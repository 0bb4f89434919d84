/*
 * Runs once after a layout pass to size the card area and, in portrait, to start a banner load. In
 * landscape the ad container is hidden and the content area is fitted at 3:5 inside the measured
 * layout. In portrait the content area is a square as wide as the screen, and the banner load is
 * posted only when the consent manager allows ad requests. loadBannerAd sizes the container to the
 * banner, stores a new AdView on the activity and gives it a BannerAdListener, which places the
 * view once the ad loads.
 */
package quanero.apps.weddingcardmaker.activities;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;

class BannerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final InvitationEditActivity activity;
    final RelativeLayout layout;

    BannerLayoutListener(InvitationEditActivity activity, RelativeLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onGlobalLayout() {
        try {
            // The container is looked up here because both branches below use it.
            InvitationEditActivity.setAdContainer(activity, activity.findViewById(R.id.ad_view_container));
            if (InvitationEditActivity.getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE){
                // Landscape: no banner, card area kept at 3:5 within the available height
                InvitationEditActivity.getAdContainer(activity).setVisibility(View.GONE);
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                // Height is derived from the screen width. For example, a width of 1080 gives
                // 1800. If the layout measures only 1500, the cap below sets height to 1500 and
                // width to 1500 * 3/5 = 900.
                int height = width * 5/3;
                if (height > layout.getMeasuredHeight()){
                    height = layout.getMeasuredHeight();
                    width = height * 3/5;
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.addRule(RelativeLayout.ABOVE,R.id.bottom_linear_layout);
                InvitationEditActivity.getContentLayout(activity).setLayoutParams(params);
            } else {
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                int height = width;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.addRule(RelativeLayout.ABOVE,R.id.bottom_linear_layout);
                InvitationEditActivity.getContentLayout(activity).setLayoutParams(params);
                if (WeddingCardMakerApplication.getInstance().getConsentManager().canRequestAds()) {
                    // post runs loadBannerAd later on the UI thread, not inside this layout
                    // callback.
                    InvitationEditActivity.getAdContainer(activity).post(this::loadBannerAd);
                }
            }
            // Removing the listener makes the sizing run once. If an earlier line throws, this
            // line is skipped and the listener runs again on the next layout.
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void loadBannerAd(){
        AdSize adSize = WeddingCardMakerApplication.getInstance().getAdsManager().getBannerAdSize();
        // With no banner size, no ad view is created and the container is hidden instead.
        if (adSize != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) InvitationEditActivity.getAdContainer(activity).getLayoutParams();
            // The container height is set to the banner's pixel height, so the reserved space
            // matches the ad.
            params.height = adSize.getHeightInPixels(activity.getApplicationContext());
            InvitationEditActivity.getAdContainer(activity).setLayoutParams(params);
            // The AdView is stored on the activity so that BannerAdListener can read it back
            // through getAdView.
            InvitationEditActivity.setAdView(activity, new AdView(activity.getApplicationContext()));
            InvitationEditActivity.getAdView(activity).setAdUnitId(activity.getString(R.string.banner_id));
            InvitationEditActivity.getAdView(activity).setAdSize(adSize);
            InvitationEditActivity.getAdView(activity).setAdListener(new BannerAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            InvitationEditActivity.getAdView(activity).loadAd(adRequest);
        } else {
            InvitationEditActivity.getAdContainer(activity).setVisibility(View.GONE);
        }
    }

}
