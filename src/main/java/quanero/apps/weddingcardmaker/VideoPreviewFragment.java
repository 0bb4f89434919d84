package quanero.apps.weddingcardmaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.k0_2;
import com.google.android.exoplayer2.u0_2;
import com.google.android.exoplayer2.ui.PlayerView;

import i3.e0_2;

import java.util.Objects;

public class VideoPreviewFragment extends androidx.fragment.app.c_2 {


    private Activity activity;
    /**
     * Callback for saving playback position
     */
    public interface PositionCallback {
        void onPositionSaved(int position);
    }
    private PositionCallback callback;
    private boolean wasPlaying;
    private int resumePosition;
    public Uri videoUri;
    private int currentPosition;
    private boolean seeking;
    public PlayerView playerView;
    public ImageButton playButton;
    public RelativeLayout playControls;
    public RelativeLayout videoContainer;
    private int savedPosition;
    public ImageView previewImage;
    private SeekBar seekBar;
    // UI
    private final Handler handler = new Handler();
    private TextView currentTimeText;
    private TextView totalTimeText;

    // Player
    private com.google.android.exoplayer2.y0_2 player;

    /**
     * Refreshes the time labels and the seek bar every 100 ms. Each run posts itself again, and an
     * exception skips that repost, which ends the chain.
     */
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            try {
                currentPosition = (int) player.U();
                currentTimeText.setText(StorageHelper.formatDuration(player.U()));
                totalTimeText.setText(StorageHelper.formatDuration(player.getDuration()));
                seekBar.setProgress(currentPosition);
                handler.postDelayed(this, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final Runnable progressUpdater = new ProgressUpdater();

    /**
     * Returns whole seconds, truncated: 90500 ms gives 90. Returns 0 when the duration key is
     * missing or the source cannot be read.
     */
    private long getVideoDurationSeconds(Activity context, Uri uri) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            long durationMs = 0;
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                durationMs = Long.parseLong(duration);
            }
            retriever.release();
            return durationMs / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * requireNonNull makes a null k() throw here. The exception is only logged and player stays
     * null, so later player calls throw inside their own catch blocks.
     */
    private void initPlayer() {
        try {
            player = new com.google.android.exoplayer2.y0_2.b_2(Objects.requireNonNull(k())).z();
            playerView.setPlayer(player);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void loadVideo(Uri uri) {
        try {
            long durationSeconds = getVideoDurationSeconds(k(),uri);

            com.google.android.exoplayer2.upstream.c_2 dataSourceFactory =
                    new com.google.android.exoplayer2.upstream.c_2(
                            Objects.requireNonNull(k()),
                            k().getString(R.string.app_creations_folder_name)
                    );

            e0_2 mediaSource = new e0_2.b_2(dataSourceFactory)
                    .b(k0_2.b(uri));

            player.T0(mediaSource);
            player.b();
            player.w(true);

            // Update UI
            currentTimeText.setText(StorageHelper.formatDuration(player.U()));
            // Shows the metadata duration before the player reports its own. durationSeconds is 0
            // when the metadata could not be read.
            totalTimeText.setText(StorageHelper.formatDuration(durationSeconds));
            playButton.setImageResource(R.drawable.ic_pause);
            // Listen for state
            u0_2.e_2 eventListener = new u0_2.e_2() {
                @Override
                public void v(int playbackState) {
                    // 4: playback ended
                    if (playbackState == 4) {
                        // When playback ends, the button shows play again and the controls are
                        // made visible so it can be tapped.
                        try {
                            playButton.setImageResource(R.drawable.ic_play2);
                            player.s(0);
                            player.w(false);
                            if(playControls.getVisibility()==View.GONE) {
                                playControls.setVisibility(View.VISIBLE);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    // 3: ready to play
                    } else if (playbackState == 3) {
                        try {
                            if(player.h()) {
                                playButton.setImageResource(R.drawable.ic_pause);
                                scheduleProgressUpdates();
                            }

                            // The seek bar range comes from the player duration once ready, so the
                            // progress set by ProgressUpdater and the seek in onStopTrackingTouch
                            // use the same unit as the max.
                            seekBar.setMax((int) player.getDuration());
                            percentToPosition((int)player.getDuration(), (int)player.getDuration());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void c0(boolean playWhenReady, int playbackState) {
                    try {
                        if (!playWhenReady) {
                            playButton.setImageResource(R.drawable.ic_play2);
                            player.w(false);
                        } else {
                            playButton.setImageResource(R.drawable.ic_pause);
                            player.w(true);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
            player.z(eventListener);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    try {
                        scheduleProgressUpdates();
                        if (!player.B()) {
                                if (playControls.getVisibility() == View.GONE) {
                                    playControls.setVisibility(View.VISIBLE);
                                }
                                playButton.setImageResource(R.drawable.ic_play2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                     try {
                         if(previewImage.getVisibility() == View.VISIBLE) {
                              previewImage.setVisibility(View.GONE);
                         }
                         seeking = false;
                          scheduleProgressUpdates();
                          currentPosition = percentToPosition(seekBar.getProgress(), (int)player.getDuration());
                          player.s(seekBar.getProgress());
                          if(player.B()) {
                              scheduleProgressUpdates();
                          }
                          currentTimeText.setText(StorageHelper.formatDuration(player.U()));
                          totalTimeText.setText(StorageHelper.formatDuration(player.getDuration()));
                     } catch (Exception e){
                         e.printStackTrace();
                     }

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }


    }
    /**
     * The first update comes 100 ms after the call. After that, ProgressUpdater posts itself
     * again, so each call starts its own repeating chain.
     */
    public void scheduleProgressUpdates() {
        try {
            handler.postDelayed(progressUpdater, 100);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears wasPlaying so M0 does not restart playback. Stores resumePosition for resumePlayback
     * and M0.
     */
    public void pausePlayback() {
        try {
            wasPlaying = false;
            resumePosition = (int) player.U();
            player.e0();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets wasPlaying so M0 restarts playback. The controls hide 600 ms later so they do not stay
     * over the video.
     */
    public void resumePlayback() {
        try {
            wasPlaying = true;
            if(player.B()) {
                player.s(resumePosition);
            }
            player.w(true);
            new Handler().postDelayed(this::autoHideControls, 600);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void H0() {
        try {
            super.H0();
            resumePosition = (int) player.U();
            player.s(resumePosition);
            player.w(false);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * wasPlaying is checked before seeking. With neither set, playback goes back to
     * resumePosition.
     */
    @Override
    public void M0() {
        try {
            super.M0();
            if (wasPlaying) {
                player.s(resumePosition);
                player.w(true);
            }
            else if(seeking) {
                player.s(0);
                player.w(false);
            }
            else {
                player.s(resumePosition);
                player.w(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    @Override
    public void N0(Bundle outState) {
        super.N0(outState);
        outState.putInt("POSITION", savedPosition);
    }

    @Override
    public Dialog U1(Bundle savedInstanceState) {
        Dialog dialog = super.U1(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    /**
     * activity stays null when the context is not an Activity. onCloseClicked then falls back to
     * Q1.
     */
    @Override
    public void o0(Context context) {
        try {
            super.o0(context);
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public int getSavedPosition() {
        return savedPosition;
    }


    /**
     * The views must be bound before initPlayer and loadVideo, which use playerView, the seek bar
     * and both labels. wasPlaying starts true so M0 resumes playback unless pausePlayback has run
     * since.
     */
    @Override
    public View v0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_expand_image_video, container, false);
         try {
             Uri uri = videoUri;
             playerView = (view).findViewById(R.id.videoView);
             playButton = (view).findViewById(R.id.playbutton);
             playControls = (view).findViewById(R.id.play_relative);
             videoContainer = (view).findViewById(R.id.videoView_relative);
             previewImage = (view).findViewById(R.id.preview_image);
             seekBar = (view).findViewById(R.id.sbPlayTime);
             currentTimeText = (view).findViewById(R.id.tvDuration1);
             totalTimeText = (view).findViewById(R.id.tvDuration);
                     initPlayer();
                     loadVideo(uri);
                     resumePosition = (int) player.U();
                     wasPlaying = true;
            videoContainer.setOnClickListener(this::showControls);
            playControls.setOnClickListener(this::hideControls);
            playButton.setOnClickListener(this::togglePlayback);
            view.findViewById(R.id.bt_close).setOnClickListener(this::onCloseClicked);

         }catch (Exception e){
             e.printStackTrace();
         }

        return view;
    }
    /**
     * Reports savedPosition to the callback at most once, then drops the callback and the activity
     * so neither is held after this point.
     */
    @Override
    public void y0() {
        super.y0();
        try {
            if (callback != null) {
                callback.onPositionSaved(savedPosition);
                callback = null;
            }
            activity = null;
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void showControls(View view) {
        try {
            if (playControls.getVisibility() == View.GONE) {
                playControls.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void hideControls(View view) {
        try {
            if (playControls.getVisibility() == View.VISIBLE) {
                playControls.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }



    /**
     * The icon is switched before pausePlayback or resumePlayback runs, so it shows the intended
     * state even if the player call throws.
     */
    private void togglePlayback(View view) {
        try {
            if(previewImage.getVisibility() == View.VISIBLE) {
                previewImage.setVisibility(View.GONE);
            }
            seeking = false;
            if (player.B()) {
                if (playControls.getVisibility() == View.GONE) {
                    playControls.setVisibility(View.VISIBLE);
                }
                playButton.setImageResource(R.drawable.ic_play2);
                pausePlayback();
            } else {
                playButton.setImageResource(R.drawable.ic_pause);
                resumePlayback();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    private void autoHideControls(){
        try {
            if (playControls.getVisibility() == View.VISIBLE) {
                playControls.setVisibility(View.GONE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    private void onCloseClicked(View view) {
        try {
            if (activity != null) {
                activity.onBackPressed();
            } else {
                Q1();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Treats percent as 0 to 100 and truncates the duration to whole seconds first, so the result
     * is always a multiple of 1000. Example: percent 50 with videoDuration 90500 gives 90500/1000
     * = 90, then 0.5 * 90 = 45, then 45000.
     */
    public int percentToPosition(int percent, int videoDuration) {
        return ((int) (((double)percent / 100) * (videoDuration/1000))) * 1000;
    }

    public void setVideoUri(Uri imagePath) {
        videoUri = imagePath;
    }

}
