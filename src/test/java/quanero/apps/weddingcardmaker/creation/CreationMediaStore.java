package quanero.apps.weddingcardmaker.creation;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A MediaStore stand-in for the My Creations and video share tests: images and videos as files on
 * disk, listed under content://media/external/{images,video}/media with a bucket and a display
 * name. delete() removes the row and the file; createDeleteRequest (the system consent of API 30+)
 * hands out a PendingIntent and deletes only once {@link #approveDeleteRequest()} plays the user's "Allow".
 */
public class CreationMediaStore extends ContentProvider {

    public static final String APP_BUCKET = "Wedding Card Maker";

    public static final class Row {
        public long id;
        public boolean video;
        public String bucket;
        public String name;
        public long dateTaken;
        public File file;
    }

    public final List<Row> rows = new ArrayList<>();
    private final List<Uri> pendingDeleteRequest = new ArrayList<>();
    private File dir;
    private long nextId = 1;
    /** While true, deleting asks for the user's consent first (RecoverableSecurityException). */
    public boolean requireConsent;

    public static CreationMediaStore install(Context context) {
        CreationMediaStore store = Robolectric.setupContentProvider(CreationMediaStore.class, MediaStore.AUTHORITY);
        store.dir = new File(context.getFilesDir(), "creation-test");
        store.dir.mkdirs();
        return store;
    }

    public Uri addImage(String bucket, String name, long dateTaken) throws IOException {
        return add(false, bucket, name, dateTaken);
    }

    public Uri addVideo(String bucket, String name, long dateTaken) throws IOException {
        return add(true, bucket, name, dateTaken);
    }

    private Uri add(boolean video, String bucket, String name, long dateTaken) throws IOException {
        Row row = new Row();
        row.id = nextId++;
        row.video = video;
        row.bucket = bucket;
        row.name = name;
        row.dateTaken = dateTaken;
        row.file = new File(dir, row.id + "_" + name);
        try (FileOutputStream out = new FileOutputStream(row.file)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        rows.add(row);
        return uriOf(row);
    }

    public static Uri uriOf(Row row) {
        return ContentUris.withAppendedId(row.video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.id);
    }

    public Row row(long id) {
        for (Row row : rows) {
            if (row.id == id) {
                return row;
            }
        }
        return null;
    }

    /** Plays the user's "Allow" on the last createDeleteRequest: the system deletes the items. */
    public void approveDeleteRequest() {
        for (Uri uri : pendingDeleteRequest) {
            Row row = row(ContentUris.parseId(uri));
            if (row != null) {
                rows.remove(row);
                row.file.delete();
            }
        }
        pendingDeleteRequest.clear();
    }

    public List<Uri> pendingDeleteRequest() {
        return pendingDeleteRequest;
    }

    /** Runs the main looper in bounded steps (progress updaters repost themselves forever). */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean video = uri.getPath().contains("/video/");
        List<Row> found = new ArrayList<>();
        for (Row row : rows) {
            if (row.video != video) {
                continue;
            }
            if (selectionArgs != null && !Arrays.asList(selectionArgs).contains(row.bucket)) {
                continue;
            }
            found.add(row);
        }
        found.sort((a, b) -> Long.compare(b.dateTaken, a.dateTaken));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Row row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.MediaColumns._ID: values[i] = row.id; break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: values[i] = row.name; break;
                    case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: values[i] = row.bucket; break;
                    case MediaStore.MediaColumns.DATE_TAKEN: values[i] = row.dateTaken; break;
                    default: values[i] = null;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Row row = row(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        if (requireConsent) {
            PendingIntent consent = PendingIntent.getActivity(getContext(), 1,
                    new Intent("test.media.DELETE_CONSENT"), PendingIntent.FLAG_IMMUTABLE);
            RemoteAction action = new RemoteAction(Icon.createWithData(new byte[0], 0, 0), "Allow", "Allow", consent);
            throw new RecoverableSecurityException(new SecurityException("not owner"), "Allow delete?", action);
        }
        rows.remove(row);
        row.file.delete();
        return 1;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // MediaStore.createDeleteRequest: remember the items, return the consent PendingIntent.
        pendingDeleteRequest.clear();
        ClipData clip = null;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof ClipData) {
                clip = (ClipData) value;
            }
        }
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                pendingDeleteRequest.add(clip.getItemAt(i).getUri());
            }
        }
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 2,
                new Intent("test.media.DELETE_REQUEST"), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Row row = row(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().contains("/video/") ? "video/mp4" : "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
