/*
 * Starts the frame-encoding pipeline: each item from the activity's frame steps triggers one
 * encodeFrameStep call on an io thread. The results reach a RepostPendingCallback built around
 * this runnable, on the main thread. The subscription joins the activity's disposables, so
 * disposing them ends it.
 */
package quanero.apps.weddingcardmaker.activities;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Subscribes to the frame steps and hands completion to RepostPendingCallback.
 */
class FrameStepRunnable implements Runnable {
    /**
     * Its owner is the activity passed to the static helpers that run each step.
     */
    final ShowLoadingRunnable loadingRunnable;

    /**
     * The item is ignored; every item runs one frame step of the activity.
     */
    private Boolean encodeFrame(String step) {
        return InvitationVideoMakerActivity.encodeFrameStep(loadingRunnable.owner);
    }
    FrameStepRunnable(ShowLoadingRunnable loadingRunnable) {
        this.loadingRunnable = loadingRunnable;
    }
    @Override
    public void run() {
        try {
            // runs the frame steps off the main thread; the callback re-posts the pending runnable
            InvitationVideoMakerActivity.getDisposables(loadingRunnable.owner).add(InvitationVideoMakerActivity.getFrameSteps().map(this::encodeFrame).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new RepostPendingCallback(this)));
        } catch (Exception exception) {
            // A failure while setting up the subscription is only printed, and then nothing is
            // subscribed.
            exception.printStackTrace();
        }
    }
}
