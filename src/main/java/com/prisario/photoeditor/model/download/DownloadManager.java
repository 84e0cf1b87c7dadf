/*
 * Tracks each URL's download state and fetches files on a pool of two threads that is created when
 * first needed. Only waiting and running downloads are stored in states. Once a fetch ends, the
 * entry is removed and getState falls back to whether the final file exists. Worker threads report
 * through dispatch, which posts to the main looper and looks up the listener only when the message
 * runs, so whichever listener is registered at that moment gets the event.
 */
package com.prisario.photoeditor.model.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import photo.view.hd.gallery.activity.base.MyApplication;

/**
 * Downloads files over HTTP into the app's "download" folder, one file per URL. States: 0 not
 * downloaded, 1 waiting, 2 downloading, 3 downloaded. Each URL has one listener, called on the UI
 * thread.
 */
public class DownloadManager {

    /**
     * Holds only the values 1 and 2; 0 and 3 are never stored.
     */
    private static final Map<String, Integer> states = new HashMap<>();
    private static final Map<String, DownloadListener> listeners = new HashMap<>();
    private static ExecutorService executor;

    public static synchronized int getState(String url) {
        Integer state = states.get(url);
        if (state != null) {
            return state;
        }
        return new File(getFilePath(url)).isFile() ? 3 : 0;
    }

    /** The local file of the URL, named after its host and path. */
    public static String getFilePath(String url) {
        File dir = new File(MyApplication.instance.getFilesDir(), "download");
        // Drops the scheme, then turns every character other than letters, digits, underscore, dot
        // and hyphen into _. For example, host h.io with path /font/Z.ttf becomes h.io_font_Z.ttf.
        // URLs that differ only in scheme or in replaced characters share a file.
        return new File(dir, url.replaceFirst("^\\w+://", "").replaceAll("[^\\w.-]", "_")).getAbsolutePath();
    }

    public static synchronized void addListener(String url, DownloadListener listener) {
        listeners.put(url, listener);
    }

    public static synchronized void clearListeners() {
        listeners.clear();
    }

    public static synchronized void release() {
        listeners.clear();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /** A second request for a URL that is waiting or downloading only replaces the listener. */
    public static synchronized void download(final String url, DownloadListener listener) {
        // Set before the state check, so a repeated request still moves events to the new
        // listener.
        listeners.put(url, listener);
        int state = getState(url);
        // States 0 and 3 both fall through, so an already downloaded URL is fetched again.
        if (state == 1 || state == 2) {
            return;
        }
        states.put(url, 1);
        if (executor == null) {
            // Created on demand, including again after release has shut the previous pool down.
            executor = Executors.newFixedThreadPool(2);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setState(url, 2);
                dispatch(url, -1, 0, false);
                boolean success = fetch(url);
                // Removed before the end event is posted, so inside onDownloadEnd getState reports
                // 3 or 0 based on the file.
                synchronized (DownloadManager.class) {
                    states.remove(url);
                }
                dispatch(url, -2, 0, success);
            }
        });
    }

    private static synchronized void setState(String url, int state) {
        states.put(url, state);
    }

    private static boolean fetch(String url) {
        File file = new File(getFilePath(url));
        // Bytes go to a .tmp sibling and are renamed only when complete, so getState never counts
        // a partial file as downloaded.
        File temp = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the server sends no length, and it is passed on to listeners as
            // total unchanged.
            long total = connection.getContentLength();
            long current = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    dispatch(url, current, total, false);
                }
            }
            return temp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Removes a partial file after any failure. After a successful rename the temp file no
            // longer exists.
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** current -1 reports the start, -2 the end, other values the progress. */
    private static void dispatch(final String url, final long current, final long total, final boolean success) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener;
                synchronized (DownloadManager.class) {
                    listener = listeners.get(url);
                }
                if (listener == null) {
                    return;
                }
                // read returns at least one byte per loop, so progress values start at 1 and never
                // clash with the -1 and -2 markers.
                if (current == -1) {
                    listener.onDownloadStart(url);
                } else if (current == -2) {
                    listener.onDownloadEnd(url, success);
                } else {
                    listener.onDownloadProgress(url, current, total);
                }
            }
        });
    }
}
