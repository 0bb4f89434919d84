package quanero.apps.weddingcardmaker.activities;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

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
            InvitationVideoMakerActivity.getDisposables(loadingRunnable.owner).add((Disposable) InvitationVideoMakerActivity.getFontOptions().map(this::lookupFlag).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ShowAfterLoadCallback(this)));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
