package quanero.apps.weddingcardmaker.activities;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.effects.FireworksView;
import app.effects.LayeredPetalView;
import imaging.BitmapLoader;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import quanero.apps.weddingcardmaker.MusicListActivityForCutter;
import quanero.apps.weddingcardmaker.R;

/**
 * Shows the card made in DetailsActivity with falling petals and fireworks and plays its tune;
 * "create" records it into an MP4 video.
 */
public class InvitationVideoMakerActivity extends AppCompatActivity {
    static final int MUSIC_REQUEST_CODE = 31;
    /** Frames per second of the recorded video. */
    static final int FRAME_RATE = 10;
    /** Number of frames recorded (5 s). */
    static final int TOTAL_FRAMES = 50;
    /** The longer side of the video is at most this many pixels. */
    private static final int MAX_VIDEO_SIDE = 720;
    static final String VIDEO_FOLDER = "WEDDING CARD MAKER";

    private int cardMode;
    private int containerWidth, containerHeight, fallbackWidth;
    private FrameLayout bannerContainer;
    private View adContainer;
    private AdView adView;
    private RelativeLayout stickerContainer;
    private RelativeLayout rootLayout;
    private FrameLayout effectsLayer;
    private TextView musicNameView;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Runnable pendingRunnable;
    private volatile boolean pickingDate;
    private Dialog dialog;
    private MediaPlayer player;
    private String audioPath;
    private boolean audioFromLocal;

    // Recording state, touched by the frame steps on the io thread.
    private CardVideoEncoder encoder;
    private File recordingFile;
    private int frameIndex;
    private volatile boolean recording;
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_video_maker);
        rootLayout = findViewById(R.id.video_maker_root);
        stickerContainer = findViewById(R.id.sticker_container);
        bannerContainer = findViewById(R.id.ad_view_container);
        effectsLayer = findViewById(R.id.effects_layer);
        musicNameView = findViewById(R.id.music_name);
        dialog = createProgressDialog();
        Intent intent = getIntent();
        cardMode = intent.getIntExtra("value", 2);
        audioPath = intent.getStringExtra("audio_sample");
        showCard(intent);
        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.music_button).setOnClickListener(v -> openMusicPicker());
        findViewById(R.id.create_video_button).setOnClickListener(v -> startRecording());
        if (cardMode == 1) {
            // 5:3 card fitted to the screen; no banner in this mode.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    sizeLandscapeCard();
                }
            });
        } else {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new VideoMakerBannerLayoutListener(this, rootLayout));
        }
        stickerContainer.post(this::addEffects);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!recording) {
            playTune();
        }
    }

    @Override
    protected void onPause() {
        stopTune();
        super.onPause();
    }

    /** Background, photos and texts handed on by DetailsActivity (or only the background). */
    private void showCard(Intent intent) {
        ImageView background = findViewById(R.id.card_background);
        int backgroundRes = intent.getIntExtra("selected_image", -1);
        String backgroundPath = intent.getStringExtra("selected_imagePath");
        try {
            if (backgroundPath != null) {
                Bitmap bitmap = BitmapLoader.loadBitmap(backgroundPath);
                if (bitmap != null) {
                    background.setImageBitmap(bitmap);
                }
            } else if (backgroundRes != -1) {
                background.setImageResource(backgroundRes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showPhoto(R.id.groom_image, intent.getStringExtra("fin_crop_image"));
        showPhoto(R.id.bride_image, intent.getStringExtra("fin_crop_image2"));
        String groom = intent.getStringExtra("groomName");
        String bride = intent.getStringExtra("brideName");
        setCardText(R.id.names_text, groom == null && bride == null ? null : (groom == null ? "" : groom) + " & " + (bride == null ? "" : bride));
        setCardText(R.id.welcome_text, intent.getStringExtra("Welcome"));
        setCardText(R.id.date_text, intent.getStringExtra("venue_date"));
        setCardText(R.id.time_text, intent.getStringExtra("venue_time"));
        setCardText(R.id.venue_text, intent.getStringExtra("venue_name"));
    }

    private void showPhoto(int viewId, String path) {
        ImageView view = findViewById(viewId);
        if (path == null) {
            view.setVisibility(View.GONE);
            return;
        }
        try {
            BitmapLoader.maxSize = 400;
            Bitmap bitmap = BitmapLoader.loadBitmap(path);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private void setCardText(int viewId, String text) {
        TextView view = findViewById(viewId);
        if (text == null || text.trim().isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    private void sizeLandscapeCard() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = width * 3 / 5;
        int available = ((View) stickerContainer.getParent()).getHeight();
        if (available > 0 && height > available) {
            height = available;
            width = height * 5 / 3;
        }
        containerWidth = width;
        containerHeight = height;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.ABOVE, R.id.bottom_linear_layout);
        stickerContainer.setLayoutParams(params);
        bannerContainer.setVisibility(View.GONE);
    }

    /** Petals and fireworks over the card; the views draw themselves with their own timers. */
    private void addEffects() {
        try {
            int width = Math.max(stickerContainer.getWidth(), 2);
            int height = Math.max(stickerContainer.getHeight(), 2);
            ArrayList<Bitmap> petals = new ArrayList<>();
            int[] petalIds = {R.drawable.petal1, R.drawable.petal2, R.drawable.petal3, R.drawable.petal4, R.drawable.petal5, R.drawable.petal6};
            for (int id : petalIds) {
                Bitmap petal = BitmapFactory.decodeResource(getResources(), id);
                if (petal != null) {
                    petals.add(petal);
                }
            }
            LayeredPetalView petalView = new LayeredPetalView(this, petals);
            effectsLayer.addView(petalView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ArrayList<Bitmap> sparkles = new ArrayList<>();
            Bitmap firework = BitmapFactory.decodeResource(getResources(), R.drawable.firework2);
            for (int i = 0; i < 4 && firework != null; i++) {
                sparkles.add(firework);
            }
            FireworksView fireworksView = new FireworksView(this, sparkles, width, height);
            effectsLayer.addView(fireworksView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Dialog createProgressDialog() {
        Dialog progress = new Dialog(this);
        progress.setCancelable(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(this));
        TextView label = new TextView(this);
        label.setText(R.string.creating_video);
        label.setTextColor(Color.BLACK);
        label.setPadding(padding, 0, 0, 0);
        content.addView(label);
        progress.setContentView(content);
        return progress;
    }

    // ---------------------------------------------------------------- music

    private void openMusicPicker() {
        if (recording) {
            return;
        }
        stopTune();
        startActivityForResult(new Intent(getApplicationContext(), MusicListActivityForCutter.class), MUSIC_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MUSIC_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String path = data.getStringExtra("SELECTED_AUDIO_PATH");
            if (path != null) {
                audioPath = path;
                audioFromLocal = data.getBooleanExtra("from_local", false);
                // Custom tunes come back with a fixed placeholder name: show their file name.
                String name = data.getBooleanExtra("fromCustomMusic", false) ? null : data.getStringExtra("song_name");
                musicNameView.setText(name != null ? name : new File(path).getName());
            }
        }
    }

    private Uri audioUri() {
        if (audioPath == null) {
            return null;
        }
        if (audioFromLocal || audioPath.startsWith("content:") || audioPath.startsWith("android.resource:")) {
            return Uri.parse(audioPath);
        }
        return Uri.fromFile(new File(audioPath));
    }

    private void playTune() {
        stopTune();
        Uri uri = audioUri();
        if (uri == null || recording) {
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(getApplicationContext(), uri);
            player.setLooping(true);
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopTune();
        }
    }

    private void stopTune() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player = null;
        }
    }

    // ---------------------------------------------------------------- recording

    private void startRecording() {
        if (recording) {
            return;
        }
        recording = true;
        stopTune();
        mainHandler.post(new ShowLoadingRunnable(this));
    }

    /**
     * One step of the frame loop (io thread): draws the next frame of the card and encodes it.
     * Returns false when the video is done (or failed); the pending runnable then finishes up.
     */
    private synchronized boolean encodeNextFrame() {
        if (!recording || destroyed) {
            if (encoder != null) {
                encoder.release();
            }
            encoder = null;
            return false;
        }
        try {
            Bitmap frame = captureFrame();
            if (frame == null) {
                throw new IllegalStateException("card not drawn");
            }
            if (encoder == null) {
                recordingFile = new File(getCacheDir(), "invitation_" + System.currentTimeMillis() + ".mp4");
                encoder = new CardVideoEncoder(getApplicationContext(), recordingFile, frame.getWidth(), frame.getHeight(), FRAME_RATE, TOTAL_FRAMES * 1000000L / FRAME_RATE, audioUri());
            }
            encoder.encodeFrame(frame);
            frame.recycle();
            frameIndex++;
            if (frameIndex < TOTAL_FRAMES) {
                return true;
            }
            encoder.finish();
            encoder = null;
            Uri video = saveToMediaStore(recordingFile);
            pendingRunnable = () -> onVideoSaved(video);
        } catch (Exception e) {
            e.printStackTrace();
            if (encoder != null) {
                encoder.release();
            }
            encoder = null;
            if (recordingFile != null && recordingFile.exists() && !recordingFile.delete()) {
                recordingFile.deleteOnExit();
            }
            pendingRunnable = this::onVideoFailed;
        }
        return false;
    }

    /** Draws the card (with the effects) into a bitmap on the main thread. */
    private Bitmap captureFrame() throws InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return drawCard();
        }
        AtomicReference<Bitmap> result = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(() -> {
            try {
                result.set(drawCard());
            } finally {
                latch.countDown();
            }
        });
        if (!latch.await(10, TimeUnit.SECONDS)) {
            return null;
        }
        return result.get();
    }

    private Bitmap drawCard() {
        int width = stickerContainer.getWidth();
        int height = stickerContainer.getHeight();
        if (width <= 0 || height <= 0) {
            width = containerWidth > 0 ? containerWidth : (fallbackWidth > 0 ? fallbackWidth : getResources().getDisplayMetrics().widthPixels);
            height = containerHeight > 0 && containerWidth > 0 ? containerHeight : width;
        }
        float scale = Math.min(1f, (float) MAX_VIDEO_SIDE / Math.max(width, height));
        // Encoders take even sizes (4:2:0 chroma).
        int videoWidth = Math.max(2, Math.round(width * scale) & ~1);
        int videoHeight = Math.max(2, Math.round(height * scale) & ~1);
        if (encoder != null) {
            videoWidth = encoder.getWidth();
            videoHeight = encoder.getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.scale((float) videoWidth / width, (float) videoHeight / height);
        stickerContainer.draw(canvas);
        return bitmap;
    }

    /** Copies the finished MP4 into MediaStore Movies/WEDDING CARD MAKER and returns its uri. */
    private Uri saveToMediaStore(File file) throws Exception {
        ContentResolver resolver = getContentResolver();
        String name = "Invitation_" + System.currentTimeMillis() + ".mp4";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.TITLE, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + VIDEO_FOLDER);
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) {
                throw new IllegalStateException("MediaStore insert failed");
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), VIDEO_FOLDER);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("cannot create " + dir);
            }
            File target = new File(dir, name);
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            values.put(MediaStore.Video.Media.DATA, target.getAbsolutePath());
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IllegalStateException("MediaStore insert failed");
            }
        }
        if (!file.delete()) {
            file.deleteOnExit();
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        if (out == null) {
            throw new java.io.IOException("no output stream");
        }
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    private void onVideoSaved(Uri video) {
        pendingRunnable = null;
        finishRecording();
        if (destroyed) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), MyShareActivityVideo.class);
        intent.putExtra("isFrom", true);
        intent.putExtra("share_path", video.toString());
        startActivity(intent);
    }

    private void onVideoFailed() {
        pendingRunnable = null;
        finishRecording();
        if (destroyed) {
            return;
        }
        Toast.makeText(getApplicationContext(), getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
        playTune();
    }

    private void finishRecording() {
        recording = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        pendingRunnable = null;
        mainHandler.removeCallbacksAndMessages(null);
        disposables.clear();
        stopTune();
        // A frame step may be running on the io thread: release the encoder there, after it.
        io.reactivex.schedulers.Schedulers.io().scheduleDirect(() -> {
            synchronized (InvitationVideoMakerActivity.this) {
                if (encoder != null) {
                    encoder.release();
                }
                encoder = null;
            }
        });
        if (adView != null) {
            adView.destroy();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (recording) {
            return;
        }
        stopTune();
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
    }

    // ---------------------------------------------------------------- accessors used by the helpers

    static ViewGroup getBannerContainer(InvitationVideoMakerActivity activity) {
        return activity.bannerContainer;
    }

    static AdView getAdView(InvitationVideoMakerActivity activity) {
        return activity.adView;
    }

    static void setAdView(InvitationVideoMakerActivity activity, AdView adView) {
        activity.adView = adView;
    }

    static void setAdContainer(InvitationVideoMakerActivity activity, View container) {
        activity.adContainer = container;
    }

    /** The card mode: 1 landscape 5:3, 2 portrait 3:5, 3 square. */
    static int getCardMode(InvitationVideoMakerActivity activity) {
        return activity.cardMode;
    }

    static void setContainerWidth(InvitationVideoMakerActivity activity, int width) {
        activity.containerWidth = width;
    }

    /** Reads back the width stored by setContainerWidth. */
    static int getContainerWidth(InvitationVideoMakerActivity activity) {
        return activity.containerWidth;
    }

    static void setContainerHeight(InvitationVideoMakerActivity activity, int height) {
        activity.containerHeight = height;
    }

    /** Reads back the height stored by setContainerHeight. */
    static int getContainerHeight(InvitationVideoMakerActivity activity) {
        return activity.containerHeight;
    }

    static void setFallbackWidth(InvitationVideoMakerActivity activity, int width) {
        activity.fallbackWidth = width;
    }

    /** Reads back the square side stored by setFallbackWidth. */
    static int getFallbackWidth(InvitationVideoMakerActivity activity) {
        return activity.fallbackWidth;
    }

    static View getStickerContainer(InvitationVideoMakerActivity activity) {
        return activity.stickerContainer;
    }

    /** One frame step; false once the video is done. */
    static Boolean encodeFrameStep(InvitationVideoMakerActivity activity) {
        return activity.encodeNextFrame();
    }

    static CompositeDisposable getDisposables(InvitationVideoMakerActivity activity) {
        return activity.disposables;
    }

    /** One item per frame step. */
    static Observable<String> getFrameSteps() {
        return Observable.just("frame");
    }

    static Handler getMainHandler(InvitationVideoMakerActivity activity) {
        return activity.mainHandler;
    }

    static Runnable getPendingRunnable(InvitationVideoMakerActivity activity) {
        return activity.pendingRunnable;
    }

    static void setPendingRunnable(InvitationVideoMakerActivity activity, Runnable runnable) {
        activity.pendingRunnable = runnable;
    }

    static void setPickingDate(InvitationVideoMakerActivity activity, boolean pickingDate) {
        activity.pickingDate = pickingDate;
    }

    /** Forgets any half-made recording before a new one starts. */
    static void resetTransientState(InvitationVideoMakerActivity activity) {
        synchronized (activity) {
            if (activity.encoder != null) {
                activity.encoder.release();
            }
            activity.encoder = null;
            activity.frameIndex = 0;
            activity.recording = true;
        }
    }

    static Dialog getDialog(InvitationVideoMakerActivity activity) {
        return activity.dialog;
    }
}
