/*
 * Runs a video cut on a background thread. The constructor stores the clip settings, and
 * doInBackground builds a VideoCutter and passes them on, with the output directory taken from the
 * first execute() argument. The activity is held only weakly, so if it has already been collected,
 * no cut happens and the listener gets no callback.
 */
package com.prisario.photoeditor.videoeditor;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 视频裁剪任务
 *
 */

public class CutTask extends AsyncTask<String, Void, String> {
    private final WeakReference<VideoCutActivity> activityRef;
    private VideoItem item;
    private long startTime;
    private long duration;
    private String fileName;
    private int rotation;
    private VideoCutter.CutListener listener;

    public CutTask(VideoCutActivity activity, VideoItem item,int rotation, long startTime, long duration, String fileName, VideoCutter.CutListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.startTime = startTime;
        this.duration = duration;
        this.fileName = fileName;
        this.listener = listener;
        this.item = item;
        this.rotation = rotation;
    }

    @Override
    protected String doInBackground(String... outputDir) {
        VideoCutActivity activity = activityRef.get();
        if (activity != null) {
            VideoCutter cutter = new VideoCutter();
            // The first execute() argument is the output directory.
            cutter.cut(activity, item,rotation, startTime, duration, fileName, listener, outputDir[0]);
        }
        // The result is always null; the outcome reaches the caller only through the listener's
        // callbacks.
        return null;
    }
}
