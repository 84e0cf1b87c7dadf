/*
 * Plays a local video and lets the user pick a clip with a range bar that has start, end and
 * playback-position thumbs, each a tick from 0 to 100 percent of the duration, then exports the
 * clip. onCreate finds the intent's file in MediaStore to fill videoInfo and reads its size and
 * rotation into cutInfo; setupViews then wires the controls. Once the surface exists,
 * surfaceCreated builds the player, starts the thumbnail task, sizes the surface and prepares
 * playback from the start percent; surfaceDestroyed releases the player. Range changes pause
 * playback and queue seeks on a single-thread executor. Save turns the percents into microseconds
 * and runs a CutTask while a CutProgressDialog shows progress.
 */
package com.prisario.photoeditor.videoeditor;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatTextView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.photoeditor.util.MediaScanner;
import com.prisario.photoeditor.photoeditor.util.PhotoEditorUtils;
import com.prisario.photoeditor.videoeditor.rangeview.RangeBar;
import com.lb.library.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoCutActivity extends  AppCompatActivity implements SurfaceHolder.Callback {
    private FrameLayout surfaceLayout;
    private CutProgressDialog progressDialog;
    private RangeBar rangeBar;
    /**
     * Target folder from the intent extra, passed unchanged to CutTask.
     */
    private String saveDir;
    public VideoItem videoInfo;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    public  Drawable thumbnail;
    private LinearLayout loadingLayout;
    private ImageView pointView1, pointView2, pointView3; // loading indicator images
    private TextView startTimeView, endTimeView;
    private MediaPlayer mediaPlayer;

    /**
     * Video width, height and rotation from MediaUtils; used to size the surface, scale the
     * thumbnail frames and set the export's rotation.
     */
    private ClipInfo cutInfo;
    /**
     * Playback position as 0 to 100 percent of the duration, written by progressUpdater and by
     * position-thumb drags.
     */
    public float progress;
    private boolean loadError; // whether the video load failed
    private AppCompatTextView saveView;

    private boolean needSeek = false; // whether to seek to the start position

    private int startPercent = 0; // start position as a percentage of the duration, 0-100
    private int endPercent = 100; // end position as a percentage of the duration, 0-100
    private int pendingPercent = 0; // last position of the progress thumb, as a percentage

    /**
     * Runs the SeekTask instances started from range bar changes off the UI thread, one at a time
     * in the order of the changes. onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() { // updates the progress bar periodically
        @Override
        public void run() {
            if (mediaPlayer == null) {
                return;
            }
            // Playback position as a percent of duration, e.g. 15000 of 60000 ms gives 25. The
            // loop reposts itself every 100 ms and stops once mediaPlayer is null, which onDestroy
            // sets, or when surfaceDestroyed removes it.
            progress = mediaPlayer.getCurrentPosition() * 1f / mediaPlayer.getDuration() * 100;
            // The bar and start label only move while playing, so a paused position set by a drag
            // is not overwritten.
            if (rangeBar != null && mediaPlayer.isPlaying()) {
                updateStartTime();
                rangeBar.setProgress(progress);
            }
            handler.postDelayed(progressUpdater, 100);
        }
    };

    static {
        // Lets AppCompat load vector drawables from resources; this is process-wide and runs once,
        // when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cut);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep the screen awake while playing video

        Intent intent = getIntent();
        Uri path = intent.getData();
        saveDir = intent.getStringExtra("SAVE_DIR_KEY");
        videoInfo = new VideoItem();

        // load the media info from the uri
        String encodedPath = Uri.parse("file://" + path.getPath()).getEncodedPath();
        // Looks up the file by its DATA column in MediaStore's external files table; if no row is
        // found or MediaUtils fails, loadError is set, and setupViews stops after wiring the back
        // button.
        Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
                MediaStore.Files.FileColumns.DATA + "=?", new String[]{encodedPath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));

            videoInfo.setName(name);
            videoInfo.setPath(filePath);
            videoInfo.setDuration(duration);

            try {
                cutInfo = MediaUtils.getVideoInfo(videoInfo);
                loadError = false;
            } catch (Exception e) {
                loadError = true;
            }
        } else {
            loadError = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        setupViews();
    }

    private void setupViews() {
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Returning here skips adding the surface callback, so no player, thumbnail task or range
        // listener is ever set up for a video that failed to load.
        if (videoInfo == null || (videoInfo.getName() == null && videoInfo.getPath() == null) || loadError) {// failed to load the video
            ToastUtil.show(this, R.string.load_error);
            return;
        }

        surfaceLayout = (FrameLayout) findViewById(R.id.surfaceView_layout);
        surfaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        if (needSeek) {
                            // Resumes at the range start after a pause or range edit; for example,
                            // a 60000 ms video with startPercent 25 seeks to 15000 ms.
                            int seekPosition = mediaPlayer.getDuration() * startPercent / 100;
                            mediaPlayer.seekTo(seekPosition);
                        }
                        surfaceLayout.setForeground(null);
                        mediaPlayer.start();
                        needSeek = false;
                    } else {
                        surfaceLayout.setForeground(ContextCompat.getDrawable(VideoCutActivity.this, R.drawable.video_cut_ic_play));
                        mediaPlayer.pause();
                    }
                }
            }
        });
        surfaceLayout.setForeground(null); // foreground not displayed initially

        saveView = (AppCompatTextView) findViewById(R.id.save_layout);
        if (loadError) {// failed to load the video
            saveView.setEnabled(false);
        } else {
            saveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaPlayer == null) {
                        return;
                    }
                    // Refuses to export when getAvailableStorage reports 50 * 1000 * 1000 or less.
                    if (PhotoEditorUtils.getAvailableStorage() <= 50 * 1000 * 1000) {
                        ToastUtil.showLong(VideoCutActivity.this, R.string.space_is_running_out_of);
                        return;
                    }
                    if (mediaPlayer.isPlaying()) {
                        surfaceLayout.setForeground(ContextCompat.getDrawable(VideoCutActivity.this, R.drawable.video_cut_ic_play));
                        mediaPlayer.pause();
                    }
                    // The arithmetic is done on int milliseconds and then scaled to microseconds:
                    // with 60000 ms, start 10 and end 50, startTime is 6000 and endTime 30000, so
                    // the duration is 24,000,000 and startTime becomes 6,000,000.
                    long startTime = mediaPlayer.getDuration() * startPercent / 100;
                    long endTime = mediaPlayer.getDuration() * endPercent / 100;
                    long duration = (endTime - startTime) * 1000;
                    startTime = startTime * 1000;
                    // Any earlier dialog is closed before the reference is replaced, so the export
                    // callbacks only reach the new dialog.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = CutProgressDialog.newInstance();

                    String outputFileName = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(System.currentTimeMillis()) + ".mp4";

                    // The export starts before the dialog is shown; onProgress checks isVisible,
                    // so updates that arrive before the dialog appears are dropped.
                    exportClip(startTime, duration, outputFileName);
                    progressDialog.show(getSupportFragmentManager(), null);
                }
            });
        }

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);

        rangeBar = (RangeBar) findViewById(R.id.rangebar);
        rangeBar.setBackgroundColor(Color.BLACK);
        rangeBar.setStateListener(new RangeBar.StateListener() {
            @Override
            public void onStateChanged() {
                // Any state change from the bar shows the play icon and pauses; pausePlayback also
                // sets needSeek.
                surfaceLayout.setForeground(ContextCompat.getDrawable(VideoCutActivity.this, R.drawable.video_cut_ic_play));
                pausePlayback();
            }
        });

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        rangeBar.setTickCount(100);
        rangeBar.setOnRangeBarChangeListener(new RangeBar.RangeChangeListener() {

            @Override
            public void onRangeChanged(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex,
                                       int positionIndex) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    surfaceLayout.setForeground(ContextCompat.getDrawable(VideoCutActivity.this, R.drawable.video_cut_ic_play));
                    mediaPlayer.pause();
                }

                // The listener tells which thumb moved by comparing indexes with the stored
                // startPercent and endPercent: the end thumb is checked first, then the start
                // thumb, and anything else is a move of the position thumb.
                if (rightThumbIndex != endPercent) {  //end bar is dragging
                    if (rightThumbIndex <= positionIndex) { //end reached the current position
                        pendingPercent = positionIndex;
                        if (mediaPlayer != null) {
                            // Seeks one tick past the position index: in a 60000 ms video, index
                            // 40 seeks to 24600 ms.
                            int seekPosition = mediaPlayer.getDuration() * (positionIndex + 1) / 100;
                            // The single-thread executor applies the seeks off the UI thread, one
                            // after another in the order of the drags.
                            new SeekTask(mediaPlayer, seekPosition).executeOnExecutor(executor);
                        }
                    }
                    // After the end thumb moves, the next play starts from the range start.
                    needSeek = true;
                    endPercent = rightThumbIndex;
                    updateEndTime();
                    return;
                }

                if (leftThumbIndex != startPercent) { //start bar is dragging
                    if (leftThumbIndex >= positionIndex) {// start reached the current position
                        pendingPercent = positionIndex;
                        if (mediaPlayer != null) {
                            int seekPosition = mediaPlayer.getDuration() * positionIndex / 100;
                            new SeekTask(mediaPlayer, seekPosition).executeOnExecutor(executor);
                        }
                    }
                    startPercent = leftThumbIndex;
                    // The start label resets to 0 because elapsed time is counted from the start
                    // thumb, as updateStartTime does.
                    startTimeView.setText(MediaUtils.formatDuration(0));
                    updateEndTime();
                    return;
                }

                // Only a real change of the position thumb counts; clearing needSeek lets the next
                // play continue from the dragged spot, not the range start.
                if (pendingPercent != positionIndex) {
                    needSeek = false;
                    pendingPercent = positionIndex;
                    if (endPercent == rightThumbIndex && startPercent == leftThumbIndex) {//only the position thumb moved
                        if (mediaPlayer != null) {
                            int seekPosition = mediaPlayer.getDuration() * (positionIndex + 1) / 100;
                            new SeekTask(mediaPlayer, seekPosition).executeOnExecutor(executor);
                            progress = mediaPlayer.getCurrentPosition() * 1f / mediaPlayer.getDuration() * 100;
                        }
                        // Refreshes the elapsed-time label from the player position after queueing
                        // the seek.
                        updateStartTime(); //update the elapsed time
                    }
                }
            }
        });

        startTimeView = (TextView) findViewById(R.id.start_time);
        startTimeView.setText(MediaUtils.formatDuration(0));
        endTimeView = (TextView) findViewById(R.id.end_time);
        updateEndTime();

        TextView nameView = (TextView) findViewById(R.id.title_name);
        nameView.setText(videoInfo.getName());

        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        pointView1 = (ImageView) findViewById(R.id.point1);
        pointView2 = (ImageView) findViewById(R.id.point2);
        pointView3 = (ImageView) findViewById(R.id.point3);
        // Starts the loading-dots animation; the thumbnail callback and onDestroy stop it.
        pointHandler.post(pointCycler);
    }

    private void setupPlayer() {
        try {
            // The callback arrives on the task's worker thread, so the view changes inside it go
            // through runOnUiThread.
            ThumbnailTask thumbnailTask = new ThumbnailTask(this, rangeBar, cutInfo, videoInfo, new ThumbnailTask.ThumbnailCallback() {
                @Override
                public void onThumbnailReady(Drawable drawable) {
                    thumbnail = drawable;
                    VideoCutActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                            pointHandler.removeCallbacks(pointCycler);
                            rangeBar.setBackground(thumbnail);
                        }
                    });
                }
            });
            thumbnailTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only configured here, with listeners, data source, audio stream and display;
        // preparePlayer prepares it after the surface has been resized.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                surfaceLayout.setForeground(ContextCompat.getDrawable(VideoCutActivity.this, R.drawable.video_cut_ic_play));
                // pausePlayback is called only while playing. needSeek is set either way, so the
                // next play starts from the range start.
                if (mediaPlayer.isPlaying()) {
                    pausePlayback();
                }
                // needSeek is set either way, so a replay after completion starts from the range
                // start.
                needSeek = true;
                rangeBar.onPlaybackCompleted();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // only the invalid-operation error (-38, 0) keeps saving enabled
                if (what != -38 || extra != 0) {
                    saveView.setEnabled(false);
                }
                return false;
            }
        });
        try {
            // An IOException while setting the source is only printed, and the player is left
            // unprepared.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoInfo.getPath());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void preparePlayer() {
        if (mediaPlayer != null) {
            // The progress loop is posted before preparing; it keeps reposting and only updates
            // the bar while playing.
            handler.post(progressUpdater);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts by itself at the range start once preparation finishes, and
                    // the play icon is cleared.
                    int seekPosition = mediaPlayer.getDuration() * startPercent / 100;
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.start();
                    surfaceLayout.setForeground(null);
                }
            });
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setupPlayer();
        // Resized before prepare so the first frame is drawn at the fitted size; fitSizeByRatio
        // needs surfaceLayout to have been measured.
        updateVideoSize();
        preparePlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player drew into this surface. surfaceCreated builds and starts a new one when the
        // surface comes back.
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void updateVideoSize() {
        if (mediaPlayer == null || surfaceView == null) {
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        int[] currentSize = fitSizeByDimensions(cutInfo.width, cutInfo.height);
        params.width = currentSize[0];
        params.height = currentSize[1];
        surfaceView.setLayoutParams(params);
    }

    public int[] fitSizeByDimensions(int videoWidth, int videoHeight) {
        // Width over height: 1920x1080 gives 1.78, and 1080x1920 gives 0.5625.
        float ratio = videoWidth * 1f / videoHeight;
        return fitSizeByRatio(ratio);
    }

    public int[] fitSizeByRatio(float ratio) {
        int width;
        int height;
        float layoutWidth = surfaceLayout.getWidth();
        float layoutHeight = surfaceLayout.getHeight();

        // For a wide video the layout width is kept: a 1080x800 layout with ratio 1.78 gives
        // 1080x606; otherwise the height is kept first, e.g. ratio 0.5625 gives 450x800.
        if (ratio > 1) {
            width = (int) layoutWidth;
            height = (int) (width / ratio);
        } else {
            height = (int) layoutHeight;
            width = (int) (height * ratio);
            // A near-square video on a narrow layout would end up wider than the layout, so the
            // width is clamped and the height is recomputed from it.
            if (width > layoutWidth) {
                width = (int) layoutWidth;
                height = (int) (width / ratio);
            }
        }
        return new int[]{width, height};
    }

    public void pausePlayback() {
        // Callers must ensure the player exists; the completion and range handlers only call this
        // while a player is set up.
        mediaPlayer.pause();
        needSeek = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            // Unlike pausePlayback, this leaves needSeek alone, so the next tap continues from the
            // paused spot.
            mediaPlayer.pause();
        }
        if (surfaceLayout != null) {
            surfaceLayout.setForeground(ContextCompat.getDrawable(VideoCutActivity.this, R.drawable.video_cut_ic_play));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // The completion listener is cleared before stop so that no completion callback
            // touches the views once destruction has begun.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        pointHandler.removeCallbacks(pointCycler);
        // Stops the executor from taking new SeekTasks; tasks already queued still run.
        executor.shutdown();
    }

    public void updateStartTime() {
        // Shift is the range start in whole seconds: 60000 ms at 25 percent gives 15, so a
        // position of 20000 ms shows 5 seconds.
        int shift = videoInfo.getDuration() * startPercent / 100 / 1000;
        startTimeView.setText(MediaUtils.formatDuration((mediaPlayer.getCurrentPosition() / 1000) - shift));
    }

    public void updateEndTime() {
        // Clip length in whole seconds: 60000 ms with end 50 and start 10 gives 30600 / 1000 = 30,
        // minus 6, which is 24.
        endTimeView.setText(MediaUtils.formatDuration((videoInfo.getDuration() * (endPercent + 1) / 100 / 1000
                - videoInfo.getDuration() * startPercent / 100 / 1000)));
    }

    public void showPointImage(int index) {
        switch (index) {
            case 1:
                pointView1.setImageDrawable(getResources().getDrawable(R.drawable.large_p));
                pointView2.setImageDrawable(getResources().getDrawable(R.drawable.small_p));
                pointView3.setImageDrawable(getResources().getDrawable(R.drawable.small_p));
                break;
            case 2:
                pointView1.setImageDrawable(getResources().getDrawable(R.drawable.small_p));
                pointView2.setImageDrawable(getResources().getDrawable(R.drawable.large_p));
                pointView3.setImageDrawable(getResources().getDrawable(R.drawable.small_p));
                break;
            case 3:
                pointView1.setImageDrawable(getResources().getDrawable(R.drawable.small_p));
                pointView2.setImageDrawable(getResources().getDrawable(R.drawable.small_p));
                pointView3.setImageDrawable(getResources().getDrawable(R.drawable.large_p));
                break;
        }
    }

    /**
     * Starts at 3 so the first run wraps to 1; the dots then cycle 1, 2, 3, with one step every
     * 200 ms.
     */
    int pointStep = 3;
    Handler pointHandler = new Handler();
    Runnable pointCycler = new Runnable() {
        @Override
        public void run() {
            pointStep++;
            if (pointStep > 3) {
                pointStep = 1;
            }
            showPointImage(pointStep);
            pointHandler.postDelayed(pointCycler, 200);
        }
    };

    private void exportClip(long startTime, long duration, String outputFileName) {
        // CutTask gets the rotation from cutInfo and the start and duration in microseconds from
        // the save handler.
        CutTask cutTask = new CutTask(this, videoInfo, cutInfo.rotation, startTime, duration, outputFileName, new VideoCutter.CutListener() {
            @Override
            public void onProgress(int progress) {
                if (progressDialog != null && progressDialog.isVisible()) {
                    progressDialog.updateProgress(progress);
                }
            }

            @Override
            public void onFinished(boolean ok, String resultPath, String outputPath) {
                if (ok) {
                    ToastUtil.show(VideoCutActivity.this, outputPath);
                    // On success the output path is shown and the file is scanned; only after the
                    // scan finishes is the dialog dismissed, result code 4 set and the screen
                    // closed. On failure only the dialog closes.
                    new MediaScanner(getApplicationContext(), outputPath, "video/*", new MediaScanner.ScanListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            setResult(4);
                            finish();
                        }
                    });
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
        // Each export runs on a newly created cached thread pool, with saveDir as the task's only
        // parameter.
        cutTask.executeOnExecutor(Executors.newCachedThreadPool(), saveDir);
    }
}
