/*
 * Reads audio rows flagged as music from the device's media store, oldest modification first, and
 * turns each row lasting at least 3000 ms into a Music object. It keeps either every track or only
 * those whose folder name matches the caller's value. The folder name is the bucket display name
 * when DeviceCheck.isScopedStorage() is true, otherwise the parent directory of the file path. Two
 * helpers turn sizes and durations into short display strings.
 */
package app.audio;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import util.DeviceCheck;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.model.Music;

public class MusicLoader {

    /**
     * Returns a new list, empty when no row passes. "All" keeps every qualifying row; any other
     * value keeps rows whose folder name equals it exactly, case included. A null folder throws
     * NullPointerException at the first equals call once a row passes the duration check.
     */
    public static List<Music> loadTracks(Context context, String folder) {
        List<Music> tracks = new ArrayList<>();
        String folderType;
        if (DeviceCheck.isScopedStorage()) {
            folderType = MediaStore.Audio.Media.BUCKET_DISPLAY_NAME;
        } else {
            // Here DATA fills the folder slot too, so the projection lists it twice and folderCol
            // and dataCol both read the full file path.
            folderType = MediaStore.Audio.Media.DATA;
        }
        String[] projection = new String[]{
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                folderType,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE,
        };

        String selection = MediaStore.Audio.Media.IS_MUSIC + " = 1";
        // The selection has no placeholders, so no arguments are passed; the sort column has no
        // direction, so SQL sorts it ascending.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                null,
                MediaStore.Audio.Media.DATE_MODIFIED);
        // Indices are looked up once before the loop; getColumnIndexOrThrow throws
        // IllegalArgumentException if a projected column is missing.
        int artistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
        int yearCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR);
        int trackCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
        int titleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
        int durationCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
        int albumIdCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
        int albumCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
        int folderCol = cursor.getColumnIndexOrThrow(folderType);
        int idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        int dateModifiedCol = cursor.getColumnIndexOrThrow(
                MediaStore.Audio.Media.DATE_MODIFIED);
        int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        int dataSizeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);

        while (cursor.moveToNext()) {
            long duration = cursor.getLong(durationCol);
            // Short clips are dropped before any other column is read: 2999 ms is skipped, 3000 ms
            // is kept.
            if (duration < 3000) {
                continue;
            }
            String artist = cursor.getString(artistCol);
            String title = cursor.getString(titleCol);
            String displayName = cursor.getString(nameCol);
            String album = cursor.getString(albumCol);
            String folderPath = cursor.getString(folderCol);
            String path = cursor.getString(dataCol);
            if (folderPath == null) {
                // A missing folder becomes "0", so such tracks appear only under "All" or an
                // explicit "0" filter.
                folderPath = "0";
            } else if (!DeviceCheck.isScopedStorage()) {
                // Reduces a full path to its directory name, e.g. /sdcard/Music/a.mp3 gives Music;
                // a path with no parent, such as a.mp3, is kept whole.
                File file = new File(folderPath);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    folderPath = parentFile.getName();
                }
            }
            if (folder.equals("All")) {
                int year = cursor.getInt(yearCol);
                int track = cursor.getInt(trackCol);
                int dateMod = cursor.getInt(dateModifiedCol);
                long id = cursor.getLong(idCol);
                long albumId = cursor.getLong(albumIdCol);
                long size = cursor.getLong(dataSizeCol);
                // The album art URI appends albumId as a path segment to the URI parsed from the
                // album_art_dir string, e.g. base plus 42 gives base/42; size is stored already
                // formatted.
                tracks.add(new Music(artist, title, displayName, album, folderPath,
                        path, year, track, 0, dateMod, id, duration, albumId,
                        ContentUris.withAppendedId(Uri.parse(context.getResources()
                                .getString(R.string.album_art_dir)), albumId),
                        formatFileSize(size), false));
            } else {
                // Builds the same Music object as the "All" branch, but only for rows whose
                // derived folder name matches.
                if (folder.equals(folderPath)) {
                    int year = cursor.getInt(yearCol);
                    int track = cursor.getInt(trackCol);
                    int dateMod = cursor.getInt(dateModifiedCol);
                    long id = cursor.getLong(idCol);
                    long albumId = cursor.getLong(albumIdCol);
                    long size = cursor.getLong(dataSizeCol);
                    tracks.add(new Music(artist, title, displayName, album,
                            folderPath, path, year, track, 0, dateMod, id,
                            duration, albumId,
                            ContentUris.withAppendedId(Uri.parse(context.getResources()
                                    .getString(R.string.album_art_dir)), albumId),
                            formatFileSize(size), false));
                }
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return tracks;
    }

    /**
     * Splits milliseconds into whole minutes and leftover seconds: 125000 ms gives 2 and 5, so
     * "02:05". Minutes aren't capped, so 3723000 ms gives "62:03".
     */
    public static String formatDuration(long duration) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long seconds =
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Picks the largest unit whose value exceeds 1, dividing by 1024 per step. Because the test is
     * a strict >, exactly 1024 bytes stays "1024.0 Bytes". 1048575 bytes becomes "1024.0 KB"
     * because rounding happens only after the unit is chosen.
     */
    private static String formatFileSize(long size) {
        double bytes = size;
        double kilobytes = bytes / 1024.0;
        double megabytes = kilobytes / 1024.0;
        double gigabytes = megabytes / 1024.0;
        double terabytes = gigabytes / 1024.0;

        // Formats to one decimal place using the default locale's separator, e.g. 1572864 bytes
        // gives "1.5 MB".
        DecimalFormat format = new DecimalFormat("0.0");
        if (terabytes > 1) {
            return format.format(terabytes).concat(" TB");
        }
        if (gigabytes > 1) {
            return format.format(gigabytes).concat(" GB");
        }
        if (megabytes > 1) {
            return format.format(megabytes).concat(" MB");
        }
        if (kilobytes > 1) {
            return format.format(kilobytes).concat(" KB");
        }
        return format.format(bytes).concat(" Bytes");
    }
}
