/*
 * Lets the user trace a freehand crop outline over a picture in landscape, writes the cut-out as a
 * PNG in the cache directory and returns its path to the caller. onCreate loads the image named by
 * the hand_crop_imagePath extra, then waits for the hand layout's first layout pass to learn the
 * space available; only then is the CropView built. Rotation, a new gallery pick and saving all
 * work on the shared bitmap, maxWidth/maxHeight and cropWidth/cropHeight fields. updateCropSize
 * must therefore run after the bitmap changes and before the view gets new bounds. Saving runs as
 * a background task, one at a time, and ends the activity with RESULT_OK once a file is written.
 */
package quanero.apps.weddingcardmaker.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Objects;

import imaging.BitmapLoader;

import quanero.apps.weddingcardmaker.CropView;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TaskRunner;
import quanero.apps.weddingcardmaker.custom_gallery.GalleryActivity;

public class HandCropImageActivityLandScape extends AppCompatActivity {

    /**
     * bitmap is the picture being cropped and is replaced on each rotation or gallery pick.
     * resultBitmap holds the cut-out from the latest save.
     */
    private Bitmap bitmap,resultBitmap;
    /**
     * rotation cycles through 0, 90, 180 and 270. maxWidth and maxHeight are the hand layout's
     * pixel size and stay zero until its first layout. cropWidth and cropHeight are the fitted
     * size computed by updateCropSize.
     */
    private int rotation,maxWidth,maxHeight,cropWidth,cropHeight;
    private RelativeLayout cropLayout;
    private ProgressBar progressBar;
    private CropView cropView;
    /**
     * Set by the save task; it is null when the PNG could not be written.
     */
    private File resultFile;
    /**
     * Non-null while a save is running. It is cleared in onPostExecute, onError and onCancelled so
     * that another save can start.
     */
    private TaskRunner.BackgroundTask<Boolean> saveTask;
    /**
     * Gives the layout callback in onCreate the activity for building the CropView; onDestroy
     * clears it.
     */
    private WeakReference<HandCropImageActivityLandScape> selfRef;

    /**
     * Click handler for the OK button. The saveTask check ignores taps while a save is running,
     * and the progress bar shown here stays up until the task's onPostExecute hides it.
     */
    private void saveCrop(View v) {
        try {
            if (saveTask == null) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // An empty point list means nothing has been drawn yet, so no task is started. With
                // no crop view yet, the task says to try again.
                if (cropView != null && cropView.getCropPoints().size() == 0) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), getString(R.string.please_draw), Toast.LENGTH_SHORT).show();
                } else {
                    saveTask = new SaveResultTask(this);
                    TaskRunner.execute(saveTask);
                }
            }
        } catch (Exception e){
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The request code 10012 must match the check in onActivityResult.
     */
    private void openGallery(View v){
        try {
            Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
            startActivityForResult(intent,10012);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each tap turns the current bitmap a further quarter turn and rebuilds the crop view around
     * it.
     */
    private void rotateImage(View v){
        try {
            if (bitmap != null) {
                // The wrap keeps rotation within 0 to 270.
                rotation += 90;
                if (rotation == 360){
                    rotation = 0;
                }
                Matrix matrix = new Matrix();
                // The bitmap is rotated about its centre. createBitmap with this matrix swaps
                // width and height, so a 1200x800 image becomes 800x1200.
                matrix.postRotate(90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                bitmap = Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix,
                        true
                );
                // Must run before setBounds, because it recomputes the cropWidth and cropHeight
                // that call reads.
                updateCropSize();
                if (cropView != null) {
                    cropView.setBitmap(bitmap);
                    cropView.setBounds(cropWidth,cropHeight);
                    cropView.invalidate();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the crop view's points are cleared; the bitmap, rotation and sizes held here are not
     * touched.
     */
    private void resetCrop(View v){
        try {
            if (cropView != null) {
                cropView.clearPoints();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Image picked from the custom gallery
        if (requestCode == 10012) {
            if (data != null) {
                try {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        try {
                            // bitmap is replaced even if loading returns null. In that case
                            // neither branch below runs and the view keeps its old image.
                            bitmap = BitmapLoader.loadBitmap(getApplicationContext(), Uri.parse(bundle.getString("img_uri")));
                            if (bitmap != null && cropView != null) {
                                updateCropSize();
                                cropView.setBitmap(bitmap);
                                cropView.setBounds(cropWidth,cropHeight);
                                cropView.invalidate();
                            } else if (bitmap != null && maxWidth > 0) {
                                // Laid out already without a view (the first picture failed to
                                // load), so the view is made now.
                                updateCropSize();
                                // When maxWidth is still zero the hand layout has not been laid
                                // out yet, so the layout callback in onCreate builds the view from
                                // this bitmap instead.
                                cropView = new CropView(this, bitmap, cropWidth, cropHeight);
                                cropLayout.addView(cropView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed load closes the activity rather than leaving it in a
                            // half-updated state.
                            finish();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.unable_to_image), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Crops and writes the file on a worker thread. It reads cropView and writes resultBitmap and
     * resultFile of the enclosing activity directly, and onPostExecute returns resultFile's path.
     */
    private class SaveResultTask extends TaskRunner.BackgroundTask<Boolean> {

        private final HandCropImageActivityLandScape activity;

        SaveResultTask(HandCropImageActivityLandScape activity) {
            this.activity = activity;
        }

        @Override
        public Boolean doInBackground() {
            try {
                if (cropView != null) {
                    // The crop is computed here, off the UI thread.
                    resultBitmap = cropView.cropBitmap();
                    if (resultBitmap != null) {
                        // The file name is fixed, so each save overwrites the previous
                        // finalResult.png in the cache directory.
                        resultFile = new File(activity.getApplicationContext().getCacheDir(), "finalResult.png");
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(resultFile);
                            // compress reports failure by returning false. Throwing here sends
                            // that case into the same catch as a stream error, so resultFile is
                            // cleared.
                            if (!resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                                throw new IOException("PNG not written");
                            }
                            fileOutputStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // No path goes back for a missing or partial file.
                            resultFile = null;
                        } finally {
                            // The stream is closed in finally, so it is released on both the
                            // success and the failure path.
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Toasts are posted to the UI thread because this code runs on a worker
                        // thread.
                        activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_crop), Toast.LENGTH_SHORT).show());
                    }
                } else {
                    activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.processing), Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is true on every path, and onPostExecute does not read it.
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Clearing saveTask first lets a later tap start a new save even if the steps
                // below throw.
                saveTask = null;
                progressBar.setVisibility(View.GONE);
                Intent intent = new Intent();
                // If resultFile is null, getAbsolutePath throws and the catch below handles it.
                // The activity then stays open with the progress bar hidden.
                intent.putExtra("final_hand_crop",resultFile.getAbsolutePath());
                activity.setResult(RESULT_OK,intent);
                activity.finish();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            // Freed so the user can try saving again.
            saveTask = null;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            // Freed so the user can try saving again.
            saveTask = null;
        }

    }

    /**
     * Fits the bitmap's aspect ratio inside maxWidth by maxHeight with integer arithmetic, then
     * sizes cropLayout to match. A null bitmap throws and is caught, leaving the sizes unchanged.
     */
    private void updateCropSize(){
        try {
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            // Wide image example: 2000x1000 in 1600x700 first gives 1600x800. The height exceeds
            // 700, so the result becomes 1400x700.
            if (imageWidth > imageHeight) {
                cropWidth = maxWidth;
                cropHeight = cropWidth * imageHeight / imageWidth;
                if (cropHeight > maxHeight){
                    cropHeight = maxHeight;
                    cropWidth = cropHeight * imageWidth / imageHeight;
                }
            } else if (imageWidth < imageHeight) {
                // Tall image example: 600x900 in 1600x700 gives height 700 and width 700 * 600 /
                // 900 = 466, with the fraction dropped.
                cropHeight = maxHeight;
                cropWidth = cropHeight * imageWidth / imageHeight;
                if (cropWidth > maxWidth){
                    cropWidth = maxWidth;
                    cropHeight = cropWidth * imageHeight / imageWidth;
                }
            } else {
                // A square image takes the smaller of the two limits on both sides.
                cropHeight = Math.min(maxWidth, maxHeight);
                cropWidth = cropHeight;
            }
            // cropLayout is centred at exactly the crop size, the same size the CropView is given.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cropWidth, cropHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            cropLayout.setLayoutParams(params);
            cropLayout.invalidate();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation pair mirrors the entry pair set in onCreate.
        overridePendingTransition(R.anim.slide_right_out_pending,R.anim.slide_right_in_pending);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_crop_image_land_scape);
        overridePendingTransition(R.anim.slide_left_in_pending,R.anim.slide_left_out_pending);
        // The reference must exist before the layout callback below reads it.
        selfRef = new WeakReference<>(this);
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            cropLayout = findViewById(R.id.relative);
            progressBar = findViewById(R.id.progress_bar_main);
            RelativeLayout handLayout = findViewById(R.id.hand_layout);
            progressBar = findViewById(R.id.progress_bar_main);
            LinearLayout okLayout = findViewById(R.id.ib_ok);
            LinearLayout galleryLayout = findViewById(R.id.ib_gallery);
            // Missing extras make requireNonNull throw. The catch below then skips everything
            // after this line, including all the click listeners.
            bitmap = BitmapLoader.loadBitmap(getApplicationContext(), Uri.parse(Objects.requireNonNull(getIntent().getExtras()).getString("hand_crop_imagePath")));
            handLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // The first layout pass is when the hand layout's size becomes available.
                        maxWidth = handLayout.getWidth();
                        maxHeight = handLayout.getHeight();
                        // Removing the listener makes this run once. Later rotations and gallery
                        // picks reuse the stored maxWidth and maxHeight.
                        handLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // With no bitmap, no view is made here; a later gallery pick builds it
                        // through the maxWidth > 0 branch.
                        if (bitmap != null) {
                            updateCropSize();
                            cropView = new CropView(selfRef.get(), bitmap, cropWidth, cropHeight);
                            cropLayout.addView(cropView);
                            cropLayout.invalidate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            okLayout.setOnClickListener(this::saveCrop);
            galleryLayout.setOnClickListener(this::openGallery);
            LinearLayout rotatedImageLayout = findViewById(R.id.ib_rotate);
            rotatedImageLayout.setOnClickListener(this::rotateImage);
            LinearLayout resetImageLayout = findViewById(R.id.ib_reset);
            resetImageLayout.setOnClickListener(this::resetCrop);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (selfRef != null) {
                selfRef.clear();
                selfRef = null;
            }
            if (saveTask != null){
                // A save still running is asked to stop when the activity goes away.
                saveTask.cancel(true);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
