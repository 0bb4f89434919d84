/*
 * Stands in for the device MediaStore in tests. install registers it under MediaStore.AUTHORITY
 * and sets the folder where item files live, so it must run before any add call. The add helpers
 * go through insert, which tags the row with the Uri's kind, gives it a _data path in that folder
 * when none is set, and hooks the item Uri's input and output streams to that file; add then
 * writes the content bytes there. query filters by kind, while update, delete, openFile and
 * getType use the trailing id of an item Uri. call records a delete request that
 * approveDeleteRequest later carries out.
 */
package quanero.apps.weddingcardmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tests' MediaStore ("media" authority): one in-memory SQLite table of images, video and audio
 * rows (the {@code kind} column is the Uri's images/video/audio segment), each backed by the file in
 * {@code _data}. query and insert work as on the device; update, delete and openFile act on the item
 * Uri's id. delete can ask for the user's consent first, and createDeleteRequest waits for
 * {@link #approveDeleteRequest()}.
 */
public class TestMediaStore extends ContentProvider {

    public static final String APP_BUCKET = "Wedding Card Maker";

    /**
     * create(null) opens an in-memory database, so every installed provider starts with an empty
     * table and nothing outlives it.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);
    /**
     * Set by install after onCreate has already run; insert reads it to place item files that have
     * no _data of their own.
     */
    private File dir;
    /** While true, delete() throws the RecoverableSecurityException asking for the user's consent. */
    public boolean requireConsent;
    /** While true, delete() throws a plain SecurityException, with no consent to ask for. */
    public boolean refuseDelete;
    /** How many times delete() was called. */
    public int deletes;
    /** The items of the last createDeleteRequest, deleted by {@link #approveDeleteRequest()}. */
    public final List<Uri> pendingDeleteRequest = new ArrayList<>();

    public static TestMediaStore install() {
        // setupContentProvider builds the provider, runs onCreate and registers it for the
        // authority, so the app's ContentResolver calls reach this instance.
        TestMediaStore store = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        store.dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media-test");
        store.dir.mkdirs();
        return store;
    }

    @Override
    public boolean onCreate() {
        // Columns other than _id declare no type, so SQLite keeps whatever type each put supplies;
        // AUTOINCREMENT keeps ids from being reused after a delete or clear.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind, _data, _display_name,"
                + " title, mime_type, bucket_id, bucket_display_name, relative_path, is_pending, datetaken,"
                + " date_added, date_modified, _size, duration, artist, album, album_id, year, track, is_music)");
        return true;
    }

    /** An image in the given bucket, stored as a PNG. */
    public Uri addImage(String bucketId, String bucketName, long dateTaken, Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so the pixels read back exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Every image added this way is named img.png; insert prefixes the row id to the file
        // name, so the files stay apart, e.g. id 3 gives 3_img.png.
        ContentValues v = values(bucketName, "img.png", dateTaken, "mime_type", "image/png");
        v.put("bucket_id", bucketId);
        return add("images", v, png.toByteArray());
    }

    public Uri addImage(String bucket, String name, long dateTaken) {
        // The file holds four bytes only, so rows added this way are not decodable images.
        return add("images", values(bucket, name, dateTaken, "mime_type", "image/jpeg"), new byte[]{1, 2, 3, 4});
    }

    public Uri addVideo(String bucket, String name, long dateTaken) {
        return add("video", values(bucket, name, dateTaken, "mime_type", "video/mp4"), new byte[]{1, 2, 3, 4});
    }

    /** A music track (no file) under /storage/emulated/0/bucket/. */
    public Uri addAudio(String title, String bucket, long durationMs, long dateModified) {
        // The extra key here is title, so audio rows get no mime_type and getType returns null for
        // them.
        ContentValues v = values(bucket, title + ".mp3", 0, "title", title);
        // Setting _data here keeps insert from assigning a path in dir, and add receives null
        // content, so no file is written. Bucket Music with title Song gives
        // /storage/emulated/0/Music/Song.mp3, and a null bucket gives
        // /storage/emulated/0/Song.mp3.
        v.put("_data", "/storage/emulated/0/" + (bucket == null ? "" : bucket + "/") + title + ".mp3");
        v.put("duration", durationMs);
        v.put("date_modified", dateModified);
        // 1536 * 1024 = 1,572,864 bytes.
        v.put("_size", 1536 * 1024);
        v.put("artist", "Artist");
        v.put("album", "Album");
        v.put("album_id", 7L);
        v.put("year", 2024);
        v.put("track", 1);
        v.put("is_music", 1);
        return add("audio", v, null);
    }

    /**
     * Fills the columns every item shares, plus one extra pair chosen by the caller, such as
     * mime_type for images and video.
     */
    private static ContentValues values(String bucket, String name, long dateTaken, String key, String value) {
        ContentValues v = new ContentValues();
        v.put("bucket_display_name", bucket);
        v.put("_display_name", name);
        v.put("datetaken", dateTaken);
        v.put(key, value);
        return v;
    }

    private Uri add(String kind, ContentValues values, byte[] content) {
        // The collection Uri carries the kind as path segment 1, and insert returns it with the
        // new id appended.
        Uri uri = insert(Uri.parse("content://media/external/" + kind + "/media"), values);
        try {
            if (content != null) {
                // Written only after insert, because the file path depends on the id that insert
                // assigns.
                Files.write(file(ContentUris.parseId(uri)).toPath(), content);
            }
        } catch (IOException e) {
            // Wrapped as unchecked so the add helpers need no throws clause.
            throw new UncheckedIOException(e);
        }
        return uri;
    }

    /** The row's columns, or null once it is gone. */
    public ContentValues row(long id) {
        // The id is a long, so the concatenated selection is always a plain number.
        try (Cursor c = db.query("files", null, "_id=" + id, null, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            // Copies every column of the row, typed as stored.
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    public File file(long id) {
        ContentValues row = row(id);
        // null once the row is gone; remove relies on that to skip the file.
        return row == null ? null : new File(row.getAsString("_data"));
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(db, "files");
    }

    /**
     * Removes rows only: the files in dir stay, and new ids carry on from the last one issued.
     */
    public void clear() {
        db.delete("files", null, null);
    }

    /** Plays the user's "Allow" on the last createDeleteRequest: the system deletes the items. */
    public void approveDeleteRequest() {
        // Calls remove directly, so neither requireConsent nor refuseDelete applies and deletes is
        // not counted.
        for (Uri uri : pendingDeleteRequest) {
            remove(ContentUris.parseId(uri));
        }
        pendingDeleteRequest.clear();
    }

    private static String kind(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>(List.of(kind(uri)));
        if (selectionArgs != null) {
            args.addAll(List.of(selectionArgs));
        }
        // The caller's selection is bracketed, so an OR inside it cannot escape the kind filter,
        // and its ? placeholders bind after kind. For example, bucket_id=? with argument 1 becomes
        // kind=? AND (bucket_id=?) with images and 1.
        String where = "kind=?" + (selection == null ? "" : " AND (" + selection + ")");
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A copy, so the kind and later columns never land in the caller's ContentValues.
        ContentValues row = new ContentValues(values);
        row.put("kind", kind(uri));
        long id = db.insert("files", null, row);
        // The default path needs the new id, so it is set by a second update after the insert,
        // using the caller's display name.
        if (!row.containsKey("_data")) {
            ContentValues data = new ContentValues();
            data.put("_data", new File(dir, id + "_" + values.getAsString("_display_name")).getPath());
            db.update("files", data, "_id=" + id, null);
        }
        Uri item = ContentUris.withAppendedId(uri, id);
        // Streams go straight to the file: a ParcelFileDescriptor stream cannot be closed under
        // Robolectric on JDK 17 without --add-opens java.base/java.io.
        File file = file(id);
        // With these suppliers, openInputStream and openOutputStream on the item Uri read and
        // write the file directly; the File is captured now, so a later change to _data does not
        // redirect the streams.
        ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
        resolver.registerInputStreamSupplier(item, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // Rethrown unchecked because the supplier cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
        });
        resolver.registerOutputStreamSupplier(item, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Selection and its arguments are ignored; the row comes from the Uri's trailing id only,
        // so a collection Uri without an id fails in parseId.
        return db.update("files", values, "_id=" + ContentUris.parseId(uri), null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Counted before either check, so calls that are refused or blocked for consent are
        // included.
        deletes++;
        // Checked ahead of refuseDelete, so with both flags set the recoverable exception is the
        // one thrown.
        if (requireConsent) {
            PendingIntent consent = PendingIntent.getActivity(getContext(), 1,
                    new Intent("test.media.DELETE_CONSENT"), PendingIntent.FLAG_IMMUTABLE);
            RemoteAction action = new RemoteAction(Icon.createWithData(new byte[0], 0, 0), "Allow", "Allow", consent);
            throw new RecoverableSecurityException(new SecurityException("not owner"), "Allow delete?", action);
        }
        if (refuseDelete) {
            throw new SecurityException("no permission");
        }
        // Returns 1 when a row was removed, and 0 when the id was already gone.
        return remove(ContentUris.parseId(uri));
    }

    private int remove(long id) {
        // Audio rows point at files that were never written; File.delete then simply returns
        // false.
        File file = file(id);
        if (file != null) {
            file.delete();
        }
        return db.delete("files", "_id=" + id, null);
    }

    /** MediaStore.createDeleteRequest: remembers the items and returns the consent PendingIntent. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // method and arg are ignored, and only the latest request is kept: earlier pending items
        // are dropped without being deleted.
        pendingDeleteRequest.clear();
        for (String key : extras.keySet()) {
            // Any ClipData value in the extras counts, whatever its key.
            if (extras.get(key) instanceof ClipData) {
                ClipData clip = (ClipData) extras.get(key);
                for (int i = 0; i < clip.getItemCount(); i++) {
                    pendingDeleteRequest.add(clip.getItemAt(i).getUri());
                }
            }
        }
        Bundle result = new Bundle();
        // The request code and action differ from those of delete's consent PendingIntent, which
        // keeps the two apart.
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 2,
                new Intent("test.media.DELETE_REQUEST"), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(ContentUris.parseId(uri));
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // parseMode turns mode strings such as r or rw into the open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString("mime_type");
    }

    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Left half red, right half blue. */
    public static Bitmap halves(int width, int height) {
        Bitmap bitmap = solid(width, height, Color.RED);
        for (int y = 0; y < height; y++) {
            // For width 400, columns 200 to 399 turn blue; with an odd width such as 5, columns 2
            // to 4 turn blue, so the right part is one column wider.
            for (int x = width / 2; x < width; x++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        return bitmap;
    }

    /** Reads a saved PNG through a plain stream. */
    public static Bitmap readPng(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            // decodeStream returns null when the bytes are not an image.
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Runs the main looper (and lets worker threads progress) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling and then sleeping 10 ms, about 5 s in all; when the condition
        // never holds it returns without failing, leaving the caller's next check to fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs anything posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in bounded steps (progress updaters repost themselves forever). */
    public static void idle(long millis) {
        // idleFor advances the clock by millis and runs only the tasks due by then, so a runnable
        // that keeps reposting itself cannot keep the call going.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
