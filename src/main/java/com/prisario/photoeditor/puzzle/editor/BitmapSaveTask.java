/*
 * Saves a bitmap off the main thread. onPreExecute notifies the listener. doInBackground creates a
 * timestamped file without an extension, compresses the bitmap into it as JPEG at quality 100,
 * renames it with a .jpg suffix and waits on a latch until the media scanner reports back.
 * onPostExecute passes the resulting path to onSaved. The listener is only read in onPreExecute
 * and onPostExecute, so setCallback has to be called before execute for onStart to fire.
 */
package com.prisario.photoeditor.puzzle.editor;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.prisario.photoeditor.photoeditor.util.MediaScanner;
import com.lb.library.DateUtil;
import com.lb.library.FileUtil;
import com.lb.library.IoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Writes the bitmap as a JPEG under the given directory, or DCIM/Pictures when that is null, waits
 * for the media scan, then recycles the bitmap. The path passed to the callback is null when there
 * is no bitmap, the JPEG cannot be written or the rename fails.
 */
public class BitmapSaveTask extends AsyncTask<Void, Void, String> {
    private Bitmap bitmap;
    private OnSaveListener callback;
    private Application application;

    private final String directory;

    public interface OnSaveListener {
        void onStart();

        void onFinish(String path);
    }

    public BitmapSaveTask(Context context, Bitmap bitmap, String directory) {
        this.application = (Application) context.getApplicationContext();
        this.bitmap = bitmap;
        this.directory = directory;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onStart();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // The file is created before the bitmap is checked, and it only gets its .jpg name once
        // compression has succeeded.
        File file = createOutputFile();
        String path = null;
        if (bitmap != null) {
            FileOutputStream fos = null;
            boolean written = false;
            try {
                fos = new FileOutputStream(file);
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtil.closeQuietly(fos);
            }
            File newFile = new File(file.getAbsolutePath() + ".jpg");
            // renameTo is tried only when compress returned true, so a failed write keeps the
            // extensionless name and path stays null.
            if (written && file.renameTo(newFile)) {
                path = newFile.getAbsolutePath();
                // Block until the media scanner has handled the saved image.
                final CountDownLatch latch = new CountDownLatch(1);
                // The scanner is given the final .jpg path, and its completion callback is the
                // only place the latch is counted down.
                new MediaScanner(application, path, "image/*", new MediaScanner.ScanListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        latch.countDown();
                    }
                });
                try {
                    // If the wait is interrupted, the exception is caught and the method still
                    // returns the saved path.
                    latch.await();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The bitmap is recycled on the worker thread whether or not the save worked, so
            // callers must not draw it afterwards.
            bitmap.recycle();
        }
        return path;
    }

    /**
     * The directory string is joined to the timestamp with no separator, so a non-null directory
     * must end with a path separator for the file to land inside it. The quoted 'IMG' stays
     * literal, giving IMG_ followed by the date and time digits. With second resolution, two saves
     * in the same second build the same name.
     */
    synchronized private File createOutputFile() {
        String dir = directory;
        if (dir == null) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Pictures/";
        }
        dir += DateUtil.format(System.currentTimeMillis(), "'IMG'_yyyyMMdd_HHmmss");
        FileUtil.createFile(dir, true);
        return new File(dir);
    }

    @Override
    protected void onPostExecute(String path) {
        onSaved(path);
    }

    /**
     * Protected, so a subclass can override it to receive the path on the main thread instead of
     * using the listener.
     */
    protected void onSaved(String path) {
        if (callback != null) {
            callback.onFinish(path);
        }
    }

    public void setCallback(OnSaveListener callback) {
        this.callback = callback;
    }
}
