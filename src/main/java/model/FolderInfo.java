package model;

import java.util.ArrayList;
import java.util.List;

import quanero.apps.weddingcardmaker.model.Music;

/**
 * A folder of device songs: its name, its songs and how many there are.
 */
public class FolderInfo {
    public final String name;
    public final List<Music> songs;
    public final int songCount;

    public FolderInfo(String name, List<Music> songs) {
        this.name = name;
        this.songs = new ArrayList<>(songs);
        this.songCount = this.songs.size();
    }
}
