/*
 * Caches the track list that MusicLoader.loadTracks returns for one folder, and regroups it into
 * FolderInfo entries on demand. loadMusic queries once and reuses the list until it is called with
 * reload true. getFolders always works on that cached list, so it reflects a reload only after
 * loadMusic(true). Both methods are synchronized on the view model, so a reload and a grouping
 * never interleave.
 */
package viewmodel;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.audio.MusicLoader;
import model.FolderInfo;
import quanero.apps.weddingcardmaker.model.Music;

/**
 * Loads the device songs of one folder ("All" for every folder) and groups them by folder.
 */
public class MusicViewModel extends ViewModel {
    private final Context context;
    private final String folder;
    private List<Music> songs;

    public MusicViewModel(Context context, String folder) {
        // Keeps the application context, so the view model, which can outlive an activity, holds
        // no activity reference.
        this.context = context.getApplicationContext();
        this.folder = folder;
    }

    /**
     * Returns the songs, querying MediaStore on the first call or when reload is true.
     */
    public synchronized List<Music> loadMusic(boolean reload) {
        if (songs == null || reload) {
            List<Music> loaded;
            try {
                loaded = MusicLoader.loadTracks(context, folder);
            } catch (Exception e) {
                e.printStackTrace();
                loaded = new ArrayList<>();
            }
            songs = loaded;
        }
        return songs;
    }

    /**
     * The loaded songs grouped by folder name, in the order the folders first appear.
     */
    public synchronized List<FolderInfo> getFolders() {
        // LinkedHashMap keeps folders in first-seen order. For example, tracks in Music, Download,
        // Music give Music with 2 songs, then Download with 1.
        Map<String, List<Music>> groups = new LinkedHashMap<>();
        for (Music music : loadMusic(false)) {
            List<Music> group = groups.get(music.folder);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(music.folder, group);
            }
            group.add(music);
        }
        List<FolderInfo> folders = new ArrayList<>();
        for (Map.Entry<String, List<Music>> entry : groups.entrySet()) {
            folders.add(new FolderInfo(entry.getKey(), entry.getValue()));
        }
        return folders;
    }
}
