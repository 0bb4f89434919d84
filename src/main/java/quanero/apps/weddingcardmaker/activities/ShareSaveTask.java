/*
 * Saves the edited card bitmap to the gallery on a worker thread. On success it shows an
 * interstitial and, once the interstitial closes, opens MyShareActivity for the saved item. The
 * activity's pending task slot is cleared on completion, on error and on cancel. The saved Uri is
 * written into uris[0] so that onPostExecute can read it after doInBackground returns.
 */
package quanero.apps.weddingcardmaker.activities;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;
import quanero.apps.weddingcardmaker.MediaFileUtils;
import quanero.apps.weddingcardmaker.TaskRunner;
import quanero.apps.weddingcardmaker.media.Media;

class ShareSaveTask extends TaskRunner.BackgroundTask<Boolean> {

    final InvitationEditActivity activity;
    final Uri[] uris;
    final Bitmap bitmap;
    final long timestamp;

    ShareSaveTask(InvitationEditActivity activity, Uri[] uris, Bitmap bitmap, long timestamp) {
        this.activity = activity;
        this.uris = uris;
        this.bitmap = bitmap;
        this.timestamp = timestamp;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        InvitationEditActivity.setPendingTask(activity, null);
    }

    @Override
    public void onError(Throwable error) {
        super.onError(error);
        InvitationEditActivity.setPendingTask(activity, null);
    }

    @Override
    public Boolean doInBackground() {
        // saveBitmapToGallery may leave uris[0] null, and onPostExecute then skips sharing.
        uris[0] = MediaFileUtils.saveBitmapToGallery(InvitationEditActivity.getActivityRef(activity).get(), InvitationEditActivity.getSaveLabel(activity), bitmap, timestamp);
        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        try {
            InvitationEditActivity.setPendingTask(activity, null);
            if (uris[0] != null) {
                Media media = new Media();
                media.setUri(uris[0].toString());
                // The same timestamp passed to saveBitmapToGallery also names the shared item.
                media.setName(timestamp + ".jpg");
                // parseId reads the Uri's trailing numeric segment as the id. If there is none it
                // throws, and the catch below handles it.
                media.setId(ContentUris.parseId(uris[0]));
                // shareMedia runs from the interstitial's close callback, so the share screen
                // opens only after the ad step ends.
                WeddingCardMakerApplication.getInstance().getAdsManager().showInterstitial(() -> shareMedia(media),1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the share screen with the Media object under media_object and with isFrom set to true.
     */
    private void shareMedia(Media media) {
        try {
            Intent intent = new Intent(activity.getApplicationContext(), MyShareActivity.class);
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
