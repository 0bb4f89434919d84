package quanero.apps.weddingcardmaker.activities;

/**
 * Resets the activity's date and transient state, shows the dialog, then starts the frame-step
 * runnable.
 */
class ShowLoadingRunnable implements Runnable {
    final InvitationVideoMakerActivity owner;

    ShowLoadingRunnable(InvitationVideoMakerActivity owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        InvitationVideoMakerActivity.setPickingDate(owner,false);
        InvitationVideoMakerActivity.resetTransientState(owner);
        try {
            // The dialog may be null; show() is called only when it exists and is not already
            // showing.
            if (InvitationVideoMakerActivity.getDialog(owner) != null) {
                if (!InvitationVideoMakerActivity.getDialog(owner).isShowing()) {
                    InvitationVideoMakerActivity.getDialog(owner).show();
                }
            }
            // Stored as the pending runnable so RepostPendingCallback can re-post the same
            // instance later.
            InvitationVideoMakerActivity.setPendingRunnable(owner,new FrameStepRunnable(this));
            InvitationVideoMakerActivity.getMainHandler(owner).postDelayed(InvitationVideoMakerActivity.getPendingRunnable(owner), 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
