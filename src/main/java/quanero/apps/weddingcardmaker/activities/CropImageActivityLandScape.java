/*
 * Lets the user fit a picture into one of twenty shaped frames on a square area and save the
 * framed result. onCreate loads the image named by the intent into MyView, then waits for the
 * first layout pass to resize the area to a square and show shape 0. Each shape button calls
 * showShape, which sets the frame overlay and rebuilds maskBitmap as a white square with the shape
 * cut out of it. selectedIndex, maskBitmap, sourceBitmap and myView's image matrix are shared
 * state that SaveCropTask reads when the done button starts a save, and the guard on saveTask
 * allows one save at a time. The gallery button and the dialog's yes button both start
 * GalleryActivity with request code 10012, and onActivityResult swaps in the image that comes
 * back.
 */
package quanero.apps.weddingcardmaker.activities;

import android.app.Dialog;
import android.content.Context;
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
import android.view.ViewGroup;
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
import java.util.Objects;

import imaging.BitmapLoader;

import quanero.apps.weddingcardmaker.MyView;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.Refreshable;
import quanero.apps.weddingcardmaker.TaskRunner;
import quanero.apps.weddingcardmaker.custom_gallery.GalleryActivity;

public class CropImageActivityLandScape extends AppCompatActivity implements Refreshable {

    /**
     * The image being cropped, first loaded in onCreate and replaced in onActivityResult;
     * SaveCropTask draws it through myView's image matrix.
     */
    Bitmap sourceBitmap;
    /**
     * Index into both frameIds and maskIds for the shape in use, set only by showShape; it starts
     * at 0, and SaveCropTask reads it to pick the frame drawn on top of the output.
     */
    int selectedIndex;
    /**
     * A cropSize by cropSize square that stays null until showShape runs with cropSize above 0;
     * its size also sets the size of the saved image.
     */
    Bitmap maskBitmap;
    MyView myView;
    /**
     * Side of the crop square, the smaller of the layout's height and width from the first layout
     * pass; it is 0 before that pass, and showShape then builds no new mask.
     */
    private int cropSize;
    private RelativeLayout myViewLayout;
    private int viewHeight;
    private int viewWidth;
    ProgressBar progressBar;
    /**
     * Set by SaveCropTask to the PNG it writes in the cache directory; its path goes back to the
     * caller as the "final" extra.
     */
    File resultFile;
    /**
     * Read from the "image_no" extra with 0 as the default; SaveCropTask writes result3.png when
     * it is 1 and result5.png for any other value.
     */
    int imageNo;
    private ImageView shapeImage;
    private ImageView cropImage;
    /**
     * Confirmation dialog built once in onCreate and shown by refresh; only its yes button leads
     * to the gallery.
     */
    private Dialog dialog;
    private AppCompatImageView dialogIcon;
    private FrameLayout deleteImageLayout;
    /**
     * Parallel to maskIds, so the entry at each index must be the frame that belongs with the mask
     * at the same index. Reorder both arrays together or a frame will be drawn over the wrong
     * cut-out.
     */
    final int[] frameIds = new int[]{R.drawable.frame_12, R.drawable.frame_2, R.drawable.frame_3,
            R.drawable.frame_4, R.drawable.frame_5, R.drawable.frame_6, R.drawable.frame_7,
            R.drawable.frame_8, R.drawable.frame_9, R.drawable.frame_10, R.drawable.frame_11,
            R.drawable.frame_1, R.drawable.frame_13, R.drawable.frame_14, R.drawable.frame_15,
            R.drawable.frame_16, R.drawable.frame_17, R.drawable.frame_18, R.drawable.frame_19,
            R.drawable.frame_20,
    };
    private final int[] maskIds = new int[]{R.drawable.mask_12, R.drawable.mask_2, R.drawable.mask_3,
            R.drawable.mask_4, R.drawable.mask_5, R.drawable.mask_6, R.drawable.mask_7,
            R.drawable.mask_8, R.drawable.mask_9, R.drawable.mask_10, R.drawable.mask_11,
            R.drawable.mask_1, R.drawable.mask_13, R.drawable.mask_14, R.drawable.mask_15,
            R.drawable.mask_16, R.drawable.mask_17, R.drawable.mask_18, R.drawable.mask_19,
            R.drawable.mask_20,
    };
    /**
     * Non-null while a save is running. It is cleared by SaveCropTask in onPostExecute, onCancelled and
     * onError, which lets the done button start a new save.
     */
    TaskRunner.BackgroundTask<Boolean> saveTask;

    /**
     * Each selectShapeN method calls showShape(N) for the button numbered N + 1 and logs any
     * exception, so a failure never reaches the click handler.
     */
    private void selectShape0(View view) {
        try {
            showShape(0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape1(View view) {
        try {
            showShape(1);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape2(View view) {
        try {
            showShape(2);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape3(View view) {
        try {
            showShape(3);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape4(View view) {
        try {
            showShape(4);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape5(View view) {
        try {
            showShape(5);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape6(View view) {
        try {
            showShape(6);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape7(View view) {
        try {
            showShape(7);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape8(View view) {
        try {
            showShape(8);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape9(View view) {
        try {
            showShape(9);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape10(View view) {
        try {
            showShape(10);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape11(View view) {
        try {
            showShape(11);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape12(View view) {
        try {
            showShape(12);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape13(View view) {
        try {
            showShape(13);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void selectShape14(View view) {
        try {
            showShape(14);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void selectShape15(View view) {
        try {
            showShape(15);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void selectShape16(View view) {
        try {
            showShape(16);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape17(View view) {
        try {
            showShape(17);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void selectShape18(View view) {
        try {
            showShape(18);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void selectShape19(View view) {
        try {
            showShape(19);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void openGallery(View view) {
        try{
            // Request code 10012 must match the value checked in onActivityResult, or the chosen
            // image is ignored.
            startActivityForResult(new Intent(getApplicationContext(),GalleryActivity.class), 10012);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void saveCroppedImage(View view) {
        try{
            // A second tap while a save is still running does nothing, because saveTask stays
            // non-null until SaveCropTask clears it.
            if (saveTask == null) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // The task gets the activity itself and reads its fields as the input for the
                // composite.
                saveTask = new SaveCropTask(this);
                TaskRunner.execute(saveTask);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void dismissDialogOnCancel(View v) {
        try{
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void dismissDialog() {
        try{
            if(dialog.isShowing()) {
                dialog.dismiss();

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void openGalleryAndDismiss(View v) {
        try{
            startActivityForResult(new Intent(getApplicationContext(),GalleryActivity.class), 10012);
            // The dialog is dismissed 100 ms after the gallery launch is requested rather than at
            // once; the Handler posts to the looper of the click thread.
            new Handler().postDelayed(this::dismissDialog, 100);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    private void dismissDialogOnNo(View v) {
        try{
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Valid indexes are 0 to 19. An index outside that range throws in the first line and is
     * caught, which leaves the frame, the mask and selectedIndex unchanged. When cropSize is still
     * 0 and no mask exists yet, only the frame overlay changes.
     */
    public void showShape(final int index) {
        try{
            shapeImage.setImageResource(frameIds[index]);
            selectedIndex = index;

            // The mask drawable is stretched over the whole square by the destination Rect below,
            // so its own size and aspect do not matter.
            Bitmap maskSource = BitmapFactory.decodeResource(getResources(), maskIds[index]);
            if (cropSize > 0)
                maskBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
            if (maskBitmap != null) {
                // White square with the chosen shape cut out of it
                Canvas canvas = new Canvas(maskBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                canvas.drawColor(Color.WHITE);
                // DST_OUT keeps the white only where the mask source is transparent. An opaque
                // pixel in the mask source turns the white beneath it transparent, and the picture
                // shows through the cropImage overlay there.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawBitmap(maskSource, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
                shapeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cropImage.setImageBitmap(maskBitmap);
                cropImage.invalidate();
                shapeImage.invalidate();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen image comes back as a URI string in the "img_uri" extra; a result with no
        // extras shows the unable_to_image toast.
        if (requestCode == 10012 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                try{
                    // If loading fails, sourceBitmap keeps its previous image, so the view and a
                    // later save still use the old picture.
                    sourceBitmap = BitmapLoader.loadBitmap(getApplicationContext(), Uri.parse(bundle.getString("img_uri")));
                }catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    if (sourceBitmap != null && myView != null) {
                        myView.imageInitialized = false;
                        myView.setImageBitmap(sourceBitmap);
                        myView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // If the view cannot take the new image, the activity closes without setting a
                    // result.
                    finish();
                }


            } else
                Toast.makeText(getApplicationContext(), getString(R.string.unable_to_image), Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-right pair on exit, which mirrors the slide-left pair used on entry in
        // onCreate.
        overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image_land_scape);
        overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);

        try{
            // getSupportActionBar() is called twice; a null result skips hide().
            if(getSupportActionBar()!=null){
                getSupportActionBar().hide();
            }
            shapeImage = findViewById(R.id.shape_image);
            cropImage = findViewById(R.id.crop_image);
            ImageButton done = findViewById(R.id.ib_done);
            progressBar = findViewById(R.id.progress_bar_main);
            myView = findViewById(R.id.my_view);
            imageNo = getIntent().getIntExtra("image_no", 0);

            progressBar = findViewById(R.id.progress_bar_main);
            try{
                // With no extras at all, requireNonNull throws a NullPointerException that closes
                // the activity. Other load failures are only logged and leave myView with no
                // image.
                sourceBitmap = BitmapLoader.loadBitmap(getApplicationContext(), Uri.parse(Objects.requireNonNull(getIntent().getExtras()).getString("crop_imagePath")));
                if (sourceBitmap != null) {
                    myView.setImageBitmap(sourceBitmap);
                    myView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }catch (NullPointerException e){
                e.printStackTrace();
                finish();
            }catch (Exception e){
                e.printStackTrace();
            }
            // The dialog and the inflater below take their Context from this reference, which
            // still points to this activity while onCreate runs.
            final WeakReference<Context> contextWeakReference = new WeakReference<>(this);
            myViewLayout = findViewById(R.id.my_view_relative_layout);
            // Layout sizes are 0 until the first layout pass, so the square is sized in this
            // listener. For example, a 1080 by 600 area gives cropSize 600, and the layout becomes
            // a 600 by 600 square centred in its parent.
            myViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try{
                        viewHeight = myViewLayout.getHeight();
                        viewWidth = myViewLayout.getWidth();
                        cropSize = Math.min(viewHeight, viewWidth);
                        if (cropSize > 0) {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cropSize, cropSize);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            myViewLayout.setLayoutParams(layoutParams);
                        }
                        myViewLayout.invalidate();
                        // Showing shape 0 here, after cropSize is known, builds the first mask at
                        // the right size; calling it earlier would set only the frame.
                        showShape(0);
                        // Removing the listener after its first run matters because
                        // setLayoutParams causes another layout pass, which would otherwise size
                        // the square again and reset the shape to 0. If an exception comes before
                        // this line, the listener stays in place and runs on the next pass.
                        myViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }catch (Exception e){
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
            // Buttons are numbered from 1 while shape indexes start at 0, so button N selects
            // index N - 1.
            shapeButton1.setOnClickListener(v -> selectShape0(v));
            shapeButton2.setOnClickListener(v -> selectShape1(v));
            shapeButton3.setOnClickListener(v -> selectShape2(v));
            shapeButton4.setOnClickListener(v -> selectShape3(v));
            shapeButton5.setOnClickListener(v -> selectShape4(v));
            shapeButton6.setOnClickListener(v -> selectShape5(v));
            shapeButton7.setOnClickListener(v -> selectShape6(v));
            shapeButton8.setOnClickListener(v -> selectShape7(v));
            shapeButton9.setOnClickListener(v -> selectShape8(v));
            shapeButton10.setOnClickListener(v -> selectShape9(v));
            shapeButton11.setOnClickListener(v -> selectShape10(v));
            shapeButton12.setOnClickListener(v -> selectShape11(v));
            shapeButton13.setOnClickListener(v -> selectShape12(v));
            shapeButton14.setOnClickListener(v -> selectShape13(v));
            shapeButton15.setOnClickListener(v -> selectShape14(v));
            shapeButton16.setOnClickListener(v -> selectShape15(v));
            shapeButton17.setOnClickListener(v -> selectShape16(v));
            shapeButton18.setOnClickListener(v -> selectShape17(v));
            shapeButton19.setOnClickListener(v -> selectShape18(v));
            shapeButton20.setOnClickListener(v -> selectShape19(v));

            findViewById(R.id.ib_gallery).setOnClickListener(v -> openGallery(v));
            done.setOnClickListener(v -> saveCroppedImage(v));

            //Delete Dialog
            dialog = new Dialog(contextWeakReference.get());
            // The dialog reuses the delete confirmation layout but sets its own text asking
            // whether to change the picture.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) contextWeakReference.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = Objects.requireNonNull(inflater).inflate(R.layout.delete_conformation_dialog, null);
            ((TextView) dialogView.findViewById(R.id.text_content)).setText(R.string.crop_change_picture);
            dialog.setContentView(dialogView);
            dialog.setCancelable(true);
            // The transparent window background lets the inflated layout's own shape and corners
            // show instead of the default dialog frame.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setGravity(Gravity.CENTER);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());

            // Get screen width in pixels
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;

            // Dialog width is seven eighths of the screen width
            int dialogWindowWidth = width - (width / 8);
            int dialogWindowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

            // For example, a screen 1080 pixels wide gives 1080 - 135 = 945; the division drops
            // any remainder, so 1000 gives 1000 - 125 = 875.
            layoutParams.width = dialogWindowWidth;
            layoutParams.height = dialogWindowHeight;
            dialog.getWindow().setAttributes(layoutParams);

            Button yes = dialogView.findViewById(R.id.yes);
            deleteImageLayout = dialogView.findViewById(R.id.delete_image_lay);
            dialogIcon = dialogView.findViewById(R.id.image_icon);
            Button no = dialogView.findViewById(R.id.no);
            AppCompatImageView cancel = dialogView.findViewById(R.id.cancel_conformationDialog);

            // Cancel and no only close the dialog, while yes opens the gallery and then closes it.
            cancel.setOnClickListener(v -> dismissDialogOnCancel(v));
            yes.setOnClickListener(v -> openGalleryAndDismiss(v));
            no.setOnClickListener(v -> dismissDialogOnNo(v));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            if (saveTask != null) {
                // Stops a save that is still running when the activity is destroyed.
                saveTask.cancel(true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void refresh() {
        dialogIcon.setImageBitmap(sourceBitmap);
        if (!dialog.isShowing()) {
            deleteImageLayout.setVisibility(View.VISIBLE);
        }
        dialog.show();
    }
}
