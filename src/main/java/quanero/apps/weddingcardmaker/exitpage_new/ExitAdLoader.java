/*
 * Fetches the exit screen's promotion list on its own thread and stores it for offline use. run
 * downloads the JSON and then each entry's icon into the icons folder, adding the icon's absolute
 * path to that entry. Only after all icons are handled does it write the whole document to
 * adsFile, once. cancelLoading may be called from any thread: it sets the volatile flag and
 * disconnects whichever connection download has published. Every stage checks that flag, so a
 * cancelled run writes no list file and posts no callback.
 */
package quanero.apps.weddingcardmaker.exitpage_new;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import listeners.InterstitialListener;
import quanero.apps.weddingcardmaker.R;
import util.DeviceCheck;

/**
 * Downloads the exit screen's app list (JSON from the URL in R.string.exit_ads_url) and each app's icon,
 * and stores them where ExitActivity reads them: .Visu/scripts/vs_exitAds.txt, with every entry's
 * local_path_for_app_icon pointing at its downloaded icon under .Visu/icons. The listener is told on the
 * main thread; a cancelled loader tells nobody.
 */
public class ExitAdLoader extends Thread {

    /** The six apps of the home screen's promotion tiles: the built-in exit list. */
    public static final String[] PLAY_STORE_LINKS = {
            "market://details?id=com.visu.birthday.wishes.maker",
            "market://details?id=com.visu.voicediary",
            "market://details?id=com.visu.diary",
            "market://details?id=com.app2game.romantic.photo.frames",
            "market://details?id=bestfreelivewallpapers.funny_photo_editor",
            "market://details?id=com.visu.funny.voice.changer"
    };

    /**
     * Index-aligned with PLAY_STORE_LINKS: APP_NAMES[i] labels PLAY_STORE_LINKS[i], so both arrays
     * must keep the same length and order.
     */
    public static final String[] APP_NAMES = {
            "Birthday Wishes",
            "Voice Diary",
            "Diary",
            "Romantic Frames",
            "Funny Photo Editor",
            "Voice Changer"
    };

    private final Context context;
    private final InterstitialListener listener;
    private volatile boolean cancelled;
    /**
     * The connection download is using right now, published so cancelLoading on another thread can
     * disconnect it and end a pending read; null between downloads.
     */
    private volatile HttpURLConnection connection;

    public ExitAdLoader(Context context, InterstitialListener listener) {
        super("ExitAdLoader");
        // Keeps the application context, so the running thread holds no reference to the calling
        // activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /** The .Visu folder: app-specific external storage on Android 11+, the shared storage root before. */
    static File visuDir(Context context) {
        File root = DeviceCheck.isAtLeastR() ? context.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
        return new File(root, ".Visu");
    }

    static File adsFile(Context context) {
        return new File(new File(visuDir(context), "scripts"), "vs_exitAds.txt");
    }

    public void cancelLoading() {
        // The flag is set before disconnecting, so when the disconnect makes download throw,
        // cancelled is already true and no listener call follows.
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
        interrupt();
    }

    @Override
    public void run() {
        boolean ok;
        try {
            // A network error, a non-200 status, malformed JSON or a missing exit_ads array all
            // land in the outer catch and are reported as onFailure.
            String json = new String(download(context.getString(R.string.exit_ads_url)), StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(json);
            JSONArray ads = root.getJSONArray("exit_ads");
            File iconDir = new File(visuDir(context), "icons");
            if (!iconDir.isDirectory() && !iconDir.mkdirs()) {
                throw new IOException("cannot create " + iconDir);
            }
            // The flag is rechecked for every entry, so cancelling stops further icon downloads.
            for (int i = 0; i < ads.length() && !cancelled; i++) {
                JSONObject ad = ads.getJSONObject(i);
                // Entries without an icon link are saved unchanged, with no local path.
                String iconLink = ad.optString("app_icon_link", "");
                if (iconLink.isEmpty()) {
                    continue;
                }
                try {
                    // Icons are named by the link's last path segment, so two entries whose links
                    // end in the same name share one file, and the later download overwrites it.
                    String name = lastPathSegment(iconLink);
                    File icon = new File(iconDir, name);
                    writeFile(icon, download(iconLink));
                    ad.put("local_path_for_app_icon", icon.getAbsolutePath());
                } catch (IOException e) {
                    // The entry stays without a local icon; ExitActivity then keeps the placeholder.
                    e.printStackTrace();
                }
            }
            // A cancelled run leaves any earlier vs_exitAds.txt untouched, even though some icons
            // may already be on disk.
            if (cancelled) {
                return;
            }
            File file = adsFile(context);
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // root is the same object the loop edited, so the saved JSON carries every
            // local_path_for_app_icon just added.
            writeFile(file, root.toString().getBytes(StandardCharsets.UTF_8));
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        // Checked here and again inside the posted task, because cancelLoading can run after the
        // post but before the main thread executes it.
        if (cancelled || listener == null) {
            return;
        }
        final boolean success = ok;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancelled) {
                return;
            }
            if (success) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        });
    }

    /**
     * The query string is dropped before taking the text after the last slash, so a link ending in
     * img/a.png?v=2 gives a.png. A link ending in a slash yields an empty name, and a name built
     * from the link's hash is used instead.
     */
    private static String lastPathSegment(String link) {
        String path = link;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "icon_" + Math.abs(link.hashCode()) + ".png" : name;
    }

    private byte[] download(String link) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(link).openConnection();
        connection = urlConnection;
        try {
            // getResponseCode sends the request; any status other than 200, including a redirect
            // the connection did not follow, becomes an IOException.
            int code = urlConnection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + link);
            }
            try (InputStream in = urlConnection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel during a large body stops within one
                    // 8192-byte chunk. The thrown IOException is caught per icon in run, or by
                    // run's outer catch for the list itself.
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            }
        } finally {
            // Cleared in finally so cancelLoading never disconnects a connection that has already
            // finished.
            connection = null;
            urlConnection.disconnect();
        }
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
