/*
 * When the ad closes, opens LandScapeMyShareActivity for the saved image. It passes a Media object
 * built from the uri and timestamp under media_object, together with isFrom set to true.
 */
package quanero.apps.weddingcardmaker.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import quanero.apps.weddingcardmaker.ads.AdsManager;
import quanero.apps.weddingcardmaker.media.Media;

class ShareAfterAdListener implements AdsManager.AdCloseListener {

    final InvitationLandscapeEditActivity activity;
    final Uri uri;
    final long timestamp;

    ShareAfterAdListener(InvitationLandscapeEditActivity activity, Uri uri, long timestamp) {
        this.activity = activity;
        this.uri = uri;
        this.timestamp = timestamp;
    }

    @Override
    public void onAdClosed() {
        try {
            Media media = new Media();
            media.setUri(uri.toString());
            // The name comes from the timestamp, so 42 gives "42.jpg". Unlike ShareSaveTask, no
            // media id is set.
            media.setName(timestamp + ".jpg");
            Intent intent = new Intent(activity.getApplicationContext(), LandScapeMyShareActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("media_object", media);
            intent.putExtras(bundle);
            intent.putExtra("isFrom", true);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
