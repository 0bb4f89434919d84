package quanero.apps.weddingcardmaker.activities;

import disposables.b_2;

/**
 * Subscribes to the font options and hands completion to ShowAfterLoadCallback.
 */
class LoadBannerRunnable implements Runnable {
    final ShowLoadingRunnable loadingRunnable;

    /**
     * The key is ignored; every item maps to the activity's single flag.
     */
    private Boolean lookupFlag(String key) {
        return InvitationVideoMakerActivity.isFlagEnabled(loadingRunnable.owner);
    }
    LoadBannerRunnable(ShowLoadingRunnable loadingRunnable) {
        this.loadingRunnable = loadingRunnable;
    }
    @Override
    public void run() {
        try {
            // maps the options to the flag on the given schedulers; the callback re-posts the pending runnable
            InvitationVideoMakerActivity.getDisposables(loadingRunnable.owner).a((b_2) InvitationVideoMakerActivity.getFontOptions().d(this::lookupFlag).h(w7.a_2.a()).e(i7.a_2.a()).i(new ShowAfterLoadCallback(this)));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
