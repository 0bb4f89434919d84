package quanero.apps.weddingcardmaker.activities;

import u7.a_2;

/**
 * Completion re-posts whatever runnable is stored as pending. Values and errors are ignored.
 */
class ShowAfterLoadCallback extends a_2<Boolean> {
    final LoadBannerRunnable loadBannerRunnable;
    ShowAfterLoadCallback(LoadBannerRunnable loadBannerRunnable) { this.loadBannerRunnable = loadBannerRunnable; }

    @Override
    public void a() {
        try {
            // With ShowLoadingRunnable's LoadBannerRunnable stored as pending, each completion
            // schedules another load 12 ms later.
            InvitationVideoMakerActivity.getMainHandler(loadBannerRunnable.loadingRunnable.owner).postDelayed(InvitationVideoMakerActivity.getPendingRunnable(loadBannerRunnable.loadingRunnable.owner), 12);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    @Override
    public void d(Boolean value) { }
    @Override
    public void onError(Throwable error) { }
    @Override
    protected void e() { super.e(); }
}
