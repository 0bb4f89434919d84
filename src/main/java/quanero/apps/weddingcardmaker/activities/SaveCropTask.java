/*
 * Builds the framed crop away from the main thread and hands its file path back to the activity.
 * doInBackground draws the activity's image with myView's current image matrix into a bitmap the
 * size of the mask. It erases everything outside the shape, draws the selected frame over the
 * result and writes it as a PNG in the cache directory. onPostExecute clears saveTask, hides the
 * progress bar and finishes the activity with the path, and onCancelled and onError also clear
 * saveTask.
 */
package quanero.apps.weddingcardmaker.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import quanero.apps.weddingcardmaker.TaskRunner;

class SaveCropTask extends TaskRunner.BackgroundTask<Boolean> {

    /**
     * Every input to the composite is read from this activity's fields, and the output file is
     * written back to its resultFile.
     */
    final CropImageActivityLandScape activity;

    SaveCropTask(CropImageActivityLandScape activity) {
        this.activity = activity;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        this.activity.saveTask = null;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        this.activity.saveTask = null;
    }

    /**
     * Returns true even when compositing or writing failed, because those exceptions are caught
     * here. onPostExecute therefore always runs afterwards.
     */
    @Override
    public Boolean doInBackground() {
        try {
            Bitmap frameBitmap = BitmapFactory.decodeResource(this.activity.getResources(), this.activity.frameIds[this.activity.selectedIndex]);
            // The output takes the mask's size, which is the cropSize square, for example 600 by
            // 600.
            Bitmap croppedImage = Bitmap.createBitmap(this.activity.maskBitmap.getWidth(), this.activity.maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // Draw the image as positioned in the view, then cut away everything outside the shape
            Canvas canvas = new Canvas(croppedImage);
            // Using the view's image matrix keeps the picture's position and scale exactly as the
            // user placed it on screen.
            canvas.drawBitmap(this.activity.sourceBitmap, this.activity.myView.getImageMatrix(), null);
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(this.activity.maskBitmap, null, new Rect(0, 0, croppedImage.getWidth(), croppedImage.getHeight()), paint);
            // Put the frame on top of the cropped image
            Bitmap result = Bitmap.createBitmap(croppedImage.getWidth(), croppedImage.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasFinal = new Canvas(result);
            canvasFinal.drawBitmap(croppedImage, 0, 0, null);
            canvasFinal.drawBitmap(frameBitmap, null, new Rect(0, 0, croppedImage.getWidth(), croppedImage.getHeight()), null);
            // Which of the two cache file names is used depends only on imageNo, so a later save
            // with the same imageNo overwrites the earlier file.
            if (this.activity.imageNo == 1) {
                this.activity.resultFile = new File(this.activity.getApplicationContext().getCacheDir(), "result3.png");
            } else
                this.activity.resultFile = new File(this.activity.getApplicationContext().getCacheDir(), "result5.png");

            FileOutputStream ostream = null;
            try {
                ostream = new FileOutputStream(this.activity.resultFile);
                // compress reports failure by returning false rather than throwing, so that case
                // is turned into an IOException and takes the same path as a write error.
                if (!result.compress(Bitmap.CompressFormat.PNG, 100, ostream)) {
                    throw new IOException("PNG not written");
                }
                ostream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // No path goes back for a missing or partial file.
                this.activity.resultFile = null;
            } finally {
                try {
                    if (ostream != null) {
                        ostream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        try {
            // saveTask is cleared first, so the done button can start a new save even if a later
            // step here throws.
            this.activity.saveTask = null;
            this.activity.progressBar.setVisibility(View.GONE);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("final", this.activity.resultFile.getAbsolutePath());
            this.activity.setResult(Activity.RESULT_OK, resultIntent);
            this.activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
