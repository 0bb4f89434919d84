/*
 * An immutable record of one audio track's metadata; every field is public and final and set once
 * by the constructor.
 */
package quanero.apps.weddingcardmaker.model;

import android.net.Uri;

/**
 * One MediaStore audio track, as MusicLoader reads it.
 */
public class Music {
    public final String artist;
    public final String title;
    public final String displayName;
    public final String album;
    /** Folder name the track is grouped under ("0" when MediaStore has none). */
    public final String folder;
    public final String path;
    public final int year;
    public final int track;
    public final int startFrom;
    public final int dateModified;
    /** MediaStore _ID. */
    public final long id;
    /** Duration in milliseconds. */
    public final long duration;
    public final long albumId;
    public final Uri albumArt;
    /** Human-readable file size, e.g. "1.5 MB". */
    public final String size;
    /**
     * Fixed at construction: changing the selection means building a new Music with the other
     * value.
     */
    public final boolean selected;

    /**
     * Sixteen positional arguments, with runs of the same type side by side (six Strings, four
     * ints, three longs), so swapped arguments compile silently; callers must keep exactly this
     * order.
     */
    public Music(String artist, String title, String displayName, String album, String folder, String path,
                 int year, int track, int startFrom, int dateModified, long id, long duration, long albumId,
                 Uri albumArt, String size, boolean selected) {
        this.artist = artist;
        this.title = title;
        this.displayName = displayName;
        this.album = album;
        this.folder = folder;
        this.path = path;
        this.year = year;
        this.track = track;
        this.startFrom = startFrom;
        this.dateModified = dateModified;
        this.id = id;
        this.duration = duration;
        this.albumId = albumId;
        this.albumArt = albumArt;
        this.size = size;
        this.selected = selected;
    }
}
