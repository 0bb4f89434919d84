/*
 * Shows a two-column grid of card templates for one of three modes (1 horizontal, 2 vertical, 3
 * square), built from bundled drawables, downloaded files and remote URLs, with a native ad slot
 * inserted after every 12 items. onCreate reads the mode and flags, and startLoading runs
 * prepareImageData on an io thread. ImageDownloadObserver then requests ads and schedules
 * setupGrid and the banner. Tapping a remote item downloads it into the mode's folder through
 * TaskRunner, then swaps its slot to the local path and badges it. Tapping a local or bundled item
 * opens an editor activity, directly or after an interstitial. items and adPositions are shared by
 * the adapter, the span lookup, the ad callbacks and the download task, so they must stay
 * index-aligned.
 */
package quanero.apps.weddingcardmaker.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import com.bumptech.glide.request.RequestOptions;

import comparators.FileNameComparator;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import quanero.apps.weddingcardmaker.GridLayoutManager.GridLayoutManagerWrapper;
import quanero.apps.weddingcardmaker.NetworkUtils;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.SingleFileScanner;
import quanero.apps.weddingcardmaker.SpinView;
import quanero.apps.weddingcardmaker.StorageHelper;
import quanero.apps.weddingcardmaker.TaskRunner;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;
import quanero.apps.weddingcardmaker.image_down_loading.ProgressDialog;

public class ShapeImagesActivityDownloadMain extends androidx.appcompat.app.AppCompatActivity {

    /**
     * URLs fetched for the current mode; loadLocalImagePaths matches each one's last path segment
     * against the file names in folderPath.
     */
    private String[] downloadableUrls;
    /**
     * Same length and order as downloadableUrls. Entry i is shown when file i is not stored yet,
     * and is the key looked up in downloadUrlByFallbackUrl when it is tapped.
     */
    private String[] fallbackUrls;
    /**
     * Storage subfolder for the current mode; prepareImageData, loadLocalImagePaths and
     * startDownloadIfOnline each create it if it is missing.
     */
    private String folderPath;
    /**
     * Drawable Glide shows in a cell until the image has loaded.
     */
    private int placeholderRes;

    /**
     * When true, back finishes this screen instead of reopening an editor.
     */
    private boolean fromMain = false;
    /**
     * Routes opening to DetailsActivity together with the sample audio path.
     */
    private boolean videoCreation = false;
    /**
     * Routes opening to InvitationVideoMakerActivity when videoCreation is false.
     */
    private boolean invitationMaker = false;

    /**
     * 1, 2 and 3 select the horizontal, vertical and square URLs, folder, drawables and cell size;
     * the "key" extra defaults to 1.
     */
    private int mode;
    /**
     * On a remote tap this is the raw items index read by the download task; on other taps it is
     * that index minus the ad slots before it.
     */
    private int selectedPosition;
    /**
     * Set only by a restart intent; setupGrid scrolls to one before it, then resets it to 0.
     */
    private int scrollPosition;
    /**
     * items index of the last opened item, which onBackPressed sends again.
     */
    private int clickedPosition;
    private GridLayoutManagerWrapper layoutManager;
    /**
     * Layout manager state from the saved bundle or a restart intent; setupGrid restores it before
     * attaching the layout manager.
     */
    private Parcelable savedLayoutState;
    /**
     * Carried through the saved bundle; when true, onSaveInstanceState also writes
     * "isActivityResult".
     */
    private boolean resultProcessStarted;
    private RecyclerView gridView;
    private ImageGridAdapter imageAdapter;

    /**
     * Grid model, in order: bundled drawable ids (Integer), then local file paths or fallback URL
     * strings, with a NativeAd or null at every index in adPositions.
     */
    private final ArrayList<Object> items = new ArrayList<>();
    /**
     * Ascending items indices that hold ad slots; countAdsBefore relies on this order to stop
     * early.
     */
    private final ArrayList<Integer> adPositions = new ArrayList<>();

    /**
     * Fallback URL to download URL. mapFallbackToDownloadUrls fills it and the download task reads
     * it; each mode's keys differ, so entries left from another mode do not affect lookups.
     */
    private final HashMap<String, String> downloadUrlByFallbackUrl = new HashMap<>();
    /**
     * Holds one entry per downloadable URL, either a stored file path or that URL's fallback,
     * unless no URLs are set.
     */
    private final ArrayList<String> localImagePaths = new ArrayList<>();

    /**
     * Points at the ad view inflated by the latest ad bind; onDestroy destroys it.
     */
    private NativeAdView nativeAdView;
    /**
     * Filler ad from the provider, placed in every ad slot during preparation; each ad bind
     * overwrites it with its slot's value.
     */
    private NativeAd nativeAd;
    private FrameLayout adContainer;
    private AdView bannerAdView;
    /**
     * Cell size for image slots, recomputed by each ImageViewHolder constructor and shared by all
     * image cells.
     */
    private RelativeLayout.LayoutParams gridItemLayoutParams;
    /**
     * Ad slot sizes: filled is 320 dp high, empty is 100 dp.
     */
    private RelativeLayout.LayoutParams filledAdLayoutParams;
    private RelativeLayout.LayoutParams emptyAdLayoutParams;
    private SpinView progressBar;
    /**
     * Modal, non-cancelable spinner shown while a download runs.
     */
    private ProgressDialog progressDialog;
    private nativeads.NativeAdProvider nativeAdProvider;
    private WeakReference<ShapeImagesActivityDownloadMain> activityRef;
    /**
     * Holds the loading subscription. onDestroy disposes it and sets it to null, and onPostExecute
     * reads null as the activity being destroyed.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Current download, cancelled in onDestroy.
     */
    private TaskRunner.BackgroundTask<String> downloadTask;
    private String nativeAdUnitId;
    /**
     * Ads delivered by onNativeAdLoaded, one per ad slot that received one.
     */
    private final ArrayList<NativeAd> nativeAds = new ArrayList<>();

    /**
     * Download target folder, set from folderPath just before each download starts.
     */
    private File folder;
    /**
     * Copy of the bundled audio written by prepareImageData; it stays null until that step runs.
     */
    private File sampleAudioFile;
    /**
     * Set when an intent arrives with REORDER_TO_FRONT; finish then moves this task to the front.
     */
    private boolean newTaskLaunched;
    /**
     * True only for the relaunch that onPostExecute starts; it enables scrollPosition and is
     * cleared after the first preparation.
     */
    private boolean restart;

    /**
     * Bundled drawable ids for the mode, placed ahead of the stored and remote images.
     */
    private Integer[] leadingItems;

    /**
     * For each mode, the fallback and download arrays list the same 24 entries, so each
     * downloadUrlByFallbackUrl key maps to an equal string.
     */
    private final String[] squareFallbackUrls = new String[]{
            "https://storage.example/cards/square/square_7.jpg",
            "https://storage.example/cards/square/square_8.jpg",
            "https://storage.example/cards/square/square_9.jpg",
            "https://storage.example/cards/square/square_10.jpg",
            "https://storage.example/cards/square/square_11.jpg",
            "https://storage.example/cards/square/square_12.jpg",
            "https://storage.example/cards/square/square_13.jpg",
            "https://storage.example/cards/square/square_14.jpg",
            "https://storage.example/cards/square/square_15.jpg",
            "https://storage.example/cards/square/square_16.jpg",
            "https://storage.example/cards/square/square_17.jpg",
            "https://storage.example/cards/square/square_18.jpg",
            "https://storage.example/cards/square/square_19.jpg",
            "https://storage.example/cards/square/square_20.jpg",
            "https://storage.example/cards/square/square_21.jpg",
            "https://storage.example/cards/square/square_22.jpg",
            "https://storage.example/cards/square/square_23.jpg",
            "https://storage.example/cards/square/square_24.jpg",
            "https://storage.example/cards/square/square_25.jpg",
            "https://storage.example/cards/square/square_26.jpg",
            "https://storage.example/cards/square/square_27.jpg",
            "https://storage.example/cards/square/square_28.jpg",
            "https://storage.example/cards/square/square_29.jpg",
            "https://storage.example/cards/square/square_30.jpg"
    };
    private final String[] squareDownloadUrls = new String[]{
            "https://storage.example/cards/square/square_7.jpg",
            "https://storage.example/cards/square/square_8.jpg",
            "https://storage.example/cards/square/square_9.jpg",
            "https://storage.example/cards/square/square_10.jpg",
            "https://storage.example/cards/square/square_11.jpg",
            "https://storage.example/cards/square/square_12.jpg",
            "https://storage.example/cards/square/square_13.jpg",
            "https://storage.example/cards/square/square_14.jpg",
            "https://storage.example/cards/square/square_15.jpg",
            "https://storage.example/cards/square/square_16.jpg",
            "https://storage.example/cards/square/square_17.jpg",
            "https://storage.example/cards/square/square_18.jpg",
            "https://storage.example/cards/square/square_19.jpg",
            "https://storage.example/cards/square/square_20.jpg",
            "https://storage.example/cards/square/square_21.jpg",
            "https://storage.example/cards/square/square_22.jpg",
            "https://storage.example/cards/square/square_23.jpg",
            "https://storage.example/cards/square/square_24.jpg",
            "https://storage.example/cards/square/square_25.jpg",
            "https://storage.example/cards/square/square_26.jpg",
            "https://storage.example/cards/square/square_27.jpg",
            "https://storage.example/cards/square/square_28.jpg",
            "https://storage.example/cards/square/square_29.jpg",
            "https://storage.example/cards/square/square_30.jpg"
    };
    private final String[] portraitFallbackUrls = new String[]{
            "https://storage.example/cards/portrait/vertical_7.jpg",
            "https://storage.example/cards/portrait/vertical_8.jpg",
            "https://storage.example/cards/portrait/vertical_9.jpg",
            "https://storage.example/cards/portrait/vertical_10.jpg",
            "https://storage.example/cards/portrait/vertical_11.jpg",
            "https://storage.example/cards/portrait/vertical_12.jpg",
            "https://storage.example/cards/portrait/vertical_13.jpg",
            "https://storage.example/cards/portrait/vertical_14.jpg",
            "https://storage.example/cards/portrait/vertical_15.jpg",
            "https://storage.example/cards/portrait/vertical_16.jpg",
            "https://storage.example/cards/portrait/vertical_17.jpg",
            "https://storage.example/cards/portrait/vertical_18.jpg",
            "https://storage.example/cards/portrait/vertical_19.jpg",
            "https://storage.example/cards/portrait/vertical_20.jpg",
            "https://storage.example/cards/portrait/vertical_21.jpg",
            "https://storage.example/cards/portrait/vertical_22.jpg",
            "https://storage.example/cards/portrait/vertical_23.jpg",
            "https://storage.example/cards/portrait/vertical_24.jpg",
            "https://storage.example/cards/portrait/vertical_25.jpg",
            "https://storage.example/cards/portrait/vertical_26.jpg",
            "https://storage.example/cards/portrait/vertical_27.jpg",
            "https://storage.example/cards/portrait/vertical_28.jpg",
            "https://storage.example/cards/portrait/vertical_29.jpg",
            "https://storage.example/cards/portrait/vertical_30.jpg"
    };
    private final String[] portraitDownloadUrls = new String[]{
            "https://storage.example/cards/portrait/vertical_7.jpg",
            "https://storage.example/cards/portrait/vertical_8.jpg",
            "https://storage.example/cards/portrait/vertical_9.jpg",
            "https://storage.example/cards/portrait/vertical_10.jpg",
            "https://storage.example/cards/portrait/vertical_11.jpg",
            "https://storage.example/cards/portrait/vertical_12.jpg",
            "https://storage.example/cards/portrait/vertical_13.jpg",
            "https://storage.example/cards/portrait/vertical_14.jpg",
            "https://storage.example/cards/portrait/vertical_15.jpg",
            "https://storage.example/cards/portrait/vertical_16.jpg",
            "https://storage.example/cards/portrait/vertical_17.jpg",
            "https://storage.example/cards/portrait/vertical_18.jpg",
            "https://storage.example/cards/portrait/vertical_19.jpg",
            "https://storage.example/cards/portrait/vertical_20.jpg",
            "https://storage.example/cards/portrait/vertical_21.jpg",
            "https://storage.example/cards/portrait/vertical_22.jpg",
            "https://storage.example/cards/portrait/vertical_23.jpg",
            "https://storage.example/cards/portrait/vertical_24.jpg",
            "https://storage.example/cards/portrait/vertical_25.jpg",
            "https://storage.example/cards/portrait/vertical_26.jpg",
            "https://storage.example/cards/portrait/vertical_27.jpg",
            "https://storage.example/cards/portrait/vertical_28.jpg",
            "https://storage.example/cards/portrait/vertical_29.jpg",
            "https://storage.example/cards/portrait/vertical_30.jpg"
    };
    private final String[] horizontalFallbackUrls = new String[]{
            "https://storage.example/cards/horizontal/horizontal_7.jpg",
            "https://storage.example/cards/horizontal/horizontal_8.jpg",
            "https://storage.example/cards/horizontal/horizontal_9.jpg",
            "https://storage.example/cards/horizontal/horizontal_10.jpg",
            "https://storage.example/cards/horizontal/horizontal_11.jpg",
            "https://storage.example/cards/horizontal/horizontal_12.jpg",
            "https://storage.example/cards/horizontal/horizontal_13.jpg",
            "https://storage.example/cards/horizontal/horizontal_14.jpg",
            "https://storage.example/cards/horizontal/horizontal_15.jpg",
            "https://storage.example/cards/horizontal/horizontal_16.jpg",
            "https://storage.example/cards/horizontal/horizontal_17.jpg",
            "https://storage.example/cards/horizontal/horizontal_18.jpg",
            "https://storage.example/cards/horizontal/horizontal_19.jpg",
            "https://storage.example/cards/horizontal/horizontal_20.jpg",
            "https://storage.example/cards/horizontal/horizontal_21.jpg",
            "https://storage.example/cards/horizontal/horizontal_22.jpg",
            "https://storage.example/cards/horizontal/horizontal_23.jpg",
            "https://storage.example/cards/horizontal/horizontal_24.jpg",
            "https://storage.example/cards/horizontal/horizontal_25.jpg",
            "https://storage.example/cards/horizontal/horizontal_26.jpg",
            "https://storage.example/cards/horizontal/horizontal_27.jpg",
            "https://storage.example/cards/horizontal/horizontal_28.jpg",
            "https://storage.example/cards/horizontal/horizontal_29.jpg",
            "https://storage.example/cards/horizontal/horizontal_30.jpg"
    };
    private final String[] horizontalDownloadUrls = new String[]{
            "https://storage.example/cards/horizontal/horizontal_7.jpg",
            "https://storage.example/cards/horizontal/horizontal_8.jpg",
            "https://storage.example/cards/horizontal/horizontal_9.jpg",
            "https://storage.example/cards/horizontal/horizontal_10.jpg",
            "https://storage.example/cards/horizontal/horizontal_11.jpg",
            "https://storage.example/cards/horizontal/horizontal_12.jpg",
            "https://storage.example/cards/horizontal/horizontal_13.jpg",
            "https://storage.example/cards/horizontal/horizontal_14.jpg",
            "https://storage.example/cards/horizontal/horizontal_15.jpg",
            "https://storage.example/cards/horizontal/horizontal_16.jpg",
            "https://storage.example/cards/horizontal/horizontal_17.jpg",
            "https://storage.example/cards/horizontal/horizontal_18.jpg",
            "https://storage.example/cards/horizontal/horizontal_19.jpg",
            "https://storage.example/cards/horizontal/horizontal_20.jpg",
            "https://storage.example/cards/horizontal/horizontal_21.jpg",
            "https://storage.example/cards/horizontal/horizontal_22.jpg",
            "https://storage.example/cards/horizontal/horizontal_23.jpg",
            "https://storage.example/cards/horizontal/horizontal_24.jpg",
            "https://storage.example/cards/horizontal/horizontal_25.jpg",
            "https://storage.example/cards/horizontal/horizontal_26.jpg",
            "https://storage.example/cards/horizontal/horizontal_27.jpg",
            "https://storage.example/cards/horizontal/horizontal_28.jpg",
            "https://storage.example/cards/horizontal/horizontal_29.jpg",
            "https://storage.example/cards/horizontal/horizontal_30.jpg"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shape_images);
        overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);

        try {
            // A saved bundle takes priority over the intent. restart and scrollPosition come only
            // from the intent, so a restored activity does not scroll.
            if (savedInstanceState != null) {
                mode = savedInstanceState.getInt("key", 1);
                fromMain = savedInstanceState.getBoolean("main", false);
                videoCreation = savedInstanceState.getBoolean("video_creation", false);
                invitationMaker = savedInstanceState.getBoolean("invitation_maker", false);
                savedLayoutState = savedInstanceState.getParcelable("rPosition");
                resultProcessStarted = savedInstanceState.getBoolean("isResultProcessStarted", false);
            } else {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    mode = extras.getInt("key", 1);
                    fromMain = extras.getBoolean("main", false);
                    videoCreation = extras.getBoolean("video_creation", false);
                    invitationMaker = extras.getBoolean("invitation_maker", false);
                }
                if (extras != null) {
                    restart = extras.getBoolean("restart", false);
                    // The restart intent is built in onPostExecute and carries the tapped index
                    // and the grid's layout state.
                    if (restart) {
                        scrollPosition = extras.getInt("scrollPosition", 0);
                        savedLayoutState = extras.getParcelable("rPosition");
                    }
                }
            }

            TextView appText = this.findViewById(R.id.wedding_background);
            // Each wrapWithColor call gives a font tag that Html.fromHtml turns into colored text.
            // The middle word is "Video" or "Card", depending on videoCreation.
            String weddingStyled = wrapWithColor("Wedding", "#C51717");
            String makerStyled  = wrapWithColor("Maker",   "#008631");
            String titleLabel   = videoCreation ? wrapWithColor("Video", "#f7bf12") : wrapWithColor("Card", "#f7bf12");
            appText.setText(Html.fromHtml(weddingStyled + " " + titleLabel + " " + makerStyled));

            ImageView backButton = this.findViewById(R.id.back);
            // The back arrow follows the same path as the system back key.
            backButton.setOnClickListener(v -> onBackClicked(v));

            activityRef = new WeakReference<>(this);

            progressBar = this.findViewById(R.id.progress_bar);
            // Built now but shown only by startDownloadTask.
            progressDialog = ProgressDialog.create(activityRef.get())
                    .setStyle(ProgressDialog.ProgressStyle.SPIN_INDETERMINATE)
                    .setBackgroundColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.white_color))
                    .setDimAmount(0.5f)
                    .setBorderWidth(2f)
                    .setCancelable(false)
                    .setMessage(getResources().getString(R.string.downloading), getResources().getColor(R.color.gray))
                    .setMaxLines(2);

            gridView = this.findViewById(R.id.grid_view);
            gridView.setLayoutAnimation(
                    AnimationUtils.loadLayoutAnimation(
                            getApplicationContext(),
                            R.anim.learn_layout_animation_fall_down
                    )
            );
            // Called last because the observer's onStart uses progressBar, which must already be
            // found.
            startLoading();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Full-width params 320 dp high, with 2 dp side margins and 20 dp top and bottom margins. At
     * 480 dpi (factor 3) that is 960 px high, with margins of 6 px and 60 px.
     */
    private RelativeLayout.LayoutParams filledAdSlotLayoutParams() {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(320, getApplicationContext()));

        int spacing = dpToPx(2, getApplicationContext());
        int margin = dpToPx(20, getApplicationContext());
        params.setMargins(spacing, margin, spacing, margin);
        return params;
    }

    /**
     * A slot with no ad gets 100 dp, which is 300 px at 480 dpi.
     */
    private RelativeLayout.LayoutParams emptyAdSlotLayoutParams() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(100, getApplicationContext()));
    }

    // ─── Image data preparation ──────

    private void startLoading() {
        // The single emitted string only carries control into prepareImageData; its value is
        // ignored. The subscription goes into disposables, on which onDestroy calls dispose() before
        // nulling the field.
        disposables.add(
                emptyStringObservable()
                        .map(ignored -> prepareImageData(ignored))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new ImageDownloadObserver(this))
        );
    }

    /** Resolves layout dimensions, URLs, and local file paths for the current mode. */
    private String prepareImageData(String ignored) {
        // Runs on an io thread. The main thread reads the fields set here only after the observer
        // is called back.
        try {
            // Both ad slot sizes exist before any bind needs them.
            filledAdLayoutParams = filledAdSlotLayoutParams();
            emptyAdLayoutParams = emptyAdSlotLayoutParams();

            // A mode outside 1 to 3 matches no case, so these fields keep their earlier values.
            switch (mode) {
                case 1:
                    placeholderRes = R.drawable.loadinghorizontal;
                    folderPath = StorageHelper.getStorageDirectory(getApplicationContext()) + "/WEDDING CARD MAKER/.horizontal";
                    downloadableUrls = horizontalDownloadUrls;
                    fallbackUrls = horizontalFallbackUrls;
                    leadingItems = ShapeDrawables.horizontalImages;
                    nativeAdUnitId = getString(R.string.common_native_id);
                    // The provider's ad, or null, goes into every ad slot until onNativeAdLoaded
                    // replaces it.
                    nativeAdProvider = WeddingCardMakerApplication.getInstance().getAdsManager().getNativeAdProvider();
                    if (nativeAdProvider != null) {
                        nativeAd = nativeAdProvider.getNativeAd();
                    }
                    break;
                case 2:
                    placeholderRes = R.drawable.loadingvertical;
                    folderPath = StorageHelper.getStorageDirectory(getApplicationContext()) + "/WEDDING CARD MAKER/.vertical";
                    downloadableUrls = portraitDownloadUrls;
                    fallbackUrls = portraitFallbackUrls;
                    leadingItems = ShapeDrawables.verticalImages;
                    nativeAdUnitId = getString(R.string.common_native_id);
                    nativeAdProvider = WeddingCardMakerApplication.getInstance().getAdsManager().getNativeAdProvider();
                    if (nativeAdProvider != null) {
                        nativeAd = nativeAdProvider.getNativeAd();
                    }
                    break;
                case 3:
                    placeholderRes = R.drawable.loadingsquare;
                    folderPath = StorageHelper.getStorageDirectory(getApplicationContext()) + "/WEDDING CARD MAKER/.square";
                    fallbackUrls = squareFallbackUrls;
                    downloadableUrls = squareDownloadUrls;
                    leadingItems = ShapeDrawables.squareImages;
                    nativeAdUnitId = getString(R.string.common_native_id);
                    nativeAdProvider = WeddingCardMakerApplication.getInstance().getAdsManager().getNativeAdProvider();
                    if (nativeAdProvider != null) {
                        nativeAd = nativeAdProvider.getNativeAd();
                    }
                    break;
            }

            File storageDir = new File(folderPath);
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }

            // Each run rebuilds the lists from empty, including the rerun that onNewIntent starts
            // for another mode.
            items.clear();
            adPositions.clear();
            localImagePaths.clear();

            mapFallbackToDownloadUrls();
            loadLocalImagePaths();

            // Bundled drawables always lead the grid.
            if (leadingItems != null) {
                items.addAll(Arrays.asList(leadingItems));
            }

            imageAdapter = restart ? new ImageGridAdapter("downloaded_latest") : new ImageGridAdapter("downloaded_previously");

            // Stored paths or fallback URLs follow the drawables, in URL order.
            items.addAll(localImagePaths);

            // Reserve every 13th slot for a native ad
            for (int i = 12; i < items.size(); i += 13) {
                adPositions.add(i);
                items.add(i, nativeAd);
            }

            if (restart) {
                // restart is cleared so only the first load after a relaunch uses scrollPosition.
                // setupGrid scrolls there once the grid has its layout manager.
                restart = false;
            }

            // Copy the bundled sample audio to storage
            AssetManager assetManager = this.getAssets();
            InputStream audioStream = null;
            try {
                audioStream = assetManager.open("ringtones/wedding_music_1.mp3");
            } catch (IOException e) {
                e.printStackTrace();
            }
            BufferedInputStream reader = new BufferedInputStream(audioStream);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Copies the whole asset into memory in 50-byte reads before writing it out.
            byte[] chunk = new byte[50];
            int count;

            try {
                while ((count = reader.read(chunk, 0, chunk.length)) != -1) {
                    buffer.write(chunk, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            File outputDir = new File(StorageHelper.getStorageDirectory(getApplicationContext()), "/WEDDING CARD MAKER");
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            // A timestamped name, so each preparation writes a new file rather than overwriting
            // one.
            sampleAudioFile = new File(outputDir, newAudioFileName());

            try {
                FileOutputStream audioWriter = new FileOutputStream(sampleAudioFile);
                audioWriter.write(buffer.toByteArray());
                audioWriter.flush();
                audioWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The returned value only carries control on to the observer.
        return "";
    }

    /**
     * Sends one request for each ad slot index. The callback gets that index back and writes the
     * ad into items there.
     */
    private void loadNativeAds() {
        try {
            for (int i = 0; i < adPositions.size(); i++) {
                WeddingCardMakerApplication.getInstance().getAdsManager()
                        .loadNativeAd(adPositions.get(i), nativeAdUnitId, (ad, position) -> onNativeAdLoaded(ad, position));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used only when there are no download URLs. Files are sorted by FileNameComparator.ORDER, and
     * any name ending in "txt", with or without a dot, is skipped.
     */
    private void collectLocalImages(File[] files) {
        try {
            Arrays.sort(files, FileNameComparator.ORDER);
            for (File file : files) {
                if (!file.getName().endsWith("txt")) {
                    localImagePaths.add(file.getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pairs index i of both arrays. A shorter fallback array throws on the first missing index;
     * the catch keeps the pairs added before it.
     */
    private void mapFallbackToDownloadUrls() {
        try {
            String[] urls = downloadableUrls;
            for (int i = 0; i < urls.length; i++) {
                downloadUrlByFallbackUrl.put(fallbackUrls[i], urls[i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Three cases: stored files plus URLs give one entry per URL; files without URLs are listed as
     * they are; an empty folder gives all fallback URLs. A null listFiles result counts as empty.
     */
    private void loadLocalImagePaths() {
        try {
            localImagePaths.clear();
            File storageDir = new File(folderPath);
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }

            File[] storedFiles = storageDir.listFiles();
            if (storedFiles != null && storedFiles.length > 0) {
                if (downloadableUrls.length > 0) {
                    boolean fileExists = false;
                    for (int i = 0; i < downloadableUrls.length; i++) {
                        // A download URL ending in "/square_7.jpg" gives the name "square_7.jpg",
                        // which is the name the download task saves under.
                        String name = downloadableUrls[i].substring(downloadableUrls[i].lastIndexOf("/") + 1);
                        for (File file : storedFiles) {
                            if (name.equals(file.getName())) {
                                localImagePaths.add(file.getAbsolutePath());
                                fileExists = true;
                                break;
                            }
                        }
                        // The flag is reset for each URL, so one match does not carry over to the
                        // next URL.
                        if (!fileExists) {
                            localImagePaths.add(fallbackUrls[i]);
                        } else {
                            fileExists = false;
                        }
                    }
                } else {
                    collectLocalImages(storedFiles);
                }
            } else if (fallbackUrls.length > 0) {
                Collections.addAll(localImagePaths, fallbackUrls);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Network is checked here again after the tap handler's check; offline shows a toast and
     * nothing is downloaded.
     */
    private void startDownloadIfOnline() {
        try {
            folder = new File(folderPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            if (NetworkUtils.isNetworkAvailable(activityRef.get())) {
                startDownloadTask();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * wrapWithColor("Card", "#f7bf12") gives "<font color=#f7bf12>Card</font>".
     */
    private String wrapWithColor(String text, String hexColor) {
        return "<font color=" + hexColor + ">" + text + "</font>";
    }

    /**
     * Counts ad indices at or below position, stopping at the first larger one. With ads at 12, 25
     * and 38, position 30 gives 2, and position 5 gives 0.
     */
    private int countAdsBefore(int position) {
        int adsBefore = 0;
        if (adPositions.size() > 0) {
            int index = 0;
            while (index < adPositions.size() && position >= adPositions.get(index)) {
                adsBefore++;
                index++;
            }
        }
        return adsBefore;
    }

    /**
     * Emits one item and completes, so onNext and onComplete each run once.
     */
    private static Observable<String> emptyStringObservable() {
        return Observable.just("");
    }

    /** Generates a timestamped MP3 filename for the audio sample file. */
    private String newAudioFileName() {
        // Uses English month abbreviations, so the name does not change with the device language.
        return "audio_" + new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss", Locale.ENGLISH).format(new Date()) + ".mp3";
    }

    /**
     * Adapter over items; getItemViewType takes each view type from adPositions.
     */
    class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Last bound image holder, overwritten on every image bind.
         */
        private ImageViewHolder holder;
        /**
         * items index whose cell shows the "new" badge; -1 means none.
         */
        private int selectedItem = -1;

        @SuppressLint({"InflateParams", "CheckResult"})
        ImageGridAdapter(String downloadState) {}

        /**
         * Inflates with no parent, so the root's XML layout params are not applied; bind sets the
         * cell or slot size instead.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder imageHolder;

            if (viewType == ITEM_TYPE_AD) {
                View adContainer = getLayoutInflater().inflate(R.layout.grid_ad_view, null, false);
                imageHolder = new AdPlaceholderViewHolder(adContainer);
            } else {
                View itemView = getLayoutInflater().inflate(R.layout.gridview_image, null, false);
                imageHolder = new ImageViewHolder(itemView);
            }
            return imageHolder;
        }

        @Override
        @SuppressLint("CheckResult")
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // Branches on the slot type for the index from viewHolder.getAdapterPosition(), not on the position
            // argument.
            if (getItemViewType(viewHolder.getAdapterPosition()) == ITEM_TYPE_AD) {
                try {
                    AdPlaceholderViewHolder adHolder = (AdPlaceholderViewHolder) viewHolder;
                    // A fresh ad view is inflated on every ad bind, and nativeAdView is left
                    // pointing at the newest one.
                    View adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                    nativeAdView = adView.findViewById(R.id.ad);
                    try {
                        // An ad slot holds a NativeAd or null; anything else throws, is caught,
                        // and leaves nativeAd as it was.
                        nativeAd = (NativeAd) items.get(viewHolder.getAdapterPosition());
                    } catch (ClassCastException ex) {
                        ex.printStackTrace();
                    }

                    if (nativeAd != null) {
                        try {
                            // Passes 180 dp converted to pixels to populateNativeAdView.
                            WeddingCardMakerApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView, dpToPx(180, getApplicationContext()));
                            // Clears the ad a recycled holder showed before, so each slot holds a
                            // single ad.
                            adHolder.getPopupAdPlaceholder().removeAllViews();
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeView(adView);
                            }
                            adHolder.getPopupAdPlaceholder().addView(adView);
                            // A filled slot grows to the 320dp params from filledAdSlotLayoutParams.
                            adHolder.getPopupAdPlaceholder().setLayoutParams(filledAdLayoutParams);
                            adHolder.getPopupAdPlaceholder().invalidate();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // An empty slot shrinks to the 100 dp params.
                        adHolder.getPopupAdPlaceholder().setLayoutParams(emptyAdLayoutParams);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    holder = (ImageViewHolder) viewHolder;
                    // Every image cell uses the size the ImageViewHolder constructor computed for
                    // the mode.
                    holder.getRootCardView().setLayoutParams(gridItemLayoutParams);

                    // "https" marks a remote fallback URL, which gets the download icon. A
                    // drawable id or local path never contains it; Glide loads ids as resources
                    // and strings as paths or URLs.
                    if (items.get(viewHolder.getAdapterPosition()).toString().contains("https")) {
                        com.bumptech.glide.Glide.with(getApplicationContext())
                                .load(items.get(viewHolder.getAdapterPosition()))
                                .apply(RequestOptions.skipMemoryCacheOf(false).placeholder(placeholderRes))
                                .transition(com.bumptech.glide.GenericTransitionOptions.with(R.anim.zoomin_recycle))
                                .into(holder.getImageView());
                        holder.getDownloadIcon().setVisibility(View.VISIBLE);
                        holder.getNewCardView().setVisibility(View.GONE);
                    } else if (position == selectedItem) {
                        com.bumptech.glide.Glide.with(getApplicationContext())
                                .load(items.get(selectedItem))
                                .apply(RequestOptions.skipMemoryCacheOf(false).placeholder(placeholderRes))
                                .transition(com.bumptech.glide.GenericTransitionOptions.with(R.anim.zoomin_recycle))
                                .into(holder.getImageView());
                        holder.getNewCardView().setVisibility(View.VISIBLE);
                        holder.getDownloadIcon().setVisibility(View.GONE);
                    } else {
                        com.bumptech.glide.Glide.with(getApplicationContext())
                                .load(items.get(viewHolder.getAdapterPosition()))
                                .apply(RequestOptions.skipMemoryCacheOf(false).placeholder(placeholderRes))
                                .transition(com.bumptech.glide.GenericTransitionOptions.with(R.anim.zoomin_recycle))
                                .into(holder.getImageView());
                        holder.getNewCardView().setVisibility(View.GONE);
                        holder.getDownloadIcon().setVisibility(View.GONE);
                    }

                    // The listener is set again on each bind and reads the holder's position only
                    // when clicked.
                    holder.getImageView().setOnClickListener(view -> onGridItemClick(viewHolder, view));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        private void onGridItemClick(RecyclerView.ViewHolder viewHolder, View ignored) {
            // Read at click time, so the index is current after ads or downloads have changed
            // items.
            int position = viewHolder.getAdapterPosition();
            try {
                // Any tap on a badged cell clears its badge.
                if (viewHolder instanceof ImageViewHolder
                        && ((ImageViewHolder) viewHolder).getNewCardView().getVisibility() == View.VISIBLE) {
                    ((ImageViewHolder) viewHolder).getNewCardView().setVisibility(View.GONE);
                }
                try {
                    if (items.get(position).toString().contains("https")) {
                        // Remote taps keep the raw index, because the download task looks up items
                        // with it.
                        selectedPosition = position;
                        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                            startDownloadIfOnline();
                            return;
                        }
                        Toast.makeText(getApplicationContext(), "No Internet", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // Subtract the ads placed before this position
                        int adsBefore = countAdsBefore(position);
                        // With ads at 12 and 25, a tap at 30 gives 28. openSelectedItem still gets
                        // the raw index 30.
                        selectedPosition = position - adsBefore;
                    } catch (ActivityNotFoundException ex) {
                        openSelectedItem(position);
                        ex.printStackTrace();
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                    // Opens with the raw items index, which openSelectedItem uses for both the
                    // item lookup and clickedPosition.
                    openSelectedItem(position);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Ad slots are counted, so the count is the items size.
            return items.size();
        }

        public int getSelectedItem() {
            return selectedItem;
        }

        /**
         * Stores the badge slot and passes the index to notifyItemChanged; -1 clears the badge.
         */
        public void setSelectedItem(int itemIndex) {
            try {
                selectedItem = itemIndex;
                notifyItemChanged(itemIndex);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Membership in adPositions alone decides the view type, so adPositions and items must
         * stay aligned.
         */
        @Override
        public int getItemViewType(int index) {
            return adPositions.contains(index) ? ITEM_TYPE_AD : ITEM_TYPE_IMAGE;
        }

        class ImageViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;
            private final CardView rootCardView;
            private final CardView newCardView;
            private final ImageView downloadIcon;

            ImageViewHolder(View root) {
                super(root);
                imageView = root.findViewById(R.id.image_view);
                rootCardView = root.findViewById(R.id.root_card_view);
                downloadIcon = root.findViewById(R.id.download_ic);
                newCardView = root.findViewById(R.id.new_card_view);

                // Cell size depends on the card orientation of the current mode
                switch (mode) {
                    case 1:
                        try {
                            int width = getResources().getDisplayMetrics().widthPixels / 2;
                            gridItemLayoutParams = new RelativeLayout.LayoutParams(width, width * 480 / 800);
                            int pad;
                            try {
                                // If the dp conversion fails, the margin falls back to 0.
                                pad = dpToPx(2, getApplicationContext());
                            } catch (Exception ex) {
                                pad = 0;
                                ex.printStackTrace();
                            }
                            gridItemLayoutParams.setMargins(pad, pad, pad, pad);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            int width = (int) (getResources().getDisplayMetrics().widthPixels / 2.05f);
                            gridItemLayoutParams = new RelativeLayout.LayoutParams(width, width * 800 / 480);
                            int pad;
                            try {
                                pad = dpToPx(2, getApplicationContext());
                            } catch (Exception ex) {
                                pad = 0;
                                ex.printStackTrace();
                            }
                            gridItemLayoutParams.setMargins(pad, pad, pad, pad);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            float width = getResources().getDisplayMetrics().widthPixels / 2.05f;
                            gridItemLayoutParams = new RelativeLayout.LayoutParams((int) width, (int) width);
                            int pad;
                            try {
                                pad = dpToPx(2, getApplicationContext());
                            } catch (Exception ex) {
                                pad = 0;
                                ex.printStackTrace();
                            }
                            gridItemLayoutParams.setMargins(pad, pad, pad, pad);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }
            }

            public CardView getRootCardView() {
                return rootCardView;
            }

            public ImageView getImageView() {
                return imageView;
            }

            public CardView getNewCardView() {
                return newCardView;
            }

            public ImageView getDownloadIcon() {
                return downloadIcon;
            }
        }
    }

    /**
     * Holds the frame that onBindViewHolder fills with an ad view and resizes between the filled
     * and empty params.
     */
    public static class AdPlaceholderViewHolder extends RecyclerView.ViewHolder {
        private final FrameLayout popupAdPlaceholder;

        AdPlaceholderViewHolder(View root) {
            super(root);
            popupAdPlaceholder = root.findViewById(R.id.popup_ad_placeholder);
        }

        public FrameLayout getPopupAdPlaceholder() {
            return popupAdPlaceholder;
        }
    }

    /**
     * Mode 1 starts the landscape flow at once and clears videoCreation after one use, so later
     * taps go to the landscape editor. Other modes pass openEditor to showInterstitial.
     */
    private void openSelectedItem(int position) {
        try {
            switch (mode) {
                case 1:
                    // Stored so that back can send this item to the editor again.
                    clickedPosition = position;
                    try {
                        Intent intent;
                        if (videoCreation) {
                            intent = new Intent(getApplicationContext(), DetailsActivity.class);
                            // sampleAudioFile has been written by the time a tap can happen,
                            // because the grid appears only after preparation.
                            intent.putExtra("audio_sample", sampleAudioFile.getAbsolutePath());
                            videoCreation = false;
                        } else if (invitationMaker) {
                            intent = new Intent(getApplicationContext(), InvitationVideoMakerActivity.class);
                        } else {
                            intent = new Intent(getApplicationContext(), InvitationLandscapeEditActivity.class);
                        }
                        intent.putExtra("value", mode);
                        intent.putExtra("fromMain", fromMain);

                        // A drawable id goes out as "selected_image", and a path or URL string as
                        // "selected_imagePath".
                        if (items.get(position) instanceof Integer) {
                            intent.putExtra("selected_image", (Integer) items.get(position));
                        } else {
                            intent.putExtra("selected_imagePath", items.get(position).toString());
                        }
                        // Brings an existing editor activity to the front instead of stacking a
                        // new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    // Other modes open their editor only through the callback passed to
                    // showInterstitial.
                    WeddingCardMakerApplication.getInstance().getAdsManager().showInterstitial(() -> openEditor(position), 1);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onNativeAdLoaded(NativeAd loadedAd, int position) {
        try {
            // An ad arriving while the activity is going away is destroyed at once and not shown.
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                loadedAd.destroy();
                return;
            }
            nativeAds.add(loadedAd);
            // position is the ad slot index passed to loadNativeAd. The rebind switches that slot
            // to the 320 dp filled size.
            items.set(position, nativeAds.get(nativeAds.size() - 1));
            imageAdapter.notifyItemChanged(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the target the same way onBackPressed does and leaves videoCreation unchanged; modes
     * other than 1 go to InvitationEditActivity.
     */
    private void openEditor(int position) {
        try {
            clickedPosition = position;
            Intent intent;
            if (videoCreation) {
                intent = new Intent(getApplicationContext(), DetailsActivity.class);
                intent.putExtra("audio_sample", sampleAudioFile.getAbsolutePath());
            } else if (invitationMaker) {
                intent = new Intent(getApplicationContext(), InvitationVideoMakerActivity.class);
            } else if (mode == 1) {
                intent = new Intent(getApplicationContext(), InvitationLandscapeEditActivity.class);
            } else {
                intent = new Intent(getApplicationContext(), InvitationEditActivity.class);
            }
            intent.putExtra("value", mode);
            intent.putExtra("fromMain", fromMain);

            if (items.get(position) instanceof Integer) {
                intent.putExtra("selected_image", (Integer) items.get(position));
            } else {
                intent.putExtra("selected_imagePath", items.get(position).toString());
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes the back arrow through onBackPressed, so both back paths behave the same.
     */
    private void onBackClicked(View v) {
        try {
            onBackPressed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the main thread 1.5 s after the data is ready, and hides the spinner first.
     */
    private void setupGrid() {
        try {
            progressBar.setVisibility(View.GONE);
            gridView.setHasFixedSize(true);
            // Two columns, matching the spans of 1 and 2 that GridSpanSizeLookup returns.
            layoutManager = new GridLayoutManagerWrapper(getApplicationContext(), 2);
            layoutManager.setSpanSizeLookup(new GridSpanSizeLookup(this));
            // Restoring the state before the layout manager is attached lets the saved scroll
            // apply on the first layout.
            if (savedLayoutState != null) {
                layoutManager.onRestoreInstanceState(savedLayoutState);
            }
            gridView.setLayoutManager(layoutManager);
            RecyclerView.ItemAnimator animator = gridView.getItemAnimator();
            // Without an item animator this throws, and the catch leaves the grid with no adapter.
            // Change animations are turned off, so rebinds after ad loads and downloads do not
            // crossfade.
            Objects.requireNonNull(animator);
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.learn_layout_animation_fall_down));
            gridView.setAdapter(imageAdapter);
            // A scrollPosition of 30 scrolls to index 29. The value is cleared, so later calls
            // leave the scroll alone.
            if (scrollPosition > 0) {
                gridView.scrollToPosition(scrollPosition - 1);
                scrollPosition = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void runGridSetupOnUiThread() {
        try {
            // onComplete already runs on the main thread, so runOnUiThread runs delayGridSetup
            // right away.
            runOnUiThread(() -> delayGridSetup());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void delayGridSetup() {
        // setupGrid runs 1500 ms later, 500 ms before the banner loader the observer posts at 2000
        // ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> setupGrid(), 1500);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            // Records a reorder to front so that finish moves this task to the front.
            newTaskLaunched = true;
        }
        try {
            Bundle extras = intent.getExtras();
            gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.learn_layout_animation_fall_down));
            overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
            if (extras != null) {
                int previousMode = mode;
                // The flags are always replaced, but the grid reloads only for a new mode.
                mode = extras.getInt("key", 1);
                fromMain = extras.getBoolean("main", false);
                invitationMaker = extras.getBoolean("invitation_maker", false);
                videoCreation = extras.getBoolean("video_creation", false);
                // Items, folder and URLs belong to the mode, so another mode loads its own grid.
                if (mode != previousMode) {
                    startLoading();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startDownloadTask() {
        try {
            // The dialog blocks further taps until onPostExecute dismisses it.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

            downloadTask = new TaskRunner.BackgroundTask<String>() {
                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                public String doInBackground() {
                    InputStream stream = null;

                    try {
                        URL url;

                        // Captured at start, so the result reports the index that was tapped.
                        int launchPosition = selectedPosition;
                        // The tapped element is a fallback URL, and downloadUrlByFallbackUrl gives the URL to
                        // fetch. A missing key gives null, new URL throws, and the task returns
                        // null.
                        url = new URL(downloadUrlByFallbackUrl.get(items.get(selectedPosition).toString()));

                        String urlFilePath = url.getPath();
                        String fileName = null;
                        if (urlFilePath != null) {
                            // The name keeps its leading slash: "/square_7.jpg". new File(folder,
                            // name) still puts it inside folder, under the name
                            // loadLocalImagePaths looks for.
                            fileName = urlFilePath.substring(urlFilePath.lastIndexOf('/'));
                        }

                        File outputFile = null;
                        if (fileName != null) {
                            outputFile = new File(folder, fileName);

                        }

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        stream = connection.getInputStream();
                        FileOutputStream output = null;
                        if (outputFile != null) {
                            output = new FileOutputStream(outputFile);
                        }

                        int byteCount;
                        // Copies the response in 4 KB reads straight into the file.
                        byte[] chunk = new byte[4096];
                        try {
                            while ((byteCount = stream.read(chunk)) != -1) {
                                output.write(chunk, 0, byteCount);
                            }
                        } catch (IOException e) {
                            // A dropped connection leaves no partial card under the name that
                            // loadLocalImagePaths takes for a finished download.
                            output.close();
                            outputFile.delete();
                            throw e;
                        }
                        if (output != null) {
                            output.flush();
                            output.close();
                        }
                        if (outputFile != null) {
                            // Passes the saved file's path to SingleFileScanner.
                            new SingleFileScanner(getApplicationContext(), outputFile.getAbsolutePath());
                        }

                        // For example, "/…/.square/square_7.jpg:14": the saved path and the items
                        // index, joined by a colon.
                        return outputFile != null ? outputFile.getAbsolutePath() + ":" + launchPosition : null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Any failure gives null, and onPostExecute then leaves the grid unchanged.
                    return null;
                }

                @Override
                public void onPostExecute(String result) {
                    try {
                        // The dialog closes whether or not the download worked.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A null disposables field means onDestroy has run, for example on
                        // rotation. The same intent is relaunched with restart, the tapped index
                        // and the grid state, and onCreate reads these back.
                        if (disposables == null) {
                            try {
                                Bundle extras = new Bundle();
                                extras.putParcelable("rPosition", layoutManager.onSaveInstanceState());
                                Intent intent = getIntent();
                                intent.putExtra("restart", true);
                                intent.putExtra("scrollPosition", selectedPosition);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtras(extras);
                                finish();
                                startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (result != null) {
                            try {
                                int previousSelectedItem;
                                String[] parts = result.split(":");
                                String savedFilePath = parts[0];
                                int resultPosition = Integer.parseInt(parts[1]);
                                previousSelectedItem = imageAdapter.getSelectedItem();
                                if (imageAdapter.getSelectedItem() > -1) {
                                    imageAdapter.setSelectedItem(-1);
                                    // Rebinds the slot that was badged before, so its badge is
                                    // hidden.
                                    imageAdapter.notifyItemChanged(previousSelectedItem);
                                }
                                imageAdapter.setSelectedItem(resultPosition);
                                // notifyItemChanged schedules a rebind instead of binding now, so
                                // this path is what the rebind shows.
                                items.set(resultPosition, savedFilePath);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            TaskRunner.execute(downloadTask);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int dpToPx(float dp, Context context) {
        // dp * densityDpi / 160, truncated; 2 dp at 420 dpi gives 5.25, so 5 px.
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void finish() {
        super.finish();
        try {
            // Only when this activity is not the task root and was reordered to the front: the
            // task moves to the front with home behind it.
            if (!isTaskRoot() && newTaskLaunched) {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                Objects.requireNonNull(am).moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Unless opened from the main screen, back reopens an editor with the last tapped item
        // instead of finishing. With no tap yet, clickedPosition is 0, so the first grid item is
        // sent. Before the data is prepared there is no item to send, so back finishes and the
        // editor below keeps its card.
        if (!fromMain && clickedPosition < items.size()) {
            Intent intent;
            if (videoCreation) {
                intent = new Intent(getApplicationContext(), DetailsActivity.class);
                if (sampleAudioFile != null) {
                    intent.putExtra("audio_sample", sampleAudioFile.getAbsolutePath());
                }
                videoCreation = false;
            } else if (invitationMaker) {
                intent = new Intent(getApplicationContext(), InvitationVideoMakerActivity.class);
            } else if (mode == 1) {
                intent = new Intent(getApplicationContext(), InvitationLandscapeEditActivity.class);
            } else {
                intent = new Intent(getApplicationContext(), InvitationEditActivity.class);
            }
            intent.putExtra("value", mode);
            intent.putExtra("fromMain", fromMain);

            // Sends the same extras as openEditor, so the editor gets the same card again.
            if (items.get(clickedPosition) instanceof Integer) {
                intent.putExtra("selected_image", (Integer) items.get(clickedPosition));
            } else {
                intent.putExtra("selected_imagePath", items.get(clickedPosition).toString());
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Slides in the reverse direction of the open transition.
            overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
            startActivity(intent);
        } else {
            // From the main screen (or before the data is ready), back finishes normally with the
            // reverse slide.
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        try {
            // The keys "key", "main", "video_creation", "invitation_maker",
            // "isResultProcessStarted" and "rPosition" match those onCreate reads back.
            bundle.putInt("selectedPosition", selectedPosition);
            bundle.putInt("key", mode);
            bundle.putBoolean("main", fromMain);
            bundle.putBoolean("video_creation", videoCreation);
            bundle.putBoolean("invitation_maker", invitationMaker);
            bundle.putBoolean("isResultProcessStarted", resultProcessStarted);

            if (resultProcessStarted) {
                bundle.putBoolean("isActivityResult", true);
            }
            // Before setupGrid there is no layout manager, so no grid state is saved.
            if (gridView.getLayoutManager() != null) {
                bundle.putParcelable("rPosition", gridView.getLayoutManager().onSaveInstanceState());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            disposables.dispose();
            // Nulled after dispose() so the download callback can tell the activity is gone.
            disposables = null;
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            if (downloadTask != null) {
                // Stops the download, so it does not write into the activity after this point.
                downloadTask.cancel(true);
            }

            if (nativeAdProvider != null) {
                nativeAdProvider = null;
            }
            if (nativeAdView != null) {
                // Destroys the ad view from the latest bind; the ad views from earlier binds are
                // not destroyed here.
                nativeAdView.destroy();
                nativeAdView = null;
            }
            if (nativeAd != null) {
                nativeAd = null;
            }
            if (adContainer != null) {
                // Empties the banner container before the banner itself is destroyed.
                adContainer.removeAllViews();
            }
            if (bannerAdView != null) {
                bannerAdView.destroy();
                bannerAdView = null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Package-level accessors that give BannerAdLoader, ImageDownloadObserver and
     * GridSpanSizeLookup access to private state.
     */
    static SpinView getProgressBar(ShapeImagesActivityDownloadMain activity) {
        return activity.progressBar;
    }

    /**
     * Called from onNext on the main thread.
     */
    static void refreshNativeAds(ShapeImagesActivityDownloadMain activity) {
        activity.loadNativeAds();
    }

    /**
     * Called from onComplete, and again from onError through onComplete.
     */
    static void scheduleGridSetup(ShapeImagesActivityDownloadMain activity) {
        activity.runGridSetupOnUiThread();
    }

    static FrameLayout getAdContainer(ShapeImagesActivityDownloadMain activity) {
        return activity.adContainer;
    }

    static void setAdContainer(ShapeImagesActivityDownloadMain activity, FrameLayout container) {
        activity.adContainer = container;
    }

    static AdView getBannerAdView(ShapeImagesActivityDownloadMain activity) {
        return activity.bannerAdView;
    }

    static void setBannerAdView(ShapeImagesActivityDownloadMain activity, AdView adView) {
        activity.bannerAdView = adView;
    }

    static ImageGridAdapter getImageAdapter(ShapeImagesActivityDownloadMain activity) {
        return activity.imageAdapter;
    }

    /**
     * View types returned by ImageGridAdapter.getItemViewType; GridSpanSizeLookup maps them to span sizes.
     */
    static final int ITEM_TYPE_IMAGE = 0;
    static final int ITEM_TYPE_AD = 1;

}
