/*
 * An Rx observer that drives a repeating loop: each completion re-posts the owner activity's
 * pending runnable on its main handler 12 ms later. Emitted values are ignored.
 */
package quanero.apps.weddingcardmaker.activities;

import io.reactivex.observers.DisposableObserver;

class RepostPendingCallback extends DisposableObserver<Boolean> {
    final FrameStepRunnable frameStep;
    RepostPendingCallback(FrameStepRunnable frameStep) { this.frameStep = frameStep; }

    @Override
    public void onComplete() {
        try {
            // With ShowLoadingRunnable's FrameStepRunnable stored as pending, each completion
            // schedules another load 12 ms later.
            InvitationVideoMakerActivity.getMainHandler(frameStep.loadingRunnable.owner).postDelayed(InvitationVideoMakerActivity.getPendingRunnable(frameStep.loadingRunnable.owner), 12);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    @Override
    public void onNext(Boolean value) { }
    /**
     * Errors are swallowed, and an erroring stream never completes, so the re-posting stops.
     */
    @Override
    public void onError(Throwable error) { }
    @Override
    protected void onStart() { super.onStart(); }
}
