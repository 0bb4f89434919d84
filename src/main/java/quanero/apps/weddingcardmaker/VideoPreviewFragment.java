/*
 * Plays one video inside a dialog with ExoPlayer, with a play/pause button, a seek bar, elapsed
 * and total time labels, and a control overlay that taps show and hide. onCreateView binds the
 * views, builds the player and loads videoUri, so setVideoUri must be called before the view is
 * created. While playback runs, a Handler reposts ProgressUpdater every 100 ms to move the seek
 * bar and labels, which all work in milliseconds. The lifecycle methods share resumePosition,
 * savedPosition and wasPlaying. onPause records the position and pauses, onResume seeks back, and
 * onDestroyView reports savedPosition and releases the player. Almost every method catches and
 * logs its own exceptions instead of passing them on.
 */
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

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.Objects;

public class VideoPreviewFragment extends DialogFragment {


    /**
     * Host activity from onAttach, cleared in onDestroyView; it is used only to route the close
     * button to the back action.
     */
    private Activity activity;
    /**
     * Callback for saving playback position
     */
    public interface PositionCallback {
        void onPositionSaved(int position);
    }
    private PositionCallback callback;
    /**
     * True while playback is wanted; onResume reads it to decide whether to start playing again.
     */
    private boolean wasPlaying;
    /**
     * Position in ms recorded on pause; onResume and resumePlayback seek back to it.
     */
    private int resumePosition;
    public Uri videoUri;
    /**
     * Latest position in ms, written by ProgressUpdater and by the seek bar handler.
     */
    private int currentPosition;
    private boolean restartFromBeginning;
    public PlayerView playerView;
    public ImageButton playButton;
    public RelativeLayout playControls;
    public RelativeLayout videoContainer;
    /**
     * Position in ms reported through onSaveInstanceState and the callback. It is set only in
     * onPause, so it stays 0 until the first pause.
     */
    private int savedPosition;
    public ImageView previewImage;
    private SeekBar seekBar;
    // UI
    private final Handler handler = new Handler();
    private TextView currentTimeText;
    private TextView totalTimeText;

    // Player
    private SimpleExoPlayer player;

    /**
     * Each run copies the player position into currentPosition, the labels and the seek bar, then
     * posts itself again after 100 ms. A single start therefore keeps it running until
     * onDestroyView removes it. If any view or player call throws, the repost is skipped and the
     * chain stops.
     */
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            try {
                currentPosition = (int) player.getCurrentPosition();
                currentTimeText.setText(StorageHelper.formatDuration(player.getCurrentPosition()));
                totalTimeText.setText(StorageHelper.formatDuration(player.getDuration()));
                // The seek bar max is the duration in ms, set on STATE_READY, so progress is the
                // position in ms. Example: at 42500 ms into a 125400 ms video, the thumb sits at
                // 42500 of 125400.
                seekBar.setProgress(currentPosition);
                handler.postDelayed(this, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final Runnable progressUpdater = new ProgressUpdater();

    /**
     * Reads the duration from the file's metadata and returns whole seconds, truncating; for
     * example, a value of 125400 gives 125. Returns 0 when the key is missing or the source cannot
     * be read.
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
     * requireNonNull makes a null getActivity() throw here. The exception is only logged and player stays
     * null, so later player calls throw inside their own catch blocks.
     */
    private void initPlayer() {
        try {
            player = new SimpleExoPlayer.Builder(Objects.requireNonNull(getActivity())).build();
            playerView.setPlayer(player);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds a progressive media source for the URI, starts playback as soon as it is ready, and
     * attaches the player and seek bar listeners that drive the UI from then on. It must run after
     * initPlayer. With a null player, the first player call throws, and the rest of the setup,
     * including the listeners, is skipped.
     */
    private void loadVideo(Uri uri) {
        try {
            long durationSeconds = getVideoDurationSeconds(getActivity(),uri);

            // The second argument is the user agent string for HTTP requests, taken here from a
            // string resource.
            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(
                            Objects.requireNonNull(getActivity()),
                            getActivity().getString(R.string.app_creations_folder_name)
                    );

            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));

            player.setMediaSource(mediaSource);
            player.prepare();
            // Playback begins on its own once the player reaches STATE_READY, which is why the
            // pause icon is shown below.
            player.setPlayWhenReady(true);

            // Update UI
            currentTimeText.setText(StorageHelper.formatDuration(player.getCurrentPosition()));
            // Shows the metadata duration before the player reports its own. durationSeconds is 0
            // when the metadata could not be read; formatDuration takes milliseconds.
            totalTimeText.setText(StorageHelper.formatDuration(durationSeconds * 1000));
            playButton.setImageResource(R.drawable.ic_pause);
            // Listen for state
            Player.Listener eventListener = new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // At the end the video rewinds to the start and stays paused, and the controls
                    // reappear so it can be played again.
                    if (playbackState == Player.STATE_ENDED) {
                        try {
                            playButton.setImageResource(R.drawable.ic_play2);
                            player.seekTo(0);
                            player.setPlayWhenReady(false);
                            if(playControls.getVisibility()==View.GONE) {
                                playControls.setVisibility(View.VISIBLE);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else if (playbackState == Player.STATE_READY) {
                        try {
                            if(player.getPlayWhenReady()) {
                                playButton.setImageResource(R.drawable.ic_pause);
                                scheduleProgressUpdates();
                            }

                            seekBar.setMax((int) player.getDuration());
                            percentToPosition((int)player.getDuration(), (int)player.getDuration());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    try {
                        if (!playWhenReady) {
                            playButton.setImageResource(R.drawable.ic_play2);
                            player.setPlayWhenReady(false);
                        } else {
                            playButton.setImageResource(R.drawable.ic_pause);
                            player.setPlayWhenReady(true);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
            player.addListener(eventListener);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    try {
                        scheduleProgressUpdates();
                        if (!player.isPlaying()) {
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
                         restartFromBeginning = false;
                          scheduleProgressUpdates();
                          currentPosition = percentToPosition(seekBar.getProgress(), (int)player.getDuration());
                          player.seekTo(seekBar.getProgress());
                          if(player.isPlaying()) {
                              scheduleProgressUpdates();
                          }
                          currentTimeText.setText(StorageHelper.formatDuration(player.getCurrentPosition()));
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
     * Posts the updater once after 100 ms. Each call adds another pending post of the same
     * Runnable, and removeCallbacks in onDestroyView removes all of them.
     */
    public void scheduleProgressUpdates() {
        try {
            handler.postDelayed(progressUpdater, 100);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears wasPlaying so onResume does not restart playback. Stores resumePosition for resumePlayback
     * and onResume.
     */
    public void pausePlayback() {
        try {
            wasPlaying = false;
            resumePosition = (int) player.getCurrentPosition();
            player.pause();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets wasPlaying so onResume restarts playback. The controls hide 600 ms later so they do not stay
     * over the video.
     */
    public void resumePlayback() {
        try {
            wasPlaying = true;
            // Seeks back only when the player is already playing; from a paused state, playback
            // continues from where it stopped.
            if(player.isPlaying()) {
                player.seekTo(resumePosition);
            }
            player.setPlayWhenReady(true);
            new Handler().postDelayed(this::autoHideControls, 600);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onPause() {
        try {
            // Leaves the player at the same position but paused while the fragment is out of the
            // foreground.
            super.onPause();
            resumePosition = (int) player.getCurrentPosition();
            // The playback position is what onSaveInstanceState and the callback report.
            savedPosition = resumePosition;
            player.seekTo(resumePosition);
            player.setPlayWhenReady(false);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * wasPlaying is checked before restartFromBeginning. With neither set, playback goes back to
     * resumePosition.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            if (wasPlaying) {
                player.seekTo(resumePosition);
                player.setPlayWhenReady(true);
            }
            else if(restartFromBeginning) {
                player.seekTo(0);
                player.setPlayWhenReady(false);
            }
            else {
                player.seekTo(resumePosition);
                player.setPlayWhenReady(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key "POSITION"; the value is whatever onPause last recorded.
        outState.putInt("POSITION", savedPosition);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the dialog title bar. A window feature has to be requested before the content is
        // set, which is why this runs in onCreateDialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    /**
     * activity stays null when the context is not an Activity. onCloseClicked then falls back to
     * dismiss().
     */
    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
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
     * and both labels. wasPlaying starts true so onResume resumes playback unless pausePlayback has run
     * since.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_expand_image_video, container, false);
         try {
             playerView = view.findViewById(R.id.videoView);
             playButton = view.findViewById(R.id.playbutton);
             playControls = view.findViewById(R.id.play_relative);
             videoContainer = view.findViewById(R.id.videoView_relative);
             previewImage = view.findViewById(R.id.preview_image);
             seekBar = view.findViewById(R.id.sbPlayTime);
             currentTimeText = view.findViewById(R.id.tvDuration1);
             totalTimeText = view.findViewById(R.id.tvDuration);
                     initPlayer();
                     loadVideo(videoUri);
                     resumePosition = (int) player.getCurrentPosition();
                     wasPlaying = true;
            // Tapping the video shows the controls, and tapping the control overlay hides them
            // again.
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
     * so neither is held after this point. The progress updates stop and the player is released.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (callback != null) {
                callback.onPositionSaved(savedPosition);
                callback = null;
            }
            activity = null;
            handler.removeCallbacks(progressUpdater);
            player.release();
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
     * Hides the preview image and clears restartFromBeginning, then switches on isPlaying. When
     * pausing, the controls are forced visible so the play button stays reachable.
     */
    private void togglePlayback(View view) {
        try {
            if(previewImage.getVisibility() == View.VISIBLE) {
                previewImage.setVisibility(View.GONE);
            }
            restartFromBeginning = false;
            if (player.isPlaying()) {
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

    /**
     * Runs 600 ms after resumePlayback and hides the overlay only if it is still visible.
     */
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
                dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Converts a percentage of the video into a position in ms at whole-second resolution. The
     * duration is truncated to seconds, scaled, truncated again and converted back. Example:
     * percent 50 with a duration of 125400 ms gives 125 s, then 62.5, then 62, so 62000.
     */
    public int percentToPosition(int percent, int videoDuration) {
        return ((int) (((double)percent / 100) * (videoDuration/1000))) * 1000;
    }

    /**
     * The callback must be set before onDestroyView for the position to be reported.
     */
    public void setPositionCallback(PositionCallback positionCallback) {
        callback = positionCallback;
    }

    /**
     * Must be set before the view is created, since onCreateView passes videoUri to loadVideo.
     */
    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

}
