/*
 * Lets the user place a photo inside one of twenty shaped frames and save the framed result.
 * onCreate loads the starting photo into cropView and builds the change-picture dialog. It then
 * waits for the first layout to make cropViewLayout a square of side cropSize, after which
 * applyShape(0) builds the first stencil bitmap. Shape buttons call applyShape with an index into
 * two parallel arrays, and the gallery button and the dialog's yes button both open the picker
 * under request code 10012, so onActivityResult swaps in the chosen photo. Done starts
 * CropSaveTask, which reads and writes this activity's private state through the static accessors
 * at the end.
 */
package quanero.apps.weddingcardmaker.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import imaging.BitmapLoader;

import quanero.apps.weddingcardmaker.MyView;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.custom_gallery.GalleryActivity;
import quanero.apps.weddingcardmaker.TaskRunner;
import quanero.apps.weddingcardmaker.Refreshable;

public class CropImageActivity extends AppCompatActivity implements Refreshable {
    private AppCompatImageView dialogIconView;
    private Dialog cropDialog;
    private FrameLayout deleteImageLayout;
    private ImageView shapeImageView;
    private ImageView previewImageView;
    /**
     * Index last passed to applyShape, shared by frameResIds and maskResIds; CropSaveTask uses it
     * to pick the frame drawable it draws on top.
     */
    private int selectedIndex;
    /**
     * Cache file the save writes; null until CropSaveTask sets it, and set back to null by
     * CropSaveTask when the PNG write fails.
     */
    private File resultFile;
    private MyView cropView;
    private RelativeLayout cropViewLayout;
    /**
     * Photo being framed, first from the crop_imagePath extra and later from a gallery pick;
     * CropSaveTask draws it through cropView's image matrix.
     */
    private Bitmap cropBitmap;
    /**
     * Taken from the image_no extra, default 0; CropSaveTask writes result3.png when it is 1 and
     * result5.png for any other value.
     */
    private int imageNo;
    /**
     * Square stencil of side cropSize, opaque white outside the selected mask's shape and cleared
     * inside it; rebuilt by applyShape and used by CropSaveTask to cut the photo to that shape.
     */
    private Bitmap resultBitmap;
    private int viewHeight;
    private int viewWidth;
    private ProgressBar progressBar;
    /**
     * Side of the square crop area in pixels, the smaller of the layout's height and width; stays
     * 0 until the first global layout callback sets it.
     */
    private int cropSize;
    /**
     * Save in progress, or null; while it is non-null Done does nothing, and CropSaveTask clears
     * it in onPostExecute, onCancelled and onError.
     */
    private TaskRunner.BackgroundTask<Boolean> cropTask;

    /**
     * Fills the two parallel resource arrays, 20 entries each, one per shape button; position i of
     * frameResIds must be the frame drawn around the shape in position i of maskResIds, because
     * applyShape and CropSaveTask use one index for both.
     */
    public CropImageActivity() {
        int[] frameResIds = new int[]{
                R.drawable.frame_12,
                R.drawable.frame_2,
                R.drawable.frame_3,
                R.drawable.frame_4,
                R.drawable.frame_5,
                R.drawable.frame_6,
                R.drawable.frame_7,
                R.drawable.frame_8,
                R.drawable.frame_9,
                R.drawable.frame_10,
                R.drawable.frame_11,
                R.drawable.frame_1,
                R.drawable.frame_13,
                R.drawable.frame_14,
                R.drawable.frame_15,
                R.drawable.frame_16,
                R.drawable.frame_17,
                R.drawable.frame_18,
                R.drawable.frame_19,
                R.drawable.frame_20
        };
        this.frameResIds = frameResIds;
        int[] maskResIds = new int[]{
                R.drawable.mask_12,
                R.drawable.mask_2,
                R.drawable.mask_3,
                R.drawable.mask_4,
                R.drawable.mask_5,
                R.drawable.mask_6,
                R.drawable.mask_7,
                R.drawable.mask_8,
                R.drawable.mask_9,
                R.drawable.mask_10,
                R.drawable.mask_11,
                R.drawable.mask_1,
                R.drawable.mask_13,
                R.drawable.mask_14,
                R.drawable.mask_15,
                R.drawable.mask_16,
                R.drawable.mask_17,
                R.drawable.mask_18,
                R.drawable.mask_19,
                R.drawable.mask_20
        };
        this.maskResIds = maskResIds;
    }

    private final int[] frameResIds;

    private final int[] maskResIds;

    /**
     * Close icon in the dialog; the isShowing check comes before dismiss, and any exception,
     * including one from a null cropDialog, is only logged.
     */
    private void onCancelClicked(View view) {
        try {
            if (cropDialog.isShowing())
                cropDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dismissal as the dialog buttons, in a no-argument form that onYesClicked can post
     * through a Handler.
     */
    private void dismissDialog() {
        try {
            if (cropDialog.isShowing())
                cropDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each shape handler passes its button number minus one, so button 7 selects index 6; an
     * exception is only logged.
     */
    private void onShape7Click(View view) {
        try {

            applyShape(6);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape8Click(View view) {
        try {

            applyShape(7);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape9Click(View view) {
        try {

            applyShape(8);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape10Click(View view) {
        try {

            applyShape(9);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape11Click(View view) {
        try {

            applyShape(10);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape12Click(View view) {
        try {

            applyShape(11);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape13Click(View view) {
        try {

            applyShape(12);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape14Click(View view) {
        try {

            applyShape(13);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape15Click(View view) {
        try {

            applyShape(14);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape16Click(View view) {
        try {

            applyShape(15);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Yes in the change-picture dialog: opens GalleryActivity under request code 10012, the same
     * code onGalleryClicked uses, so onActivityResult treats both picks alike.
     */
    private void onYesClicked(View view) {
        try {
            // Create an explicit intent for an Activity in your app
            Intent galleryIntent = new Intent(getApplicationContext(),
                    GalleryActivity.class);
            startActivityForResult(galleryIntent, 10012);
            // The dialog is dismissed 100 ms later through a Handler bound to the calling thread's
            // looper, not at once.
            new Handler().postDelayed(this::dismissDialog, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape17Click(View view) {
        try {

            applyShape(16);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape18Click(View view) {
        try {

            applyShape(17);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape19Click(View view) {
        try {

            applyShape(18);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape20Click(View view) {
        try {

            applyShape(19);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the picker directly, without going through the dialog.
     */
    private void onGalleryClicked(View view) {
        try {
            // Create an explicit intent for an Activity in your app
            Intent galleryIntent = new Intent(getApplicationContext(),
                    GalleryActivity.class);
            startActivityForResult(galleryIntent, 10012);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check on cropTask means repeated taps start only one save; the progress bar shown
     * here is hidden again in CropSaveTask.onPostExecute.
     */
    private void onDoneClicked(View view) {
        try {
            if (cropTask == null) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                cropTask = new CropSaveTask(this);
                TaskRunner.execute(cropTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onNoClicked(View view) {
        try {
            if (cropDialog.isShowing())
                cropDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape1Click(View view) {
        try {

            applyShape(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape2Click(View view) {
        try {

            applyShape(1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape3Click(View view) {
        try {

            applyShape(2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape4Click(View view) {
        try {

            applyShape(3);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape5Click(View view) {
        try {

            applyShape(4);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShape6Click(View view) {
        try {

            applyShape(5);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects a shape index, valid range 0 to 19, and rebuilds resultBitmap from the matching
     * mask. An index outside that range throws at frameResIds[index] before selectedIndex changes,
     * and the exception is only logged.
     */
    public void applyShape(int index) {
        try {


            shapeImageView.setImageResource(frameResIds[index]);

            selectedIndex = index;

            Bitmap maskBitmap = BitmapFactory.decodeResource(getResources(), maskResIds[index]);
            // When cropSize is still 0, no bitmap is made and resultBitmap keeps its previous
            // value, or stays null, so only the frame drawable changes.
            if (cropSize > 0) {
                resultBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
            }

            if (resultBitmap != null) {
                Canvas canvas = new Canvas(resultBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // White fill followed by DST_OUT leaves each pixel's alpha at one minus the mask's
                // alpha: an opaque mask pixel becomes a clear hole, a transparent one stays opaque
                // white, and the mask is stretched over the whole square whatever its own size.
                canvas.drawColor(Color.WHITE);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawBitmap(maskBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
                shapeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                previewImageView.setImageBitmap(resultBitmap);
                previewImageView.invalidate();
                shapeImageView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the picker result for request 10012; resultCode is not checked, so any result that
     * carries a non-null intent is handled, and the picked image comes from its img_uri string
     * extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 10012 && intent != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    try {
                        // If loading throws, cropBitmap keeps the previous photo, and that photo
                        // is then set on cropView again below.
                        cropBitmap = BitmapLoader.loadBitmap(getApplicationContext(), Uri.parse(extras.getString("img_uri")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (cropBitmap != null) {
                        if (cropView != null) {
                            // MyView's imageInitialized flag is reset before the new bitmap is
                            // set; onCreate sets the first bitmap without touching it.
                            cropView.imageInitialized = false;
                            cropView.setImageBitmap(cropBitmap);
                            cropView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                } else {
                    // Shown only when the intent has no extras at all; a missing img_uri string is
                    // instead caught and logged by the inner try around the load.
                    Toast.makeText(getApplicationContext(), getString(R.string.unable_to_image), Toast.LENGTH_SHORT).show();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after super has finished the activity, so it applies to
        // this exit.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
    }

    /**
     * Views are looked up first, the layout listener is registered before any layout pass can run,
     * and click listeners are attached last. An exception anywhere in the outer try is logged and
     * skips every later step, leaving the later buttons without listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop_image);
        overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);

        try {
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();

            shapeImageView = findViewById(R.id.shape_image);

            previewImageView = findViewById(R.id.crop_image);

            ImageButton doneButton = findViewById(R.id.ib_done);

            progressBar = findViewById(R.id.progress_bar_main);

            cropView = findViewById(R.id.my_view);

            WeakReference<Activity> weakReference = new WeakReference<>(this);

            imageNo = getIntent().getIntExtra("image_no", 0);

            try {
                // A missing extras bundle throws NullPointerException, which finishes the
                // activity; finish() does not end this method, so the setup below still runs.
                // Other load failures are logged and leave cropBitmap null.
                cropBitmap = BitmapLoader.loadBitmap(getApplicationContext(), Uri.parse(getIntent().getExtras().getString("crop_imagePath")));
                if (cropBitmap != null) {
                    cropView.setImageBitmap(cropBitmap);
                    cropView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
            cropDialog = new Dialog(weakReference.get());
            // Setting dialogview
            Window window = cropDialog.getWindow();
            cropDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) weakReference.get().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.delete_conformation_dialog, null);
            ((TextView) view.findViewById(R.id.text_content)).setText(R.string.crop_change_picture);
            cropDialog.setContentView(view);
            cropDialog.setCancelable(true);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());


            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            // Dialog width is the screen width less one eighth, with integer division rounding the
            // margin down: 1080 px gives 1080 - 135 = 945 px.
            int marginWidth = width / 8;
            width = width - marginWidth;


            layoutParams.width = width;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Width comes from the display metrics above, and height wraps the inflated content.
            cropDialog.getWindow().setAttributes(layoutParams);


            Button yes = view.findViewById(R.id.yes);

            deleteImageLayout = view.findViewById(R.id.delete_image_lay);

            dialogIconView = view.findViewById(R.id.image_icon);

            AppCompatImageView cancelConformationDialog = view.findViewById(R.id.cancel_conformationDialog);

            Button no = view.findViewById(R.id.no);

            cancelConformationDialog.setOnClickListener(this::onCancelClicked);

            yes.setOnClickListener(this::onYesClicked);

            no.setOnClickListener(this::onNoClicked);

            cropViewLayout = findViewById(R.id.my_view_relative_layout);


            // Layout height and width are still 0 during onCreate, so cropSize is computed here,
            // on the first global layout.
            cropViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {

                        viewHeight = cropViewLayout.getHeight();
                        viewWidth = cropViewLayout.getWidth();
                        // Example: a 1080 x 1500 layout gives cropSize 1080, and the layout is
                        // then resized to 1080 x 1080, centred in its parent.
                        cropSize = Math.min(viewHeight, viewWidth);

                        // The new params replace any rules or margins the layout had before; only
                        // CENTER_IN_PARENT is added back.
                        if (cropSize > 0) {
                            // Create a new RelativeLayout.LayoutParams with the desired dimensions
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cropSize, cropSize);

                            // Center it in the parent
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                            // Apply the LayoutParams to the container layout
                            cropViewLayout.setLayoutParams(layoutParams);
                        }

                        cropViewLayout.invalidate();

                        // Builds the first shape's resultBitmap now that cropSize is known; if
                        // cropSize is still 0, only the frame drawable is set. The listener is
                        // removed as the last step, so an exception before it leaves the listener
                        // to run again on the next layout.
                        applyShape(0);

                        // Remove the listener to avoid repeated callbacks
                        cropViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ImageButton shapeButton1 = findViewById(R.id.shape_button1);
            ImageButton shapeButton2 = findViewById(R.id.shape_button2);
            ImageButton shapeButton3 = findViewById(R.id.shape_button3);
            ImageButton shapeButton4 = findViewById(R.id.shape_button4);
            ImageButton shapeButton5 = findViewById(R.id.shape_button5);
            ImageButton shapeButton6 = findViewById(R.id.shape_button6);
            ImageButton shapeButton7 = findViewById(R.id.shape_button7);
            ImageButton shapeButton8 = findViewById(R.id.shape_button8);
            ImageButton shapeButton9 = findViewById(R.id.shape_button9);
            ImageButton shapeButton10 = findViewById(R.id.shape_button10);
            ImageButton shapeButton11 = findViewById(R.id.shape_button11);
            ImageButton shapeButton12 = findViewById(R.id.shape_button12);
            ImageButton shapeButton13 = findViewById(R.id.shape_button13);
            ImageButton shapeButton14 = findViewById(R.id.shape_button14);
            ImageButton shapeButton15 = findViewById(R.id.shape_button15);
            ImageButton shapeButton16 = findViewById(R.id.shape_button16);
            ImageButton shapeButton17 = findViewById(R.id.shape_button17);
            ImageButton shapeButton18 = findViewById(R.id.shape_button18);
            ImageButton shapeButton19 = findViewById(R.id.shape_button19);
            ImageButton shapeButton20 = findViewById(R.id.shape_button20);

            // Button n is wired to onShapeNClick, which selects index n - 1.
            shapeButton1.setOnClickListener(this::onShape1Click);

            shapeButton2.setOnClickListener(this::onShape2Click);

            shapeButton3.setOnClickListener(this::onShape3Click);

            shapeButton4.setOnClickListener(this::onShape4Click);

            shapeButton5.setOnClickListener(this::onShape5Click);

            shapeButton6.setOnClickListener(this::onShape6Click);

            shapeButton7.setOnClickListener(this::onShape7Click);

            shapeButton8.setOnClickListener(this::onShape8Click);

            shapeButton9.setOnClickListener(this::onShape9Click);

            shapeButton10.setOnClickListener(this::onShape10Click);

            shapeButton11.setOnClickListener(this::onShape11Click);

            shapeButton12.setOnClickListener(this::onShape12Click);

            shapeButton13.setOnClickListener(this::onShape13Click);

            shapeButton14.setOnClickListener(this::onShape14Click);

            shapeButton15.setOnClickListener(this::onShape15Click);

            shapeButton16.setOnClickListener(this::onShape16Click);

            shapeButton17.setOnClickListener(this::onShape17Click);

            shapeButton18.setOnClickListener(this::onShape18Click);

            shapeButton19.setOnClickListener(this::onShape19Click);

            shapeButton20.setOnClickListener(this::onShape20Click);

            ImageButton gallery = findViewById(R.id.ib_gallery);

            gallery.setOnClickListener(this::onGalleryClicked);

            // Done is wired last, after the shape buttons, so any save starts only once onCreate
            // has finished.
            doneButton.setOnClickListener(this::onDoneClicked);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // CropSaveTask keeps a strong reference to this activity and writes into its fields,
            // so any save still in progress is asked to cancel here.
            if (cropTask != null) {
                cropTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshable callback that shows the change-picture dialog with the current photo as its
     * icon; deleteImageLayout is made visible only when the dialog is not already showing.
     */
    @Override
    public void refresh() {
        try {
            dialogIconView.setImageBitmap(cropBitmap);
            if (!cropDialog.isShowing())
                deleteImageLayout.setVisibility(View.VISIBLE);

            cropDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-level static accessors through which CropSaveTask reads and writes the private
     * fields; they return live values, so a save uses whatever shape and photo are current when it
     * reads them.
     */
    static int getCropSize(CropImageActivity activity) {
        return activity.cropSize;
    }

    static int getSelectedIndex(CropImageActivity activity) {
        return activity.selectedIndex;
    }

    static int getImageNo(CropImageActivity activity) {
        return activity.imageNo;
    }

    static int[] getFrameResIds(CropImageActivity activity) {
        return activity.frameResIds;
    }

    static MyView getCropView(CropImageActivity activity) {
        return activity.cropView;
    }

    static int getViewHeight(CropImageActivity activity) {
        return activity.viewHeight;
    }

    static int getViewWidth(CropImageActivity activity) {
        return activity.viewWidth;
    }

    static RelativeLayout getCropViewLayout(CropImageActivity activity) {
        return activity.cropViewLayout;
    }

    static ProgressBar getProgressBar(CropImageActivity activity) {
        return activity.progressBar;
    }

    static Bitmap getResultBitmap(CropImageActivity activity) {
        return activity.resultBitmap;
    }

    static void setResultFile(CropImageActivity activity, File file) {
        activity.resultFile = file;
    }

    static void setCropSize(CropImageActivity activity, int size) {
        activity.cropSize = size;
    }

    static void setViewHeight(CropImageActivity activity, int height) {
        activity.viewHeight = height;
    }

    static void setViewWidth(CropImageActivity activity, int width) {
        activity.viewWidth = width;
    }

    static void setCropTask(CropImageActivity activity, TaskRunner.BackgroundTask<Boolean> task) {
        activity.cropTask = task;
    }

    static Bitmap getCropBitmap(CropImageActivity activity) {
        return activity.cropBitmap;
    }

    static File getResultFile(CropImageActivity activity) {
        return activity.resultFile;
    }

}
