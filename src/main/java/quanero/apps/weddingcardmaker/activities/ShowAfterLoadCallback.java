package quanero.apps.weddingcardmaker.activities;

import io.reactivex.observers.DisposableObserver;

/**
 * Completion re-posts whatever runnable is stored as pending. Values and errors are ignored.
 */
class ShowAfterLoadCallback extends DisposableObserver<Boolean> {
    final LoadBannerRunnable loadBannerRunnable;
    ShowAfterLoadCallback(LoadBannerRunnable loadBannerRunnable) { this.loadBannerRunnable = loadBannerRunnable; }

    @Override
    public void onComplete() {
        try {
            // With ShowLoadingRunnable's LoadBannerRunnable stored as pending, each completion
            // schedules another load 12 ms later.
            InvitationVideoMakerActivity.getMainHandler(loadBannerRunnable.loadingRunnable.owner).postDelayed(InvitationVideoMakerActivity.getPendingRunnable(loadBannerRunnable.loadingRunnable.owner), 12);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    @Override
    public void onNext(Boolean value) { }
    @Override
    public void onError(Throwable error) { }
    @Override
    protected void onStart() { super.onStart(); }
}
