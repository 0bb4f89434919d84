/*
 * Renders and saves the framed photo for CropImageActivity. doInBackground draws cropBitmap
 * through cropView's image matrix onto a square the size of resultBitmap, uses resultBitmap to cut
 * it to the shape, lays the frame drawable on top and writes a PNG to the cache directory,
 * recording that file in the activity. onPostExecute returns the path as the "final" extra with
 * RESULT_OK and finishes the activity. onPostExecute, onCancelled and onError all clear cropTask,
 * so Done can start again.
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

class CropSaveTask extends TaskRunner.BackgroundTask<Boolean> {
    /**
     * Strong reference to the activity; all of its state is reached through CropImageActivity's
     * static accessors.
     */
    final CropImageActivity owner;

    CropSaveTask(CropImageActivity owner) {
        super();
        this.owner = owner;
    }

    /**
     * Clearing cropTask here and in onError lets Done start a new save.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
        CropImageActivity.setCropTask(owner, null);
    }

    @Override
    public void onError(Throwable t) {
        super.onError(t);
        CropImageActivity.setCropTask(owner, null);
    }

    @Override
    public Boolean doInBackground() {

        try {

            // The frame drawable for the selected shape, drawn last on top.
            Bitmap frameBitmap = BitmapFactory.decodeResource(owner.getResources(), CropImageActivity.getFrameResIds(owner)[CropImageActivity.getSelectedIndex(owner)]);

            // If no stencil was built, resultBitmap is null, so this throws; the outer catch logs
            // it and resultFile keeps its earlier value.
            Bitmap frameCroppedBitmap = Bitmap.createBitmap(CropImageActivity.getResultBitmap(owner).getWidth(), CropImageActivity.getResultBitmap(owner).getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(frameCroppedBitmap);


            // The image matrix places the photo at its current position in cropView's coordinates.
            canvas.drawBitmap(CropImageActivity.getCropBitmap(owner), CropImageActivity.getCropView(owner).getImageMatrix(), null);

            // Apply the mask to cut out the shape from the crop image
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // The photo keeps alpha equal to its own alpha times the mask's alpha: a mask pixel at
            // 0.5 leaves the photo at half opacity there.
            canvas.drawBitmap(CropImageActivity.getResultBitmap(owner), null, new Rect(0, 0, frameCroppedBitmap.getWidth(), frameCroppedBitmap.getHeight()), paint);

            Bitmap mergedBitmap = Bitmap.createBitmap(frameCroppedBitmap.getWidth(), frameCroppedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mergedCanvas = new Canvas(mergedBitmap);
            mergedCanvas.drawBitmap(frameCroppedBitmap, 0, 0, null);
            mergedCanvas.drawBitmap(frameBitmap, null, new Rect(0, 0, frameCroppedBitmap.getWidth(), frameCroppedBitmap.getHeight()), null);

            // imageNo 1 writes result3.png; any other value, including the default 0, writes
            // result5.png, replacing an earlier file of that name.
            if (CropImageActivity.getImageNo(owner) == 1){
                CropImageActivity.setResultFile(owner, new File(owner.getApplicationContext().getCacheDir(), "result3.png"));
            }else {
                CropImageActivity.setResultFile(owner, new File(owner.getApplicationContext().getCacheDir(), "result5.png"));
            }


            FileOutputStream fos = null;
            try {

                try {
                    fos = new FileOutputStream(CropImageActivity.getResultFile(owner));
                    // A false return is turned into an IOException, so it takes the same path as a
                    // stream failure.
                    if (!mergedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                        throw new IOException("PNG not written");
                    }
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // No path goes back for a missing or partial file.
                    CropImageActivity.setResultFile(owner, null);
                } finally {
                    if (fos != null) {
                        // If close throws, the outer catch logs it and resultFile stays set.
                        fos.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Always true; onPostExecute ignores the value.
        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        try {
            // cropTask is cleared first, so Done works again even if a later step throws.
            CropImageActivity.setCropTask(owner, null);
            CropImageActivity.getProgressBar(owner).setVisibility(View.GONE);
            Intent returnIntent = new Intent();
            // Throws and is logged if resultFile was never set or the write failed, leaving the
            // activity open.
            returnIntent.putExtra("final", CropImageActivity.getResultFile(owner).getAbsolutePath());
            owner.setResult(Activity.RESULT_OK, returnIntent);

            owner.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
