/*
 * Screen where the user traces a region on a picture to cut it out. It loads the picture from a
 * URI in the intent and, once the hand layout has been measured, sizes a CropView to fit it. The
 * user can rotate the picture, clear the traced points, pick another picture from the gallery or
 * confirm. Confirming starts a CropTask, which uses the static accessors at the bottom to read the
 * crop view, store the cropped bitmap and result file, and return the file's path to the caller.
 * The task field doubles as a busy flag: a new crop only starts while it is null.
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
import java.lang.ref.WeakReference;
import java.util.Objects;

import imaging.BitmapLoader;

import quanero.apps.weddingcardmaker.CropView;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TaskRunner;
import quanero.apps.weddingcardmaker.custom_gallery.GalleryActivity;

public class HandCropImageActivity extends AppCompatActivity {
    /**
     * Size of hand_layout, set in the global layout listener. It is zero until then, and
     * onActivityResult uses that to tell whether layout has happened.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * Weak self-reference handed to the CropView constructor in the layout listener; cleared in
     * onDestroy.
     */
    private WeakReference<HandCropImageActivity> activityRef;
    private RelativeLayout container;
    private Bitmap sourceBitmap, croppedBitmap;
    private File resultFile;
    private CropView cropView;
    /**
     * Degrees of rotation applied so far, kept in 0 to 270 in steps of 90.
     */
    private int rotation;
    private TaskRunner.BackgroundTask<Boolean> task;
    /**
     * Size given to the crop view and its container. updateCropViewSize computes it from the
     * bitmap's aspect ratio and maxWidth/maxHeight.
     */
    private int cropWidth;
    private int cropHeight;
    private ProgressBar progressBar;

    private void onOkClick(View view) {
        try {
            // A non-null task means a crop is already running, so repeated taps are ignored.
            if (task == null) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // With no crop view yet, the task says to try again.
                if (cropView != null && cropView.getCropPoints().size() == 0) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), getString(R.string.please_draw), Toast.LENGTH_SHORT).show();
                } else {
                    // The task holds this activity and reaches its fields through the static
                    // accessors.
                    task = new CropTask(this);
                    TaskRunner.execute(task);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onGalleryClick(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
            startActivityForResult(intent, 10012);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRotateClick(View view) {
        try {
            if (sourceBitmap != null) {
                // Each tap turns the picture another 90 degrees clockwise; after 270 the count
                // goes back to 0.
                rotation += 90;
                if (rotation == 360) {
                    rotation = 0;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(90, sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2);
                // The rotated copy is built from the current bitmap, so turns add up. Width and
                // height swap, for example 800x600 becomes 600x800, which is why the size is
                // recomputed next.
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
                updateCropViewSize();
                if (cropView != null) {
                    cropView.setBitmap(sourceBitmap);
                    cropView.setBounds(cropWidth, cropHeight);
                    cropView.invalidate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onResetClick(View view) {
        try {
            if (cropView != null) {
                // The picture and rotation held by this activity are left as they are.
                cropView.clearPoints();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Fits the bitmap's aspect ratio into the available hand layout area
    private void updateCropViewSize() {
        try {
            int width = sourceBitmap.getWidth();
            int height = sourceBitmap.getHeight();
            // Landscape fills the width first. For example, 1200x800 in a 1000x500 area gives
            // 1000x666, which is too tall, so the height becomes 500 and the width 500*1200/800 =
            // 750.
            if (width > height) {
                cropWidth = maxWidth;
                cropHeight = (cropWidth * height) / width;
                if (cropHeight > maxHeight) {
                    cropHeight = maxHeight;
                    cropWidth = (cropHeight * width) / height;
                }
            } else if (width < height) {
                cropHeight = maxHeight;
                cropWidth = (cropHeight * width) / height;
                if (cropWidth > maxWidth) {
                    cropWidth = maxWidth;
                    cropHeight = (cropWidth * height) / width;
                }
            } else {
                // A square picture takes the smaller side of the area.
                cropWidth = Math.min(maxWidth, maxHeight);
                cropHeight = cropWidth;
            }
            // The container that holds the crop view is resized and centred in its parent, so it
            // covers exactly the fitted area.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(cropWidth, cropHeight);
            param.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.setLayoutParams(param);
            container.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10012 is the request code used by onGalleryClick.
        if (requestCode == 10012) {
            if (data != null) {
                try {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        try {
                            // The gallery returns the picture's URI as a string under img_uri. An
                            // exception while loading finishes this activity, while a null bitmap
                            // leaves the current picture in place.
                            sourceBitmap = BitmapLoader.loadBitmap(getApplicationContext(), Uri.parse(extras.getString("img_uri")));
                            if (sourceBitmap != null) {
                                // Before the first layout cropView does not exist yet. The new
                                // bitmap is kept and picked up by the layout listener. After it,
                                // a missing view (the first picture failed to load) is made now.
                                if (cropView != null) {
                                    updateCropViewSize();
                                    cropView.setBitmap(sourceBitmap);
                                    cropView.setBounds(cropWidth, cropHeight);
                                    cropView.invalidate();
                                } else if (maxWidth > 0) {
                                    updateCropViewSize();
                                    cropView = new CropView(this, sourceBitmap, cropWidth, cropHeight);
                                    container.addView(cropView);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after the superclass so the slide-right pair replaces the default exit
        // transition.
        overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_hand_crop_image);
        // Enter animation, paired with the slide-right pair in onBackPressed.
        overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            activityRef = new WeakReference<>(this);
            container = findViewById(R.id.relative);
            RelativeLayout handLayout = findViewById(R.id.hand_layout);
            progressBar = findViewById(R.id.progress_bar_main);
            LinearLayout okButton = findViewById(R.id.ib_ok);
            LinearLayout galleryButton = findViewById(R.id.ib_gallery);
            ViewTreeObserver viewTreeObserve = handLayout.getViewTreeObserver();
            // The caller must pass hand_crop_imagePath. Without extras, requireNonNull throws, the
            // catch below only prints it, and the buttons get no listeners.
            sourceBitmap = BitmapLoader.loadBitmap(getApplicationContext(), Uri.parse(Objects.requireNonNull(getIntent().getExtras()).getString("hand_crop_imagePath")));
            // The hand layout has no size until it is measured, so the crop view is built on the
            // first global layout. The listener removes itself so this runs only once.
            viewTreeObserve.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        maxWidth = handLayout.getWidth();
                        maxHeight = handLayout.getHeight();
                        handLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // If the first picture failed to load, no view is made here;
                        // onActivityResult makes one when the gallery supplies a picture.
                        if (sourceBitmap != null) {
                            updateCropViewSize();
                            cropView = new CropView(activityRef.get(), sourceBitmap, cropWidth, cropHeight);
                            container.addView(cropView);
                            container.invalidate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            okButton.setOnClickListener(this::onOkClick);
            galleryButton.setOnClickListener(this::onGalleryClick);
            LinearLayout rotateButton = findViewById(R.id.ib_rotate);
            LinearLayout resetButton = findViewById(R.id.ib_reset);
            rotateButton.setOnClickListener(this::onRotateClick);
            resetButton.setOnClickListener(this::onResetClick);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            if (task != null) {
                // Asks the runner to cancel a crop still in progress, with interruption allowed.
                task.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These package-private static accessors let CropTask reach this activity's private fields
     * from its own file in the same package.
     */
    static CropView getCropView(HandCropImageActivity activity) {
        return activity.cropView;
    }

    static Bitmap getCroppedBitmap(HandCropImageActivity activity) {
        return activity.croppedBitmap;
    }

    static File getResultFile(HandCropImageActivity activity) {
        return activity.resultFile;
    }

    static ProgressBar getProgressBar(HandCropImageActivity activity) {
        return activity.progressBar;
    }

    static void setCroppedBitmap(HandCropImageActivity activity, Bitmap bitmap) {
        activity.croppedBitmap = bitmap;
    }

    static void setResultFile(HandCropImageActivity activity, File file) {
        activity.resultFile = file;
    }

    /**
     * CropTask calls this with null when it ends, which lets the OK button start another crop.
     */
    static void setTask(HandCropImageActivity activity, TaskRunner.BackgroundTask<Boolean> task) {
        activity.task = task;
    }
}
