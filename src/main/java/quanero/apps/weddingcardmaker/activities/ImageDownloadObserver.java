/*
 * Receives the single result of prepareImageData on the main thread and turns it into UI work. The
 * spinner shows when the subscription starts, and native ads are requested when the result
 * arrives. On completion the grid is scheduled after 1.5 s and the banner loader after 2 s, so the
 * banner comes after the grid.
 */
package quanero.apps.weddingcardmaker.activities;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import quanero.apps.weddingcardmaker.NetworkUtils;

import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.getProgressBar;
import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.refreshNativeAds;
import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.scheduleGridSetup;

// Shows the grid and the banner ad once the image data has been prepared
class ImageDownloadObserver extends io.reactivex.observers.DisposableObserver<String> {
    final ShapeImagesActivityDownloadMain activity;

    ImageDownloadObserver(ShapeImagesActivityDownloadMain activity) {
        this.activity = activity;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Runs when the subscription starts, before prepareImageData begins on the io thread.
            getProgressBar(activity).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onNext(String ignored) {
        // Offline, the ad slots keep the filler ad (or null) placed during preparation.
        if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            refreshNativeAds(activity);
        }
    }

    @Override
    public void onError(Throwable err) {
        // The grid and banner still come up (and the spinner goes), with whatever was prepared.
        err.printStackTrace();
        onComplete();
    }

    @Override
    public void onComplete() {
        try {
            scheduleGridSetup(activity);
            new Handler(Looper.getMainLooper()).postDelayed(new BannerAdLoader(this), 2000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
