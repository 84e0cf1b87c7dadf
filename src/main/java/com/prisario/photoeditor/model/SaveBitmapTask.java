/*
 * Saves off the UI thread. doInBackground writes the bitmap, closes the stream, then starts a
 * media scan and blocks until its callback hands over a Uri. saveDir is shared by every instance,
 * so a folder given to one constructor becomes the default for later tasks that pass null.
 */
package com.prisario.photoeditor.model;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.lb.library.DateUtil;
import com.lb.library.IoUtil;
import com.prisario.photoeditor.concurrent.ExecutorHolder;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.util.MediaScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Writes the current picture of BitmapCache as a JPEG into the output folder, has the media scanner
 * index it and hands its content Uri (null on failure) to the listener on the UI thread.
 */
public class SaveBitmapTask extends AsyncTask<Void, Void, Uri> {

    /** The same single worker as BitmapCache.saveState, so a save runs after pending steps. */
    public static Executor executor = ExecutorHolder.getExecutor();
    /** Folder of the last save, without trailing slash. */
    public static String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/PhotoEditor";

    private final Application application;
    private final String fileName;
    private final OnSavedListener listener;

    public interface OnSavedListener {
        void onSaved(Uri uri);
    }

    public SaveBitmapTask(Application application, String fileName, String outputDir, OnSavedListener listener) {
        this.application = application;
        this.fileName = fileName;
        this.listener = listener;
        // A null outputDir keeps the folder of the previous save.
        if (outputDir != null) {
            saveDir = new File(outputDir).getAbsolutePath();
        }
    }

    public static String generateFileName() {
        // The quoted 'IMG' is literal text. The name has one-second resolution, so two saves
        // within the same second share a name and the later write replaces the file.
        return DateUtil.format(System.currentTimeMillis(), "'IMG'_yyyyMMdd_HHmmss") + ".jpg";
    }

    @Override
    protected Uri doInBackground(Void... params) {
        Bitmap bitmap = BitmapCache.getInstance().getCurrentBitmap();
        File dir = new File(saveDir);
        File file = new File(dir, fileName);
        FileOutputStream fos = null;
        try {
            dir.mkdirs();
            fos = new FileOutputStream(file);
            // Quality 100. A missing bitmap or a failed compress returns null before any scan
            // starts.
            if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closed before scanning, so the scanner reads the finished file.
            IoUtil.closeQuietly(fos);
        }
        // The array and the latch let the anonymous callback pass its Uri back to this thread,
        // which waits on the latch.
        final Uri[] result = new Uri[1];
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            new MediaScanner(application, file.getAbsolutePath(), "image/jpeg", new MediaScanner.ScanListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    result[0] = uri;
                    latch.countDown();
                }
            });
            // After 10 seconds without a callback, or on interruption, result[0] is still null, so
            // the listener gets null even though the JPEG was written.
            latch.await(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result[0];
    }

    @Override
    protected void onPostExecute(Uri uri) {
        // Runs on the UI thread, and the listener must not be null.
        listener.onSaved(uri);
    }
}
