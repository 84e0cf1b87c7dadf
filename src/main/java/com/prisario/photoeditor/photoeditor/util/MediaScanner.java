/*
 * Asks the system media scanner to index one file and reports the outcome to a ScanListener.
 * Either constructor connects at once. On connection the File's absolute path is scanned if a File
 * was given, otherwise the path string. When the scan completes, the connection is closed before
 * the callback runs, so each instance handles a single scan.
 */
package com.prisario.photoeditor.photoeditor.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection connection;
    private String path;
    private File file;
    private String mimeType;
    private ScanListener callback;

    public MediaScanner(Context context, File file, String mimeType, ScanListener callback) {
        this.callback = callback;
        this.file = file;
        this.mimeType = mimeType;
        this.connection = new MediaScannerConnection(context, this);
        this.connection.connect();
    }

    public MediaScanner(Context context, String path, String mimeType, ScanListener callback) {
        this.callback = callback;
        this.path = path;
        this.mimeType = mimeType;
        this.connection = new MediaScannerConnection(context, this);
        this.connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // Only one of file and path is set, depending on the constructor used; a null file means
        // the path constructor was called.
        if (file != null) {
            connection.scanFile(file.getAbsolutePath(), mimeType);
        } else {
            connection.scanFile(path, mimeType);
        }

    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects first, so the connection is already closed when the listener receives the
        // path and content URI.
        connection.disconnect();
        callback.onScanCompleted(path, uri);
    }

    public interface ScanListener {

        void onScanCompleted(String path, Uri uri);

    }
}
