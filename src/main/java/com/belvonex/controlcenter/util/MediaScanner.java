/*
 * Scans a single file into the media store and reports back when it is done. scanFile creates an
 * instance whose constructor connects at once. Once connected, the file is scanned; on completion
 * the connection is disconnected, handed to the callback, then dropped. Callers can keep the
 * connection returned by scanFile to track pending scans, and disconnectAll disconnects and
 * empties such a collection.
 */
package com.belvonex.controlcenter.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.util.Collection;

public class MediaScanner implements
        MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection connection;
    private final String filePath;
    private MediaScanCallback callback;
    private Context context;

    private MediaScanner(Context context, MediaScanCallback callback, String filePath) {
        this.filePath = filePath;
        this.context = context;
        this.callback = callback;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(filePath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (uri == null) Log.e("Scanner connection", "onScanCompleted: failed to scan the file");
        connection.disconnect();
        // The callback receives the same connection object that scanFile returned, so callers can
        // remove it from whatever collection they track it in.
        callback.onScanFinished(connection);
        connection = null;
    }

    public static MediaScannerConnection scanFile(Context context, MediaScanCallback callback,
                                                  String filePath) {
        return new MediaScanner(context, callback, filePath).connection;
    }

    public static void disconnectAll(Collection<MediaScannerConnection> mediaScannerConnections) {
        // Logs the count whenever any connections remain. It then disconnects only those still
        // connected and clears the collection, so the collection must be mutable.
        if (mediaScannerConnections.size() > 0)
            Log.e("MediaScannerConnections", "clear: media scanner connections are not empty: " +
                    mediaScannerConnections.size());

        for (MediaScannerConnection connection : mediaScannerConnections){
            if (connection.isConnected()) connection.disconnect();
        }
        mediaScannerConnections.clear();
    }

    public interface MediaScanCallback {
        void onScanFinished(MediaScannerConnection connection);
    }
}
