/*
 * Background job that cuts the traced region out of the activity's crop view, writes it as a PNG
 * into the app cache and returns its path to whoever started HandCropImageActivity. It reads and
 * writes the activity's fields only through that class's static accessors. doInBackground runs off
 * the UI thread and posts its toasts through runOnUiThread. onPostExecute then clears the task
 * slot, hides the progress bar and finishes with RESULT_OK. The cancel, error and post-execute
 * paths all clear the task slot, which lets another OK tap start a new crop.
 */
package quanero.apps.weddingcardmaker.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TaskRunner;

class CropTask extends TaskRunner.BackgroundTask<Boolean> {
    /**
     * Strong reference for the life of the task; the activity's onDestroy calls cancel on it.
     */
    final HandCropImageActivity activity;

    CropTask(HandCropImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // The OK handler only starts a crop while this slot is null.
        HandCropImageActivity.setTask(activity, null);
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        HandCropImageActivity.setTask(activity, null);
    }

    @Override
    public Boolean doInBackground() {
        try {
            if (HandCropImageActivity.getCropView(activity) != null) {
                HandCropImageActivity.setCroppedBitmap(activity, HandCropImageActivity.getCropView(activity).cropBitmap());
                if (HandCropImageActivity.getCroppedBitmap(activity) != null) {
                    // A fixed name, so each crop overwrites the previous result in the cache
                    // directory.
                    HandCropImageActivity.setResultFile(activity, new File(activity.getApplicationContext().getCacheDir(), "finalResult.png"));
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(HandCropImageActivity.getResultFile(activity));
                        // PNG is lossless, so the quality value of 100 has no effect. A false
                        // return is turned into an IOException so that the catch below clears the
                        // result file.
                        if (!HandCropImageActivity.getCroppedBitmap(activity).compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                            throw new IOException("PNG not written");
                        }
                        fileOutputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // No path goes back for a missing or partial file.
                        HandCropImageActivity.setResultFile(activity, null);
                    } finally {
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_crop), Toast.LENGTH_SHORT).show());
                }
            } else {
                activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.processing), Toast.LENGTH_SHORT).show());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always true, even after a failure; onPostExecute ignores the value and relies on whether
        // a result file was set.
        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        try {
            HandCropImageActivity.setTask(activity, null);
            HandCropImageActivity.getProgressBar(activity).setVisibility(View.GONE);
            Intent intent = new Intent();
            // If no result file was set because the crop view or bitmap was null or the write
            // failed, this throws. The exception is only printed, and the activity stays open.
            intent.putExtra("final_hand_crop", HandCropImageActivity.getResultFile(activity).getAbsolutePath());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
