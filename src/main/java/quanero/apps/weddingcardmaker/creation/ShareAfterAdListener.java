/*
 * Carries the fragment and the tapped holder into the ad-close callback, then builds the share
 * Intent from the fragment's current mediaList.
 */
package quanero.apps.weddingcardmaker.creation;

import android.content.Intent;
import android.os.Bundle;

import quanero.apps.weddingcardmaker.activities.MyShareActivity;
import quanero.apps.weddingcardmaker.ads.AdsManager;

/**
 * Opens the share screen for the tapped image once the interstitial closes. The result returns to
 * the fragment's onActivityResult under request 12345.
 */
class ShareAfterAdListener implements AdsManager.AdCloseListener {

    final CreationFragment fragment;
    final CreationFragment.ImageAdapter imageAdapter;
    final CreationFragment.ImageAdapter.ImageViewHolder holder;

    ShareAfterAdListener(CreationFragment fragment, CreationFragment.ImageAdapter imageAdapter, CreationFragment.ImageAdapter.ImageViewHolder holder) {
        this.fragment = fragment;
        this.imageAdapter = imageAdapter;
        this.holder = holder;
    }

    @Override
    public void onAdClosed() {
        try {
            // The position is read from the holder only when the ad closes. The "position" extra
            // is 1-based, so the first card sends 1.
            Intent intent = new Intent(fragment.getContextRef().get(), MyShareActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("media_object", fragment.getMediaList().get(holder.getAdapterPosition()));
            // The whole current list is sent as media_object_paths, next to the tapped item.
            bundle.putParcelableArrayList("media_object_paths", fragment.getMediaList());
            intent.putExtra("isFrom", false);
            intent.putExtra("isCreationFrames", false);
            intent.putExtra("position", (holder.getAdapterPosition() + 1));
            intent.putExtras(bundle);
            fragment.startActivityForResult(intent, 12345);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
