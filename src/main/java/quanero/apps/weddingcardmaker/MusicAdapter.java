/*
 * Shows a list of audio tracks in a RecyclerView and plays one at a time through a single shared
 * MediaPlayer. Tapping a row's play control stops any current song and marks that row as selected.
 * It then prepares the row's MediaStore audio URI asynchronously and starts the song once it is
 * prepared. Tapping again, or reaching the end, returns the row to its paused look.
 * selectedPosition is the shared state: onBindViewHolder draws the pause icon and VU meter only on
 * the row whose position matches it, so each click updates it and rebinds the affected rows.
 * Tapping the row body hands the song to a SongActionListener.
 */
package quanero.apps.weddingcardmaker;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.MusicLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import quanero.apps.weddingcardmaker.model.Music;
import quanero.apps.weddingcardmaker.vumeterlibrary.VuMeterView;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.SongViewHolder> {
    /**
     * This is the same list object the constructor receives, and updateSongs clears and refills
     * it, so the caller must pass a mutable list.
     */
    private final List<Music> songs;
    private MediaPlayer mediaPlayer;
    /**
     * Adapter position of the row now playing or preparing, or -1 when there is none;
     * onBindViewHolder compares every row against it.
     */
    private int selectedPosition = -1;
    /**
     * Row that was selected before the latest play click, kept so that row can be rebound to its
     * paused look.
     */
    private int previousPosition = -1;
    private SongActionListener listener;
    public MusicAdapter(List<Music> songs) {
        this.songs = songs;
        mediaPlayer = new MediaPlayer();
    }
    // Define ViewHolder to hold the song data
    public static class SongViewHolder extends RecyclerView.ViewHolder {
        private final TextView songNameText;
        private final TextView durationText;
        private final TextView sizeText;
        private final ImageView albumArt;
        private final VuMeterView vuMeter;
        private final FrameLayout playCardView;
        private final ImageView playImage;
        private final ConstraintLayout selectionLayout;
        public SongViewHolder(View itemView) {
            super(itemView);
            songNameText = itemView.findViewById(R.id.song_name_text_view);
            durationText = itemView.findViewById(R.id.song_duration_text_view);
            sizeText = itemView.findViewById(R.id.song_size_text_view);
            albumArt = itemView.findViewById(R.id.album_art_image_view);
            vuMeter = itemView.findViewById(R.id.vuMeter);
            vuMeter.setBlockNumber(30);
            vuMeter.setBlockSpacing(1f);
            vuMeter.setSpeed(10);
            playCardView = itemView.findViewById(R.id.play_card_view);
            playImage = itemView.findViewById(R.id.play_image_view);
            selectionLayout = itemView.findViewById(R.id.song_selection_layout);
        }
    }
    /**
     * Runs when the player finishes preparing. With a player it starts playback; with a null
     * player it only switches the icon. In both cases the row is tagged "playing", so the next tap
     * on it takes the pause branch of onPlayClicked.
     */
    private static void startPlayback(SongViewHolder holder, MediaPlayer mp) {
        try {
            if (mp != null) {
                mp.start();
            } else {
                holder.playImage.setImageResource(R.drawable.pausebutton2);
            }
            holder.playImage.setTag("playing");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    /**
     * Completion handler: it clears the selection, restores the play icon and the "paused" tag,
     * stops the player and hides the meter. Because of the broad catch, a failure part way leaves
     * the remaining steps undone.
     */
    private void stopPlayback(SongViewHolder holder, MediaPlayer mp) {
        try {
            selectedPosition = -1;
            holder.playImage.setImageResource(R.drawable.play_button2);
            holder.playImage.setTag("paused");
            mp.stop();
            holder.vuMeter.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The row's tag decides the action: "paused" starts this song and "playing" pauses it.
     * Example: row 2 is playing and the user taps row 5. previousPosition becomes 2 and
     * selectedPosition 5, and the player is stopped and reset. Row 5 is marked playing, and row 2
     * is rebound with the play icon because it no longer matches selectedPosition.
     */
    private void onPlayClicked(SongViewHolder holder, Music song, View v) {
        try {
            previousPosition = selectedPosition;
            selectedPosition = holder.getAdapterPosition();
            // Stops whatever is sounding first, so at most one song plays even when a different
            // row is tapped.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            // onBindViewHolder sets the tag on every bind, so it is non-null here for any bound row.
            if (holder.playImage.getTag().equals("paused")) {
                holder.playImage.setImageResource(R.drawable.pausebutton2);
                holder.playImage.setTag("playing");
                holder.vuMeter.setVisibility(View.VISIBLE);
                holder.vuMeter.setColor(holder.songNameText.getContext().getResources().getColor(R.color.vuMeterColor));
                // Rebinds the previously selected row; its position no longer equals
                // selectedPosition, so it redraws as paused.
                notifyItemChanged(previousPosition);
                Uri sUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id);
                // If mediaPlayer is null this call throws NullPointerException, and the catch
                // creates a new player in its place.
                try {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } catch (NullPointerException e) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    e.printStackTrace();
                }
                try {
                    // setDataSource is accepted only in the idle state, so the player is reset
                    // here even after the stop above.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(holder.playImage.getContext(), sUri);
                    // Returns at once; the prepared listener below starts playback, not this call.
                    mediaPlayer.prepareAsync();
                } catch (IOException | IllegalArgumentException | SecurityException e) {
                    // When the source cannot be opened, the row is put back to paused and the
                    // selection is cleared before the message is shown.
                    holder.playImage.setImageResource(R.drawable.play_button2);
                    holder.playImage.setTag("paused");
                    holder.vuMeter.setVisibility(View.GONE);
                    selectedPosition = -1;
                    Toast.makeText(holder.playImage.getContext(), "This audio file corrupted",
                            Toast.LENGTH_SHORT).show();
                }
                // The prepared listener starts the song, and the completion listener returns this
                // holder's row to paused.
                mediaPlayer.setOnPreparedListener(mp -> startPlayback(holder, mp));
                mediaPlayer.setOnCompletionListener(mp -> stopPlayback(holder, mp));
            } else {
                try {
                    holder.playImage.setImageResource(R.drawable.play_button2);
                    holder.playImage.setTag("paused");
                    holder.vuMeter.setVisibility(View.GONE);
                    // The rebind happens at the next layout pass, after selectedPosition is set to
                    // -1 below, so this row redraws as paused.
                    notifyItemChanged(selectedPosition);
                    selectedPosition = -1;
                    // A song still preparing is not playing yet: reset so it does not start.
                    mediaPlayer.reset();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void onActionClicked(SongViewHolder holder, Music song, View v) {
        try {
            // The second argument is always true. If setListener has not been called, this call
            // throws and the exception is only logged.
            listener.onSongAction(holder.getAdapterPosition(), true, song);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when nothing is selected.
     */
    public int getSelectedPosition(){
        return selectedPosition;
    }
    /**
     * Returns the shared player; onPlayClicked replaces it only when the field is null.
     */
    public MediaPlayer getMediaPlayer(){
        return mediaPlayer;
    }

    /**
     * The play state of a row comes only from selectedPosition, never from the holder. This keeps
     * a recycled holder from showing a stale pause icon. The tag set here is what onPlayClicked
     * reads on the next tap.
     */
    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        // Get the current song object
        Music song = songs.get(holder.getAdapterPosition());
        holder.songNameText.setText(song.title);
        holder.sizeText.setText(song.size);
        holder.durationText.setText(String.format(Locale.getDefault(), "%s", MusicLoader.formatDuration(song.duration)));
        // Loads the album art asynchronously, with a transparent placeholder showing until it
        // arrives.
        Glide.with(holder.songNameText.getContext())
                .load(song.albumArt)
                .apply(RequestOptions.skipMemoryCacheOf(false)
                        .placeholder(R.color.Transparent)
                )
                .into(holder.albumArt);
        if(selectedPosition == holder.getAdapterPosition()) {
            holder.playImage.setImageResource(R.drawable.pausebutton2);
            holder.playCardView.setContentDescription(holder.playImage.getContext().getResources().getString(R.string.pause_song));
            holder.playImage.setTag("playing");
            holder.vuMeter.setVisibility(View.VISIBLE);
        }
        else {
            holder.playImage.setImageResource(R.drawable.play_button2);
            holder.playCardView.setContentDescription(holder.playImage.getContext().getResources().getString(R.string.play_song));
            holder.playImage.setTag("paused");
            holder.vuMeter.setVisibility(View.GONE);
        }
        // The listeners are replaced on each bind, so they refer to the song now bound to this
        // holder.
        holder.playCardView.setOnClickListener(v -> onPlayClicked(holder, song, v));
        // Set click listener
        holder.selectionLayout.setOnClickListener(v -> onActionClicked(holder, song, v));
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the item layout
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_songs_cut, parent, false);
        return new SongViewHolder(view);
    }
    /**
     * Replaces every song and redraws the whole list. selectedPosition is left unchanged by this
     * method.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updateSongs(List<Music> newSongs) {
        songs.clear();
        songs.addAll(newSongs);
        notifyDataSetChanged();
    }
    public void setListener(SongActionListener listener) {
        this.listener = listener;
    }

    /**
     * Simulates a tap on the play control of the row at position. It does nothing if that row is
     * not laid out, because findViewHolderForAdapterPosition returns null then.
     */
    public void clickPlayAt(RecyclerView recyclerView, int position) {
        SongViewHolder holder = (SongViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if(holder != null){
            holder.playCardView.performClick();
        }
    }

    /**
     * Receives taps on a row body, with the tapped adapter position and song.
     */
    public interface SongActionListener {
        void onSongAction(int position, boolean isAdd, Music song);
    }
    @Override
    public int getItemCount() {
        return songs.size();
    }
}
