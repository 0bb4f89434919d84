/*
 * Lets the user pick a background song and sends it back to the calling screen through setResult,
 * from either a custom list or a device list. The custom list holds bundled raw tracks plus remote
 * tracks that can be downloaded; the device list holds MediaStore songs grouped in folders.
 * onCreate seeds musicSources with the raw resource ids, then background tasks fill the custom
 * list with local copies or URLs and load device songs through MusicViewModel. CustomSongAdapter
 * previews and downloads entries and calls back into requestDownload and selectSong, and a
 * finished download replaces its URL in the shared musicSources list. Tab switches and lifecycle
 * callbacks stop whichever MediaPlayer belongs to the visible list.
 */
package quanero.apps.weddingcardmaker;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import comparators.FileNameComparator;
import model.FolderInfo;
import viewmodel.MusicViewModel;
import viewmodel.MusicViewModelFactory;
import quanero.apps.weddingcardmaker.GridLayoutManager.LinearLayoutManagerWrapper;
import quanero.apps.weddingcardmaker.image_down_loading.ProgressDialog;
import quanero.apps.weddingcardmaker.model.Music;
import quanero.apps.weddingcardmaker.vumeterlibrary.VuMeterView;

/**
 * Implements both adapter listener interfaces so FolderAdapter reports folder taps through
 * onFolderClick and MusicAdapter reports device song picks through onSongAction.
 */
public class MusicListActivityForCutter extends AppCompatActivity implements FolderAdapter.OnFolderClickListener, MusicAdapter.SongActionListener {
    private RecyclerView customSongsRecyclerView;
    private View customView;
    private ImageView musicImageView;
    private View folderView;
    private TextView folderNameTextView;
    private TextView musicTextView;
    private ImageView dropDownImageView;
    private RecyclerView foldersRecyclerView;
    private RecyclerView songsRecyclerView;
    private ProgressBar progressBar;
    private MusicAdapter musicAdapter;
    private final List<Music> musicList = new ArrayList<>();
    /**
     * Backs the custom list. Indexes 0 and 1 hold Integer raw resource ids added in onCreate, and
     * later indexes hold Strings, either local file paths or remote URLs in remoteMusicUrls order.
     * Code throughout treats position 0 or 1 as a raw id and position above 1 as a path or URL, so
     * the raw ids must be added first.
     */
    private final ArrayList<Object> musicSources = new ArrayList<>();
    /**
     * Maps each remote URL to the same URL string (see mapRemoteUrls); downloadSelectedSong looks
     * up an entry's string form here, so only entries that still hold a URL find a value.
     */
    private final HashMap<String, String> urlMap = new HashMap<>();
    /**
     * The order matters: selectSong copies index 0 as "wedding_music_1" and index 1 as
     * "wedding_music_2".
     */
    private final int[] rawMusicIds = new int[]{
            R.raw.wedding_music_1,
            R.raw.wedding_music_2
    };
    private String appDirectory;
    private CustomSongAdapter customAdapter;
    private WeakReference<MusicListActivityForCutter> activityRef;
    /**
     * Scratch list that loadMusicPaths rebuilds from scratch and loadSongsAsync then appends to
     * musicSources.
     */
    private final ArrayList<String> musicPaths = new ArrayList<>();
    /**
     * This order fixes the order of the custom entries from index 2 on; loadMusicPaths matches
     * each URL to a local file by the name after its last slash.
     */
    private final String[] remoteMusicUrls = new String[]{

            "https://files.example/musics/weddingmusic_3.mp3",
            "https://files.example/musics/weddingmusic_4.mp3",
            "https://files.example/musics/weddingmusic_5.mp3",
            "https://files.example/musics/weddingmusic_6.mp3",
            "https://files.example/musics/weddingmusic_7.mp3",
            "https://files.example/musics/weddingmusic_8.mp3",
            "https://files.example/musics/weddingmusic_9.mp3",
            "https://files.example/musics/weddingmusic_10.mp3",
            "https://files.example/musics/weddingmusic_11.mp3",
            "https://files.example/musics/weddingmusic_12.mp3",
            "https://files.example/musics/weddingmusic_13.mp3"
    };
    /**
     * Hidden ".Music" folder under the app folder, set in onCreate; downloads are saved here and
     * looked up here on load.
     */
    private String musicDirectory;
    /**
     * Set by requestDownload before a download starts and read by the background task to choose
     * which entry's URL to fetch.
     */
    private int downloadPosition;
    private File musicDirFile;
    private final io.reactivex.disposables.CompositeDisposable downloadTracker = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Built in onCreate; downloadSelectedSong shows it only when it is not already showing, and
     * the download's onPostExecute dismisses it.
     */
    private ProgressDialog downloadDialog;

    /**
     * Resolves the raw resource id from its name and writes its bytes to appDirectory/<name>.mp3.
     * For example, "wedding_music_1" becomes ".../WEDDING CARD MAKER/wedding_music_1.mp3", which
     * lets selectSong return a file path instead of a resource URI. An IOException is only
     * printed.
     */
    private void copyRawResourceToFile(String resourceName) {

        try {
            InputStream inputStream = getResources().openRawResource(getResources().getIdentifier(resourceName, "raw", getPackageName()
            ));

            File outputFile = new File(appDirectory, resourceName + ".mp3");
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            // Buffer of 1024 * 1024 * 2 = 2,097,152 bytes; the loop ends when read returns 0 or
            // -1.
            byte[] buffer = new byte[1024 * 1024 * 2];
            int bytesRead;

            // The finally closes both streams even when a read or write throws, and the outer
            // catch then prints the error.
            try {
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                inputStream.close();
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the music folder before the download needs it, then checks the network again,
     * because this can be reached after the state changed.
     */
    private void startDownloadIfOnline() {
        try {
            musicDirFile = new File(musicDirectory);
            if (!musicDirFile.exists()) {
                musicDirFile.mkdirs();
            }
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                downloadSelectedSong();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the entry at downloadPosition on TaskRunner's background path and handles the result
     * in onPostExecute. The result string is "absolutePath:position" on success and null on any
     * failure.
     */
    private void downloadSelectedSong() {
        try {
            if (downloadDialog != null && !downloadDialog.isShowing()) {
                downloadDialog.show();
            }
            TaskRunner.execute(new TaskRunner.BackgroundTask<String>() {
                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                public String doInBackground() {
                    InputStream input = null;
                    FileOutputStream output = null;
                    File file = null;
                    try {
                        // The position is carried inside the result string so onPostExecute knows
                        // which row the file belongs to.
                        int position = downloadPosition;
                        // Example: downloadPosition 2 gives musicSources.get(2), the first URL,
                        // and urlMap returns that same URL. An entry that is already a local path
                        // has no map value, so new URL(null) throws and the task returns null.
                        URL url = new URL(urlMap.get(musicSources.get(downloadPosition).toString()));

                        String fileName;
                        String filePath = url.getPath();
                        if (filePath != null) {
                            // The substring keeps the leading slash, so
                            // "/musics/weddingmusic_3.mp3" gives "/weddingmusic_3.mp3".
                            // File(parent, child) places it inside musicDirFile under the plain
                            // name that loadMusicPaths later matches.
                            fileName = filePath.substring(filePath.lastIndexOf('/'));
                        } else {
                            fileName = null;
                        }

                        if (fileName != null) {
                            file = new File(musicDirFile, fileName);
                        }

                        // setDoInput(true) is needed because the body is read; connect() opens the
                        // request before the stream is taken.
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        input = connection.getInputStream();
                        if (file != null) {
                            output = new FileOutputStream(file);
                        }

                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        // Copies the response in 4096-byte chunks until read returns -1 at end of
                        // stream.
                        while ((bytesRead = input.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }

                        if (output != null) {
                            output.flush();
                            output.close();
                        }

                        if (file != null) {
                            new SingleFileScanner(getApplicationContext(), file.getAbsolutePath());
                        }

                        if (file != null) {
                            // Example: "/.../WEDDING CARD MAKER/.Music/weddingmusic_3.mp3:2".
                            return file.getAbsolutePath() + ":" + position;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A download cut off midway leaves no partial file for loadMusicPaths to
                        // list by name.
                        if (output != null) {
                            file.delete();
                        }
                    } finally {
                        // Closes again whatever is still open; closing a FileOutputStream that was
                        // already closed has no effect.
                        try {
                            if (output != null) {
                                output.close();
                            }
                            if (input != null) {
                                input.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached after any exception, or when the URL yields no file name.
                    return null;
                }

                @Override
                public void onPostExecute(String filePathAndPosition) {
                    try {
                        if (downloadDialog != null && downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }

                        if (downloadTracker == null) {
                            try {
                                Bundle bundle = new Bundle();
                                Intent intent = getIntent();
                                intent.putExtra("restart", true);
                                intent.putExtra("downloadImagePosition", downloadPosition);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtras(bundle);
                                finish();
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A null result means the download failed, so the list and the
                            // selection stay as they were.
                            if (filePathAndPosition != null) {
                                try {
                                    // Example: "/x/.Music/weddingmusic_3.mp3:2" splits into the
                                    // path "/x/.Music/weddingmusic_3.mp3" and the position 2.
                                    String[] pathAndPositionArray = filePathAndPosition.split(":");
                                    String filePath = pathAndPositionArray[0];
                                    int downloadedPosition = Integer.parseInt(pathAndPositionArray[1]);

                                    // Clears the old selection first so that row rebinds without
                                    // the downloaded label, then marks the new row.
                                    int previousPosition = customAdapter.getSelectedPosition();
                                    if (customAdapter.getSelectedPosition() > -1) {
                                        customAdapter.setSelectedPosition(-1);
                                        customAdapter.notifyItemChanged(previousPosition);
                                    }
                                    customAdapter.setSelectedPosition(downloadedPosition);
                                    // Replacing the URL with the local path changes how the row
                                    // behaves. onBindViewHolder stops showing the download button
                                    // because the string no longer contains "https", onSelectClick
                                    // allows the pick, and onPlayClick plays the file.
                                    musicSources.set(downloadedPosition, filePath);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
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
     * Stops and resets the device list's player only while it is playing, so a paused or preparing
     * player is left as it is. An IllegalStateException from isPlaying is printed.
     */
    private void stopSongPlayer() {
        try {
            if (musicAdapter != null) {
                try {
                    MediaPlayer player = musicAdapter.getMediaPlayer();
                    if (player != null && player.isPlaying()) {
                        player.stop();
                        player.reset();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as stopSongPlayer, applied to the custom list's preview player.
     */
    private void stopCustomPlayer() {
        try {
            if (customAdapter != null) {
                try {
                    MediaPlayer player = customAdapter.getPlayer();
                    if (player != null && player.isPlaying()) {
                        player.stop();
                        player.reset();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts files with FileNameComparator.ORDER and keeps every path whose name does not
     * end in "txt".
     */
    private void collectMusicFiles(File[] files) {
        try {
            Arrays.sort(files, FileNameComparator.ORDER);
            // loadMusicPaths reaches this only when remoteMusicUrls is empty. Example: "song.mp3"
            // is kept and "notes.txt" is skipped.
            for (File file : files) {
                String fileName = file.getName();
                if (!fileName.endsWith("txt")) {
                    musicPaths.add(file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Running this more than once just overwrites the same keys with the same values.
     */
    private void mapRemoteUrls() {
        try {

            for (int i = 0; i < remoteMusicUrls.length; i++) {
                String uri = remoteMusicUrls[i];
                urlMap.put(remoteMusicUrls[i], uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds musicPaths, preferring a downloaded local copy over each URL. Example: if .Music
     * holds only weddingmusic_3.mp3, the first entry is that file's path and the other ten stay
     * URLs. A missing or empty folder gives all URLs in order. The folder is created when missing.
     */
    private void loadMusicPaths() {
        try {
            musicPaths.clear();

            File localDir = new File(musicDirectory);
            if (!localDir.exists()) {
                localDir.mkdirs();
            }

            // listFiles returns null when the path is not a readable folder; that case takes the
            // same branch as an empty folder.
            File[] localFiles = localDir.listFiles();

            if (localFiles != null && localFiles.length > 0) {

                if (remoteMusicUrls.length > 0) {

                    boolean exists = false;

                    for (int i = 0; i < remoteMusicUrls.length; i++) {

                        String remoteFileName = remoteMusicUrls[i].substring(remoteMusicUrls[i].lastIndexOf("/") + 1);

                        // Stops at the first local file whose name equals the URL's file name.
                        for (File localFile : localFiles) {
                            if (remoteFileName.equals(localFile.getName())) {
                                musicPaths.add(localFile.getAbsolutePath());
                                exists = true;
                                break;
                            }
                        }

                        // The flag is set back to false after each match so the next URL starts
                        // unmatched.
                        if (!exists) {
                            musicPaths.add(remoteMusicUrls[i]);
                        } else {
                            exists = false;
                        }
                    }
                } else {
                    collectMusicFiles(localFiles);
                }

            } else {

                if (remoteMusicUrls.length > 0) {
                    Collections.addAll(musicPaths, remoteMusicUrls);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Switches to the device tab. It stops both players and passes musicAdapter's selected
     * position to clickPlayAt, then gives the device tab the active button_text colour and the
     * custom tab button_text_de. The custom list is hidden while the device list shows.
     */
    private void showDeviceTab() {
        try {

            stopCustomPlayer();
            stopSongPlayer();
            if (musicAdapter != null && songsRecyclerView != null) {
                musicAdapter.clickPlayAt(songsRecyclerView, musicAdapter.getSelectedPosition());
            }


            customView.setVisibility(View.INVISIBLE);
            folderView.setVisibility(View.VISIBLE);
            folderNameTextView.setTextColor(getResources().getColor(R.color.button_text));
            folderView.setBackgroundColor(getResources().getColor(R.color.button_text));
            dropDownImageView.setBackgroundResource(R.drawable.drop_select);
            musicImageView.getDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.button_text_de), PorterDuff.Mode.SRC_ATOP);
            customView.setBackgroundColor(getResources().getColor(R.color.button_text_de));
            musicTextView.setTextColor(getResources().getColor(R.color.button_text_de));
            if (customSongsRecyclerView.getVisibility() == View.VISIBLE) {
                customSongsRecyclerView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the custom list off the main thread and then builds CustomSongAdapter over the same
     * musicSources object. That shared object is why later set() calls from downloads show up in
     * the adapter.
     */
    private void loadSongsAsync() {

        TaskRunner.execute(new TaskRunner.BackgroundTask<Boolean>() {
            @Override
            public Boolean doInBackground() {
                try {

                    mapRemoteUrls();
                    loadMusicPaths();

                    // Appends after the two raw ids so they keep indexes 0 and 1. With no
                    // downloads the list has 13 entries: 2 ids and 11 URLs.
                    musicSources.addAll(musicPaths);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(Boolean aVoid) {
                try {
                    // The custom list can be built once loading finishes, so the spinner is hidden
                    // here; the device-song task hides it as well.
                    progressBar.setVisibility(View.GONE);

                    customSongsRecyclerView.setLayoutManager(new LinearLayoutManagerWrapper(getApplicationContext()));
                    customAdapter = new CustomSongAdapter(getApplicationContext(), musicSources);
                    customSongsRecyclerView.setNestedScrollingEnabled(false);
                    customSongsRecyclerView.setItemViewCacheSize(15);
                    customSongsRecyclerView.setHasFixedSize(true);
                    customSongsRecyclerView.setItemAnimator(null);
                    customSongsRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.learn_layout_animation_fall_down1));
                    customSongsRecyclerView.setAdapter(customAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from CustomSongAdapter's download button. It stores the position before checking the
     * network so the background task reads the right entry.
     */
    public void requestDownload(int position) {
        try {
            downloadPosition = position;
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                startDownloadIfOnline();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the chosen custom song to the caller and closes the screen. A position above 1 uses
     * audioPath as given. Positions 0 and 1 open the raw resource by URI and make sure its copy
     * exists in appDirectory, then return that copy's path. Example: position 0 gives ".../WEDDING
     * CARD MAKER/wedding_music_1.mp3".
     */
    public void selectSong(int position, String audioPath) {
        try {
            MediaPlayer player = new MediaPlayer();
            File audioFile;
            if (position > 1) {
                player.setDataSource(audioPath);
            } else {
                try {
                    Uri audioUri = Uri.parse("android.resource://quanero.apps.weddingcardmaker/" + musicSources.get(position));
                    player.setDataSource(getApplicationContext(), audioUri);
                    if (position == 0) {
                        audioFile = new File(appDirectory + "/" + "wedding_music_1" + ".mp3");
                        if (!audioFile.exists()) {
                            copyRawResourceToFile("wedding_music_1");
                        }
                    } else {
                        audioFile = new File(appDirectory + "/" + "wedding_music_2" + ".mp3");
                        if (!audioFile.exists()) {
                            copyRawResourceToFile("wedding_music_2");
                        }
                    }
                    audioPath = audioFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // prepare() blocks until the source is ready so getDuration can report milliseconds.
            // If any step throws, setResult and finish are skipped and the screen stays open.
            player.prepare();
            long duration = player.getDuration();
            player.release();
            Intent intent = new Intent();
            intent.putExtra("SELECTED_AUDIO_PATH", audioPath);
            // from_local false, together with fromCustomMusic true, tells the caller this came
            // from the custom list; onSongAction sends from_local true.
            intent.putExtra("from_local", false);
            intent.putExtra("song_name", "alex");
            intent.putExtra("duration", duration);
            intent.putExtra("fromCustomMusic", true);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFolderClick(FolderInfo folder) {
        try {

            int position = musicAdapter.getSelectedPosition();

            if (musicAdapter != null) {
                musicAdapter.clickPlayAt(songsRecyclerView, position);
                List<Music> songs = folder.songs;
                musicAdapter.updateSongs(songs);
            }

            foldersRecyclerView.setVisibility(View.GONE);
            songsRecyclerView.setVisibility(View.VISIBLE);
            songsRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.learn_layout_animation_fall_down1));
            folderNameTextView.setText(folder.name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            String filePath;
            long duration;
            boolean fromCustomMusic;
            String songName = Objects.requireNonNull(data).getStringExtra("song_name");
            duration = data.getLongExtra("duration", 0);
            filePath = data.getStringExtra("editFile");
            fromCustomMusic = data.getBooleanExtra("fromCustomMusic", false);
            Intent intent = new Intent();
            intent.putExtra("SELECTED_AUDIO_PATH", filePath);
            intent.putExtra("from_local", false);
            intent.putExtra("song_name", songName);
            intent.putExtra("duration", duration);
            intent.putExtra("fromCustomMusic", fromCustomMusic);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (foldersRecyclerView.getVisibility() == View.VISIBLE) {
                foldersRecyclerView.setVisibility(View.GONE);
                songsRecyclerView.setVisibility(View.VISIBLE);
                songsRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.learn_layout_animation_fall_down1));
            } else {
                if (customSongsRecyclerView.getVisibility() == View.VISIBLE) {
                    stopCustomPlayer();
                } else {
                    stopSongPlayer();
                }
                super.onBackPressed();

                // The slide-right pair runs on exit, paired with the slide-left pair set in
                // onCreate.
                overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list);
        try {
            ImageView backImageView = findViewById(R.id.back);
            overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
            ConstraintLayout dropDownLayout = findViewById(R.id.custom_ringtone_layout);
            dropDownImageView = findViewById(R.id.drop_down_image_view);
            songsRecyclerView = findViewById(R.id.songs_recycler_view);
            // The weak reference supplies the activity to ProgressDialog.create.
            activityRef = new WeakReference<>(this);
            foldersRecyclerView = findViewById(R.id.folders_recycler_view);
            // Both folders are under the storage directory that StorageHelper returns; downloads
            // go into the hidden ".Music" folder, and raw-track copies go into the app folder
            // above it.
            musicDirectory = StorageHelper.getStorageDirectory(getApplicationContext()) + "/WEDDING CARD MAKER/.Music";
            appDirectory = StorageHelper.getStorageDirectory(getApplicationContext()) + "/WEDDING CARD MAKER";
            // Must run before loadSongsAsync below so the raw ids occupy indexes 0 and 1.
            for (int musicId : rawMusicIds) {
                musicSources.add(musicId);
            }
            customSongsRecyclerView = findViewById(R.id.custom_songs_recycler_view);
            customView = findViewById(R.id.custom_view);
            musicImageView = findViewById(R.id.music_view);
            folderView = findViewById(R.id.folder_view);
            folderNameTextView = findViewById(R.id.folder_name_text_view);
            musicTextView = findViewById(R.id.music_text_view);
            // The custom list starts visible, so onPause, onStop and onDestroy treat the custom
            // player as the active one until the tab changes.
            customSongsRecyclerView.setVisibility(View.VISIBLE);
            customSongsRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.learn_layout_animation_fall_down1));
            progressBar = findViewById(R.id.progress_bar);
            loadSongsAsync();
            downloadDialog = ProgressDialog.create(activityRef.get())
                    .setStyle(ProgressDialog.ProgressStyle.SPIN_INDETERMINATE)
                    .setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white_color))
                    .setDimAmount(0.5f)
                    .setBorderWidth(2f)
                    .setCancelable(false)
                    .setMessage(getResources().getString(R.string.downloading), getResources().getColor(R.color.gray))
                    .setMaxLines(2);
            backImageView.setOnClickListener(v -> onBackClick(v));
            dropDownLayout.setOnClickListener(v -> showCustomTab(v));
            // Second background task: loads device songs through MusicViewModel, then wires the
            // song and folder adapters on completion.
            TaskRunner.execute(new TaskRunner.BackgroundTask<Boolean>() {
                MusicViewModel viewModel;

                @Override
                public Boolean doInBackground() {
                    try {
                        viewModel = new ViewModelProvider(MusicListActivityForCutter.this, new MusicViewModelFactory(MusicListActivityForCutter.this, "All")).get(MusicViewModel.class);
                        // loadMusic(false)'s list is appended to musicList, the same list object
                        // MusicAdapter is given in onPostExecute.
                        List<Music> list = viewModel.loadMusic(false);
                        musicList.addAll(list);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Boolean aVoid) {
                    try {
                        songsRecyclerView.setLayoutManager(new LinearLayoutManager(MusicListActivityForCutter.this));
                        musicAdapter = new MusicAdapter(musicList);
                        musicAdapter.setListener(MusicListActivityForCutter.this);
                        songsRecyclerView.setNestedScrollingEnabled(false);
                        songsRecyclerView.setItemViewCacheSize(15);
                        songsRecyclerView.setHasFixedSize(true);
                        songsRecyclerView.setItemAnimator(null);
                        songsRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.learn_layout_animation_fall_down1));
                        songsRecyclerView.setAdapter(musicAdapter);
                        foldersRecyclerView.setLayoutManager(new LinearLayoutManager(MusicListActivityForCutter.this));
                        FolderAdapter folderAdapter = new FolderAdapter(viewModel.getFolders());
                        folderAdapter.setOnFolderClickListener(MusicListActivityForCutter.this);
                        foldersRecyclerView.setAdapter(folderAdapter);
                        progressBar.setVisibility(View.GONE);
                        // The drop-down listener is attached only after both device adapters
                        // exist, so earlier taps on the arrow do nothing.
                        dropDownImageView.setOnClickListener(v -> toggleView(v));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Stops the custom preview by clicking its playing row, switches to the device
                // tab, then flips between the folder list and the song list.
                private void toggleView(View v) {
                    try {
                        if (customAdapter != null && customSongsRecyclerView != null) {
                            customAdapter.clickItemAt(customSongsRecyclerView, customAdapter.getPlayingPosition());
                        }
                        showDeviceTab();
                        if (foldersRecyclerView.getVisibility() == View.VISIBLE) {
                            foldersRecyclerView.setVisibility(View.GONE);
                            songsRecyclerView.setVisibility(View.VISIBLE);
                            songsRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.learn_layout_animation_fall_down1));
                        } else {
                            foldersRecyclerView.setVisibility(View.VISIBLE);
                            foldersRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.learn_layout_animation_fall_down1));
                            songsRecyclerView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            // Tapping the folder name returns to the song list when it is hidden.
            folderNameTextView.setOnClickListener(v -> showSongsView(v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (customSongsRecyclerView.getVisibility() == View.VISIBLE) {
                stopCustomPlayer();
            } else {
                stopSongPlayer();
            }
            // Both lists' preview players go with the screen.
            if (customAdapter != null) {
                customAdapter.getPlayer().release();
            }
            if (musicAdapter != null) {
                musicAdapter.getMediaPlayer().release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (customSongsRecyclerView.getVisibility() == View.VISIBLE) {
                stopCustomPlayer();
                if (customAdapter != null && customSongsRecyclerView != null) {
                    // The playing row's tag is "playing", so the click takes onPlayClick's pause
                    // branch and sets playingPosition to -1. If the row is off screen, clickItemAt
                    // finds no holder and nothing changes.
                    customAdapter.clickItemAt(customSongsRecyclerView, customAdapter.getPlayingPosition());
                }
            } else {
                stopSongPlayer();
                if (musicAdapter != null && songsRecyclerView != null) {
                    musicAdapter.clickPlayAt(songsRecyclerView, musicAdapter.getSelectedPosition());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (customSongsRecyclerView.getVisibility() == View.VISIBLE) {
                stopCustomPlayer();
            } else {
                stopSongPlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSongAction(int position, boolean fromCustomMusic, Music music) {
        try {

            Intent intent = new Intent();

            String selectedAudioPath = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music.id).toString();

            intent.putExtra("SELECTED_AUDIO_PATH", selectedAudioPath);
            intent.putExtra("song_name", music.title);
            intent.putExtra("from_local", true);

            // Send it back to the calling activity
            setResult(RESULT_OK, intent);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back arrow goes through the same path as the system back button.
     */
    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Switches to the custom tab, whose colours are the reverse of showDeviceTab's. It stops the
     * device player, passes the selected row to clickPlayAt and hides both device lists. The
     * custom list is re-animated only when it was GONE.
     */
    private void showCustomTab(View v) {
        try {
            folderNameTextView.setTextColor(getResources().getColor(R.color.button_text_de));
            folderView.setBackgroundColor(getResources().getColor(R.color.button_text_de));
            dropDownImageView.setBackgroundResource(R.drawable.drop_un_select);
            musicImageView.getDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.button_text), PorterDuff.Mode.SRC_ATOP);
            customView.setBackgroundColor(getResources().getColor(R.color.button_text));
            musicTextView.setTextColor(getResources().getColor(R.color.button_text));
            stopSongPlayer();
            if (musicAdapter != null && songsRecyclerView != null) {
                musicAdapter.clickPlayAt(songsRecyclerView, musicAdapter.getSelectedPosition());
            }

            if (songsRecyclerView != null && songsRecyclerView.getVisibility() == View.VISIBLE) {
                songsRecyclerView.setVisibility(View.GONE);
            }
            if (foldersRecyclerView.getVisibility() == View.VISIBLE) {
                foldersRecyclerView.setVisibility(View.GONE);
            }
            customView.setVisibility(View.VISIBLE);
            if (customSongsRecyclerView.getVisibility() == View.GONE) {
                customSongsRecyclerView.setVisibility(View.VISIBLE);
                customSongsRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.learn_layout_animation_fall_down1));
            }
            folderView.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSongsView(View v) {
        try {
            // Acts only when the song list is hidden; it stops any custom preview and switches
            // tabs before showing songs.
            if (songsRecyclerView.getVisibility() == View.GONE) {
                if (customAdapter != null && customSongsRecyclerView != null) {
                    customAdapter.clickItemAt(customSongsRecyclerView, customAdapter.getPlayingPosition());
                }
                showDeviceTab();
                songsRecyclerView.setVisibility(View.VISIBLE);
                songsRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.learn_layout_animation_fall_down1));
                foldersRecyclerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows over the shared musicSources list, with one MediaPlayer for all previews.
     * playingPosition is the row now previewing, previousPosition the row that was playing before
     * the last play click, and selectedPosition the last downloaded row marked as such.
     */
    public class CustomSongAdapter extends RecyclerView.Adapter<CustomSongAdapter.SongViewHolder> {
        private final ArrayList<Object> songPaths;
        private MediaPlayer player;
        /**
         * -1 means no row for each of the three positions.
         */
        private int playingPosition = -1, previousPosition = -1, selectedPosition = -1;
        private final Context context;

        public CustomSongAdapter(Context context, ArrayList<Object> songPaths) {
            this.songPaths = songPaths;
            this.player = new MediaPlayer();
            this.context = context;
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_music_item, parent, false);
            return new SongViewHolder(view);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(SongViewHolder holder, final int position) {
            try {
                // Titles count from 1, so position 0 reads "Music 1".
                String number = String.valueOf(position + 1);

                holder.titleText.setText("Music " + number);
                if(songPaths.get(holder.getAdapterPosition()).toString().contains("https")){
                    holder.downloadCardView.setVisibility(View.VISIBLE);
                    holder.downloadedTextView.setVisibility(View.GONE);
                }
                else if (position == selectedPosition) {
                    holder.downloadedTextView.setVisibility(View.VISIBLE);
                    holder.downloadCardView.setVisibility(View.GONE);
                } else {
                    holder.downloadedTextView.setVisibility(View.GONE);
                    holder.downloadCardView.setVisibility(View.GONE);
                }
                // The icon, the tag and the VU meter follow playingPosition; onPlayClick reads the
                // tag "playing" or "paused" to decide whether to start or stop.
                if (playingPosition == holder.getAdapterPosition()) {
                    holder.playImageView.setImageResource(R.drawable.pausebutton2);
                    holder.playCardView.setContentDescription(holder.playImageView.getContext().getResources().getString(R.string.pause_song));
                    holder.playImageView.setTag("playing");
                    holder.vuMeter.setVisibility(View.VISIBLE);
                } else {
                    holder.playImageView.setImageResource(R.drawable.play_button2);
                    holder.playCardView.setContentDescription(holder.playImageView.getContext().getResources().getString(R.string.play_song));
                    holder.playImageView.setTag("paused");
                    holder.vuMeter.setVisibility(View.GONE);
                }
                // Listeners are set again on every bind so they use the current holder.
                holder.downloadCardView.setOnClickListener(v -> onDownloadClick(holder, v));
                holder.playCardView.setOnClickListener(v -> onPlayClick(holder, v));
                holder.selectionLayout.setOnClickListener(v -> onSelectClick(holder, v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void onDownloadClick(SongViewHolder holder, View v) {
            try {
                requestDownload(holder.getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Toggles the preview for this row using the play icon's tag. It first stops whatever is
         * playing. A "paused" tag starts this row's song, and any other tag stops it and redraws
         * the row.
         */
        private void onPlayClick(SongViewHolder holder, View v) {
            try {
                // The old row is kept so notifyItemChanged can redraw it with the play icon once
                // this row takes over.
                previousPosition = playingPosition;
                playingPosition = holder.getAdapterPosition();
                if (player != null && player.isPlaying()) {
                    player.stop();
                    player.reset();
                }
                if (holder.playImageView.getTag().equals("paused")) {
                    // The network is checked before any start, including raw and downloaded
                    // entries; with no connection the row is put back to paused and a toast is
                    // shown.
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        playingPosition = -1;
                        holder.vuMeter.setVisibility(View.GONE);
                        holder.playImageView.setImageResource(R.drawable.play_button2);
                        holder.playImageView.setTag("paused");
                        Toast.makeText(holder.playImageView.getContext().getApplicationContext(), context.getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                    } else {
                        holder.playImageView.setImageResource(R.drawable.pausebutton2);
                        holder.playImageView.setTag("playing");
                        holder.vuMeter.setVisibility(View.VISIBLE);
                        holder.vuMeter.setColor(context.getResources().getColor(R.color.vuMeterColor));
                        // The old row rebinds with playingPosition now pointing elsewhere, so it
                        // shows the play icon.
                        notifyItemChanged(previousPosition);
                        try {
                            // Catches a null player and replaces it with a new MediaPlayer before
                            // setting the stream type.
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        } catch (NullPointerException e) {
                            player = new MediaPlayer();
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            e.printStackTrace();
                        }
                        try {
                            player.reset();
                            // Same index rule as selectSong: above 1 the entry string is a path or
                            // URL, while 0 and 1 are raw ids opened by resource URI.
                            if (playingPosition > 1) {
                                player.setDataSource(String.valueOf(songPaths.get(playingPosition)));
                            } else {
                                Uri audioUri = Uri.parse("android.resource://quanero.apps.weddingcardmaker/" + songPaths.get(playingPosition));
                                player.setDataSource(context, audioUri);
                            }
                            // prepareAsync returns at once; playback begins in onPrepared.
                            player.prepareAsync();
                        } catch (Exception e) {
                            // A source that cannot be set puts the row back to paused, clears
                            // playingPosition and reports the file as corrupted.
                            holder.playImageView.setImageResource(R.drawable.play_button2);
                            holder.playImageView.setTag("paused");
                            holder.vuMeter.setVisibility(View.GONE);
                            playingPosition = -1;
                            Toast.makeText(holder.playImageView.getContext(), "This audio file corrupted", Toast.LENGTH_SHORT).show();
                        }
                        // Both callbacks capture this holder so they update the row that started
                        // the preview.
                        player.setOnPreparedListener(p -> onPrepared(holder, p));
                        player.setOnCompletionListener(p -> onCompletion(holder, p));
                    }
                } else {
                    try {
                        holder.playImageView.setImageResource(R.drawable.play_button2);
                        holder.playImageView.setTag("paused");
                        holder.vuMeter.setVisibility(View.GONE);
                        // The row is redrawn before playingPosition is cleared.
                        notifyItemChanged(playingPosition);
                        playingPosition = -1;
                        // A song still preparing is not playing yet: reset so it does not start.
                        player.reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Starts playback once preparation completes and sets the tag to "playing"; the icon was
         * already switched in onPlayClick.
         */
        private void onPrepared(SongViewHolder holder, MediaPlayer p) {
            try {
                if (p != null) {
                    p.start();
                } else {
                    holder.playImageView.setImageResource(R.drawable.pausebutton2);
                }
                holder.playImageView.setTag("playing");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * At the end of a track, puts the row back to paused and stops the player so the next play
         * click starts fresh.
         */
        private void onCompletion(SongViewHolder holder, MediaPlayer p) {
            try {
                playingPosition = -1;
                holder.playImageView.setImageResource(R.drawable.play_button2);
                holder.playImageView.setTag("paused");
                p.stop();
                holder.vuMeter.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Entries that are still URLs are refused with a toast; any other entry goes to
         * selectSong, which returns the song and closes the screen.
         */
        private void onSelectClick(SongViewHolder holder, View v) {
            try {

                int position = holder.getAdapterPosition();

                if (songPaths.get(position).toString().contains("https")){
                    Toast.makeText(context, "Please Download The File.", Toast.LENGTH_SHORT).show();
                }else {
                    selectSong(holder.getAdapterPosition(), String.valueOf(songPaths.get(holder.getAdapterPosition())));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int getPlayingPosition() {
            return playingPosition;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Used by stopCustomPlayer and onDestroy; this is the current player, including one
         * replaced in onPlayClick's null branch.
         */
        public MediaPlayer getPlayer() {
            return player;
        }

        @Override
        public int getItemCount() {
            return this.songPaths.size();
        }

        /**
         * Besides storing the value, this passes the selected, playing and previous positions to
         * notifyItemChanged.
         */
        public void setSelectedPosition(int selectedPosition) {
            // Example: marking row 4 after row 3 played and row 2 played before it makes rows 4, 3
            // and 2 rebind.
            try {
                this.selectedPosition = selectedPosition;
                notifyItemChanged(selectedPosition);
                notifyItemChanged(playingPosition);
                notifyItemChanged(previousPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Simulates a tap on the play button of the row at position. Callers pass the playing row
         * to stop its preview; no holder is found for -1 or an off-screen row, and then nothing
         * happens.
         */
        public void clickItemAt(RecyclerView rv, int position) {
            SongViewHolder holder = (SongViewHolder) rv.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.playCardView.performClick();
            }
        }

        /**
         * Holds each row's views so onBindViewHolder and the click handlers reach them without
         * lookups; the VU meter is configured once when the holder is created.
         */
        public class SongViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleText;
            private final FrameLayout playCardView;
            private final ConstraintLayout selectionLayout;
            private final ImageView playImageView;
            private final VuMeterView vuMeter;
            private final CardView downloadCardView;
            private final TextView downloadedTextView;

            public SongViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.song_name_text_view);
                vuMeter = itemView.findViewById(R.id.vuMeter);
                vuMeter.setBlockNumber(30);
                vuMeter.setBlockSpacing(1.0f);
                vuMeter.setSpeed(8);
                playCardView = itemView.findViewById(R.id.play_card_view);
                playImageView = itemView.findViewById(R.id.play_image_view);
                selectionLayout = itemView.findViewById(R.id.song_selection_layout);
                downloadCardView = itemView.findViewById(R.id.downloadImage);
                downloadedTextView = itemView.findViewById(R.id.downloaded_text);
            }
        }
    }
}
