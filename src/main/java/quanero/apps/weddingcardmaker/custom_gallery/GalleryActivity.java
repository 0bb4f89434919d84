/*
 * Asks for image-read access, then builds one AlbumBrowser over the root layout, seeded with the
 * position and the grid and folder states restored from a saved bundle. Permission is checked at
 * creation and answered in onRequestPermissionsResult: a grant builds the browser, a refusal shows
 * the no-images text. onSaveInstanceState reads those values back from the browser so a recreated
 * activity resumes where it was, and onStop is passed on to the browser.
 */
package quanero.apps.weddingcardmaker.custom_gallery;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import gallery.AlbumBrowser;

import quanero.apps.weddingcardmaker.R;

/**
 * Image picker: hosts an AlbumBrowser (albums beside a two-column grid of the chosen album).
 * Tapping an image finishes with RESULT_OK and the image's content Uri as the String extra "img_uri".
 */
public class GalleryActivity extends AppCompatActivity {

    /**
     * Tags this activity's own permission request so onRequestPermissionsResult ignores results
     * for any other code.
     */
    private static final int REQUEST_READ_IMAGES = 7001;
    private static final String KEY_POSITION = "gallery_position";
    private static final String KEY_GRID_STATE = "gallery_grid_state";
    private static final String KEY_FOLDER_STATE = "gallery_folder_state";

    private AlbumBrowser albumBrowser;
    private ConstraintLayout rootLayout;
    private Parcelable gridState;
    private Parcelable folderState;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        rootLayout = findViewById(R.id.gallery_root);
        // Restored before startBrowser because the AlbumBrowser constructor consumes these fields;
        // on a first launch they stay null and 0.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(KEY_POSITION, 0);
            gridState = savedInstanceState.getParcelable(KEY_GRID_STATE);
            folderState = savedInstanceState.getParcelable(KEY_FOLDER_STATE);
        }
        if (hasImagePermission()) {
            startBrowser();
        } else {
            requestPermissions(new String[]{imagePermission()}, REQUEST_READ_IMAGES);
        }
    }

    /**
     * API 33 and later use READ_MEDIA_IMAGES, older versions READ_EXTERNAL_STORAGE, so the check
     * and the request always name the same permission.
     */
    private static String imagePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private boolean hasImagePermission() {
        // Below API 23 permissions are granted at install, so access is assumed without a runtime
        // check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, imagePermission()) == PackageManager.PERMISSION_GRANTED;
    }

    private void startBrowser() {
        // The null guard keeps a permission result that arrives after onCreate from building a
        // second browser.
        if (albumBrowser == null) {
            albumBrowser = new AlbumBrowser(rootLayout, gridState, folderState, position, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_READ_IMAGES) {
            return;
        }
        // An empty grantResults array means the request was interrupted, and it is handled the
        // same as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startBrowser();
        } else {
            // Without access there is nothing to list: say so instead of showing an empty screen.
            TextView emptyText = findViewById(R.id.textview_no_gallery_image);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no browser, nothing is saved, so the next onCreate falls back to position 0 and
        // null states.
        if (albumBrowser == null) {
            return;
        }
        outState.putInt(KEY_POSITION, albumBrowser.getPosition());
        // The layout managers exist only once the album query has completed.
        try {
            // If the browser is not ready, the catch stops the save from crashing, and the
            // position stored above is still kept.
            outState.putParcelable(KEY_FOLDER_STATE, albumBrowser.saveFolderState());
            outState.putParcelable(KEY_GRID_STATE, albumBrowser.saveGridState());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (albumBrowser != null) {
            albumBrowser.onStop();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide animations in the reverse direction from the ones set in onCreate.
        overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
    }
}
