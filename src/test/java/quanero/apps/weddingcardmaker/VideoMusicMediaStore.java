package quanero.apps.weddingcardmaker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A MediaStore stand-in for the music picker and video maker tests: audio rows to query, and
 * video rows that can be inserted, written through openFile and updated.
 */
public class VideoMusicMediaStore extends ContentProvider {

    public static final class Audio {
        public long id;
        public String title;
        public String bucket;
        public long durationMs;
        public long dateModified;
        public long size;
    }

    public static final class Video {
        public long id;
        public ContentValues values = new ContentValues();
        public File file;
    }

    public final List<Audio> audio = new ArrayList<>();
    public final List<Video> videos = new ArrayList<>();
    private File dir;
    private long nextId = 100;

    public static VideoMusicMediaStore install(Context context) {
        VideoMusicMediaStore store = Robolectric.setupContentProvider(VideoMusicMediaStore.class, MediaStore.AUTHORITY);
        store.dir = new File(context.getCacheDir(), "media-store-test");
        store.dir.mkdirs();
        return store;
    }

    public Audio addAudio(String title, String bucket, long durationMs, long dateModified) {
        Audio row = new Audio();
        row.id = nextId++;
        row.title = title;
        row.bucket = bucket;
        row.durationMs = durationMs;
        row.dateModified = dateModified;
        row.size = 1536 * 1024;
        audio.add(row);
        return row;
    }

    public Video video(Uri uri) {
        long id = ContentUris.parseId(uri);
        for (Video video : videos) if (video.id == id) return video;
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!uri.getPath().contains("/audio/")) return cursor;
        List<Audio> rows = new ArrayList<>(audio);
        rows.sort(Comparator.comparingLong(a -> a.dateModified));
        for (Audio row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = column(row, projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Object column(Audio row, String column) {
        switch (column) {
            case MediaStore.Audio.Media._ID: return row.id;
            case MediaStore.Audio.Media.TITLE: return row.title;
            case MediaStore.Audio.Media.DISPLAY_NAME: return row.title + ".mp3";
            case MediaStore.Audio.Media.ARTIST: return "Artist";
            case MediaStore.Audio.Media.ALBUM: return "Album";
            case MediaStore.Audio.Media.ALBUM_ID: return 7L;
            case MediaStore.Audio.Media.YEAR: return 2024;
            case MediaStore.Audio.Media.TRACK: return 1;
            case MediaStore.Audio.Media.DURATION: return row.durationMs;
            case MediaStore.Audio.Media.DATE_MODIFIED: return row.dateModified;
            case MediaStore.Audio.Media.SIZE: return row.size;
            case MediaStore.Audio.Media.BUCKET_DISPLAY_NAME: return row.bucket;
            case MediaStore.Audio.Media.DATA: return "/storage/emulated/0/" + (row.bucket == null ? "" : row.bucket + "/") + row.title + ".mp3";
            default: return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().contains("/video/") ? "video/mp4" : "audio/mpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.getPath().contains("/video/")) return null;
        Video video = new Video();
        video.id = nextId++;
        video.values.putAll(values);
        video.file = new File(dir, video.id + ".mp4");
        videos.add(video);
        Uri inserted = ContentUris.withAppendedId(uri, video.id);
        // Writers get a plain file stream: on JDK 17 a ParcelFileDescriptor stream cannot be
        // closed under Robolectric without --add-opens java.base/java.io.
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(inserted, () -> {
            try {
                return new FileOutputStream(video.file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Video video = video(uri);
        if (video == null) return 0;
        videos.remove(video);
        video.file.delete();
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Video video = video(uri);
        if (video == null) return 0;
        video.values.putAll(values);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Video video = video(uri);
        if (video == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(video.file, ParcelFileDescriptor.parseMode(mode));
    }
}
