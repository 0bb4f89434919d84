/*
 * Asks the system media scanner to index one path. The constructor stores the path and connects;
 * once connected, the scan starts, and when it completes the connection is closed. Callers create
 * an instance and keep no reference to it, so the connection's callbacks drive the whole process.
 */
package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class SingleFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection connection;
    private String path;

    public SingleFileScanner(Context context, String path) {
        this.path = path;
        this.connection = new MediaScannerConnection(context, this);
        this.connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        this.connection.scanFile(this.path, null);
    }

    @Override
    public void onScanCompleted(String scannedPath, Uri uri) {
        // Disconnects once the single scan is done, so each instance handles exactly one path.
        this.connection.disconnect();
    }
}
