/*
 * Plays a video in a dialog with no title bar, using an ExoPlayer view, a play/pause button, a
 * seek bar and labels for the current and total time. A caller builds the player with
 * initializePlayer and then passes a URI to loadVideo. loadVideo prepares and starts playback and
 * attaches the player and seek bar listeners. onPause releases the player, and onResume rebuilds
 * it by running those same two steps again. The fields playPosition, wasPlaying,
 * restartFromBeginning and finished carry the playback point and the play intent across that
 * release-and-rebuild cycle. A ProgressUpdater runnable on the fragment's handler refreshes the
 * seek bar and labels every 100 ms until onDestroyView removes it.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("CallToPrintStackTrace")
public class PreviewVideoFragment extends DialogFragment {

    /**
     * These view references are filled in onCreateView, so they are null until the view has been
     * inflated.
     */
    public PlayerView playerView;
    public ImageButton playButton;
    public RelativeLayout playRelative, videoViewRelative;
    public ImageView previewImage;
    private Activity activity;
    /**
     * Built by initializePlayer, then released and set to null by onPause. It stays null until
     * onResume or initializePlayer builds a new one, so code that can run in that window must
     * check for null.
     */
    private SimpleExoPlayer player;
    /**
     * Stored by loadVideo and used by onResume to reload the same video after a rebuild. While it
     * is null, onResume does not create a player.
     */
    private Uri videoUri;
    private SeekBar seekBar;
    private TextView currentTimeText, totalTimeText;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that creates the
     * fragment. Both scheduleProgressUpdate and ProgressUpdater post onto it.
     */
    private final Handler handler = new Handler();
    private final Runnable progressUpdater = new ProgressUpdater();
    /**
     * playPosition is a position in milliseconds. pausePlayback and onPause save it, and
     * resumePlayback and onResume seek to it. progress takes the player position in milliseconds
     * from each ProgressUpdater run, or the computeSeekPosition result after a drag. savedPosition
     * is only written into the saved-state bundle.
     */
    private int progress, playPosition, savedPosition;
    /**
     * wasPlaying is the play intent that onResume restores: pausePlayback clears it, and
     * resumePlayback and onCreateView set it. finished comes from setFinished. onPause checks it,
     * resets to position 0 and clears it, and onResume does nothing while it is set.
     * restartFromBeginning is set by restartFromBeginning() and cleared by a play/pause tap or the
     * end of a seek bar drag.
     */
    private boolean wasPlaying, finished, restartFromBeginning;

    public static PreviewVideoFragment newInstance() {
        return new PreviewVideoFragment();
    }

    /**
     * MediaMetadataRetriever returns the duration as a millisecond string. A missing tag gives 0,
     * and any exception is printed and also gives 0. The division truncates: 12,750 ms becomes 12
     * seconds.
     */
    private long getVideoDurationSeconds(Activity context, Uri videoUri) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, videoUri);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationInMillis = (time != null) ? Long.parseLong(time) : 0;
            retriever.release();
            return durationInMillis / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * initializePlayer must have run first. If player is null, setMediaSource throws, the catch
     * prints it, and only videoUri has been stored. On success the video is prepared and started,
     * both labels are filled, and new player and seek bar listeners are registered.
     */
    public void loadVideo(Uri videoUri) {
        try {
            this.videoUri = videoUri;
            // durationSeconds is in whole seconds, and 0 if the duration could not be read. formatDuration
            // takes milliseconds, so the label gets durationSeconds * 1000.
            long durationSeconds = getVideoDurationSeconds(getActivity(), videoUri);
            Context context = Objects.requireNonNull(getActivity());
            String appFolder = getActivity().getString(R.string.app_creations_folder_name);
            // The second argument is the user-agent string for the data source; here it is the app
            // folder name string resource.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, appFolder);
            ProgressiveMediaSource mediaSource =
                    new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(videoUri));
            player.setMediaSource(mediaSource);
            player.prepare();
            // Playback starts at once, so the button is switched to the pause icon below to match.
            player.setPlayWhenReady(true);
            if (player != null) {
                currentTimeText.setText(StorageHelper.formatDuration(player.getCurrentPosition()));
            }
            totalTimeText.setText(StorageHelper.formatDuration(durationSeconds * 1000));
            playButton.setImageResource(R.drawable.ic_pause);

            // Listen for playback state changes
            Player.Listener playerListener = new Player.Listener() {
                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {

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
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // When the video ends, the player is rewound to 0 and paused, and the controls
                    // are shown so a tap can start it again.
                    if (playbackState == Player.STATE_ENDED) {
                        try {
                            playButton.setImageResource(R.drawable.ic_play2);
                            player.seekTo(0);
                            player.setPlayWhenReady(false);
                            if (playRelative.getVisibility() == View.GONE) {
                                playRelative.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (playbackState == Player.STATE_READY) {
                        try {
                            // The progress loop is only started here when getPlayWhenReady() is true on reaching
                            // the ready state.
                            if (player.getPlayWhenReady()) {
                                playButton.setImageResource(R.drawable.ic_pause);
                                scheduleProgressUpdate();
                            }
                            // getDuration is in milliseconds, so the seek bar's range and progress
                            // are both in milliseconds. This matches the seekTo call in
                            // onStopTrackingTouch, which passes the seek bar value straight
                            // through.
                            seekBar.setMax((int) player.getDuration());
                            computeSeekPosition((int) player.getDuration(), (int) player.getDuration());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                }

                @Override
                public void onCues(List<Cue> cues) {

                }

                @Override
                public void onEvents(Player player, Player.Events events) {

                }

                @Override
                public void onIsLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerError(PlaybackException error) {

                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {

                }

                @Override
                public void onDeviceVolumeChanged(int volume, boolean muted) {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

                }

                @Override
                public void onAvailableCommandsChanged(Player.Commands availableCommands) {

                }

                @Override
                public void onRenderedFirstFrame() {

                }

                @Override
                public void onMetadata(Metadata metadata) {

                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {

                }

                @Override
                public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

                }

                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {

                }

                @Override
                public void onPlayerErrorChanged(PlaybackException error) {

                }

                @Override
                public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                }

                @Override
                public void onTracksChanged(Tracks tracks) {

                }

                @Override
                public void onAudioSessionIdChanged(int audioSessionId) {

                }

                @Override
                public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

                }

                @Override
                public void onDeviceInfoChanged(DeviceInfo deviceInfo) {

                }

                @Override
                public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

                }

            };
            // Each loadVideo call adds one listener. After onResume rebuilds the player, the new
            // player gets its own listener from that reload.
            player.addListener(playerListener);

            // Setup SeekBar behavior
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    try {
                        // Queues the progress runnable so the time labels keep moving while the
                        // thumb is dragged.
                        scheduleProgressUpdate();
                        // When isPlaying() is false, the controls stay visible with the play icon while
                        // dragging.
                        if (!player.isPlaying()) {
                            if (playRelative.getVisibility() == View.GONE) {
                                playRelative.setVisibility(View.VISIBLE);
                            }
                            playButton.setImageResource(R.drawable.ic_play2);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        // Once a drag or a play tap has hidden the preview image, nothing in this
                        // class shows it again.
                        if (previewImage.getVisibility() == View.VISIBLE) {
                            previewImage.setVisibility(View.GONE);
                        }
                        // Cleared so that onResume later seeks to playPosition rather than to 0.
                        restartFromBeginning = false;
                        scheduleProgressUpdate();
                        // The seek itself uses the seek bar value as a millisecond position. The
                        // value stored in progress here is overwritten by the next ProgressUpdater
                        // run.
                        progress = computeSeekPosition(seekBar.getProgress(), (int) player.getDuration());
                        player.seekTo(seekBar.getProgress());
                        if (player.isPlaying()) {
                            scheduleProgressUpdate();
                        }
                        if (player != null) {
                            currentTimeText.setText(StorageHelper.formatDuration(player.getCurrentPosition()));
                            totalTimeText.setText(StorageHelper.formatDuration(player.getDuration()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a new player for the fragment's activity and attaches it to playerView. With no
     * activity, requireNonNull throws, the catch prints it, and player is left unchanged. onResume
     * calls this only when player is null.
     */
    public void initializePlayer() {
        try {

            player = new SimpleExoPlayer.Builder(Objects.requireNonNull(getActivity())).build();
            playerView.setPlayer(player);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_expand_image_video1, container, false);
        RelativeLayout videoPlayLayout = view.findViewById(R.id.video_play_lay);
        videoPlayLayout.setVisibility(View.VISIBLE);
        playerView = view.findViewById(R.id.videoView);
        playButton = view.findViewById(R.id.playbutton);
        playRelative = view.findViewById(R.id.play_relative);
        videoViewRelative = view.findViewById(R.id.videoView_relative);
        previewImage = view.findViewById(R.id.preview_image);
        seekBar = view.findViewById(R.id.sbPlayTime);
        currentTimeText = view.findViewById(R.id.tvDuration1);
        totalTimeText = view.findViewById(R.id.tvDuration);
        // Starting as true means onResume seeks to playPosition and resumes, unless finished is set.
        wasPlaying = true;

        // Tapping the video area shows the control overlay, and tapping the overlay hides it
        // again.
        videoViewRelative.setOnClickListener(this::showPlayRelative);
        playRelative.setOnClickListener(this::hidePlayRelative);
        playButton.setOnClickListener(this::onPlayButtonClick);
        view.findViewById(R.id.bt_close).setOnClickListener(this::onCloseClick);

        return view;
    }

    private void showPlayRelative(View v) {
        try {
            if (playRelative.getVisibility() == View.GONE) {
                playRelative.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hidePlayRelative(View v) {
        try {
            if (playRelative.getVisibility() == View.VISIBLE) {
                playRelative.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses by the player's actual isPlaying state, not by the icon. If it is playing, the
     * controls are shown, the icon becomes play and playback pauses. Otherwise the icon becomes
     * pause and resumePlayback hides the controls after 600 ms.
     */
    private void onPlayButtonClick(View v) {
        try {
            if (previewImage.getVisibility() == View.VISIBLE) {
                previewImage.setVisibility(View.GONE);
            }
            // Any play or pause tap means onResume will use playPosition instead of restarting from 0.
            restartFromBeginning = false;
            if (player.isPlaying()) {
                if (playRelative.getVisibility() == View.GONE) {
                    playRelative.setVisibility(View.VISIBLE);
                }
                playButton.setImageResource(R.drawable.ic_play2);
                // pausePlayback records playPosition, which resumePlayback and onResume seek back to.
                pausePlayback();
            } else {
                playButton.setImageResource(R.drawable.ic_pause);
                resumePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCloseClick(View v) {
        try {
            // activity is set only in onAttach for an Activity context and cleared in onDestroyView. Without
            // it, dismiss() is used.
            if (activity != null)
                activity.onBackPressed();
            else
                dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Seeks to playPosition only while the player is already playing. From a paused state the
     * player continues from the point where pause() stopped it. The controls are hidden 600 ms
     * later through a separately created handler.
     */
    public void resumePlayback() {
        try {
            // Marks that onResume should restart playback, not leave it paused.
            wasPlaying = true;
            if (player.isPlaying()) {
                player.seekTo(playPosition);
            }
            player.setPlayWhenReady(true);
            new Handler().postDelayed(this::hidePlayControls, 600);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing wasPlaying makes onResume leave the player paused, at playPosition or at 0 when
     * restartFromBeginning is set.
     */
    public void pausePlayback() {
        try {
            wasPlaying = false;
            if (player != null) {
                // Saved before pause() so a later resume or onResume can seek back to the same point.
                playPosition = (int) player.getCurrentPosition();
                player.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hidePlayControls() {
        try {
            if (playRelative.getVisibility() == View.VISIBLE) {
                playRelative.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the player is already null; otherwise it releases the player and drops the
     * reference, so the next onResume builds a new one.
     */
    private void stopPlayer() {

        try {
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the ProgressUpdater loop after 100 ms. The runnable posts itself again on each run,
     * so one call keeps it going until onDestroyView removes it.
     */
    public void scheduleProgressUpdate() {
        try {
            handler.postDelayed(progressUpdater, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes the next onResume go back to the start (paused) instead of to playPosition, unless
     * the video was playing. VideoFullScreenActivity calls it from its own onResume, before the
     * fragments resume.
     */
    public void restartFromBeginning() {
        restartFromBeginning = true;
    }

    public void setFinished(boolean finished) {
        try {
            this.finished = finished;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches release the player and set it to null. After any onPause that finds a player,
     * the next onResume therefore rebuilds it from videoUri.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (player != null) {
                // finished resets the saved position to 0 and is cleared here. Otherwise the
                // current position is kept in playPosition for onResume.
                if (finished) {
                    playPosition = 0;
                    player.seekTo(0);
                    finished = false;
                    player.stop();
                    player.setPlayWhenReady(false);
                    player.release();
                    stopPlayer();
                } else {
                    if (player != null) {
                        playPosition = (int) player.getCurrentPosition();
                        player.seekTo(playPosition);
                        player.setPlayWhenReady(false);
                        player.release();
                        stopPlayer();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // When finished is set, onResume leaves the player untouched. Otherwise it builds the
            // player that onPause released again for the same video, then seeks to playPosition,
            // or to 0 when restartFromBeginning is set and wasPlaying is false. It resumes only if
            // wasPlaying.
            if (!finished) {
                if (player == null && videoUri != null) {
                    initializePlayer();
                    loadVideo(videoUri);
                }
                // Example: the user pauses at 42,000 ms and the app goes to the background.
                // pausePlayback cleared wasPlaying and onPause stored 42,000, so onResume
                // rebuilds, seeks to 42,000 and stays paused. With restartFromBeginning set, it
                // seeks to 0 instead.
                if (wasPlaying) {
                    if (player != null) {
                        player.seekTo(playPosition);
                        player.setPlayWhenReady(true);
                    }

                } else {
                    if (restartFromBeginning) {
                        if (player != null) {
                            player.seekTo(0);
                            player.setPlayWhenReady(false);
                        }
                    } else {
                        if (player != null) {
                            player.seekTo(playPosition);
                            player.setPlayWhenReady(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only savedPosition goes into the bundle. playPosition and the flags are not saved, so
        // they last only as long as this fragment instance.
        outState.putInt("POSITION", savedPosition);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requests a window without a title bar for the dialog that the superclass built.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A non-Activity context leaves activity null, so closing falls back to dismiss().
        if (context instanceof Activity)
            activity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            activity = null;
            // The progress updates end with the view.
            handler.removeCallbacks(progressUpdater);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Treats progress as a percentage from 0 to 100 of the duration, truncated to whole seconds
     * and returned in milliseconds. Example: progress 50 with a duration of 10,500 ms. 10,500 /
     * 1000 is 10 by integer division, 0.5 × 10 is 5.0, the cast gives 5, and the result is 5,000.
     */
    public int computeSeekPosition(int progress, int duration) {
        return (int) ((progress / 100.0) * (duration / 1000)) * 1000;
    }

    /**
     * Copies the player position into progress and the seek bar and refreshes both labels. It
     * posts itself again even while the player is null between onPause and onResume, so the loop
     * stops only when onDestroyView removes it.
     */
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            try {
                if (player != null) {
                    progress = (int) player.getCurrentPosition();
                    currentTimeText.setText(StorageHelper.formatDuration(player.getCurrentPosition()));
                    totalTimeText.setText(StorageHelper.formatDuration(player.getDuration()));
                    seekBar.setProgress(progress);
                }
                handler.postDelayed(this, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
