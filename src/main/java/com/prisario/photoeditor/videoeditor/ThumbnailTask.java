/*
 * Builds a filmstrip image for the range bar background from frames of the video. doInBackground
 * calls loadThumbnail, which calls composeThumbnailFile; that takes evenly spaced frames from
 * extractFrames, joins them left to right, writes the strip as a JPEG and returns its path.
 * loadThumbnail decodes the file again and hands the drawable to the callback, but only while the
 * activity is still alive. The bar's size is read in the constructor, and the callback runs on the
 * background thread.
 */
package com.prisario.photoeditor.videoeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;

import com.prisario.photoeditor.videoeditor.rangeview.RangeBar;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailTask extends AsyncTask<Void, Void, Void> {
    /**
     * Held weakly so the running task does not keep a closed activity alive; loadThumbnail checks
     * it before calling back.
     */
    private final WeakReference<VideoCutActivity> activityRef;

    private final int barHeight, barWidth;
    private ClipInfo cutInfo;
    private VideoItem videoInfo;
    private ThumbnailCallback callback;

    public ThumbnailTask(VideoCutActivity activity, RangeBar rangeBar, ClipInfo cutInfo, VideoItem videoInfo, ThumbnailCallback callback) {
        activityRef = new WeakReference<>(activity);
        // The bar's size is read once, on the constructing thread, so the background work never
        // touches the view.
        barHeight = rangeBar.getHeight();
        barWidth = rangeBar.getWidth();
        this.cutInfo = cutInfo;
        this.videoInfo = videoInfo;
        this.callback = callback;
    }

    protected Void loadThumbnail(Void... params) {
        String filePath = composeThumbnailFile();
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // When the file can't be decoded, nothing is delivered and the caller's loading state
        // stays as it is.
        if (bitmap != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            VideoCutActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Runs on the AsyncTask worker thread, so the callback must move any view work to
                // the UI thread itself.
                callback.onThumbnailReady(bitmapDrawable);
            }
        }
        return null;
    }

    public String composeThumbnailFile(){
        List<Bitmap> bitmaps = extractFrames();
        if (bitmaps == null || bitmaps.isEmpty())
            return null;

        // Each mergeBitmaps call returns a new, wider bitmap: three frames 177 px wide grow to 354
        // px and then to 531 px.
        Bitmap target = bitmaps.get(0);
        for (int i = 1; i < bitmaps.size(); i++) {
            target = mergeBitmaps(target, bitmaps.get(i));
        }

        String filePath = Environment.getExternalStorageDirectory() + "/changle";
        try {
            FileOutputStream os = new FileOutputStream(filePath);
            // Written as a JPEG at quality 25, then read back in loadThumbnail.
            target.compress(Bitmap.CompressFormat.JPEG, 25, os);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // After the write, the strip and every frame are recycled, so only the file on disk
            // holds the result.
            target.recycle();
            for (Bitmap bitmap : bitmaps) {
                bitmap.recycle();
            }
        }
        return filePath;
    }

    public List<Bitmap> extractFrames() {
        List<Bitmap> bitmaps = new ArrayList<>();
        String videoPath = videoInfo.getPath();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int duration; // millisecond
        try {
            retriever.setDataSource(videoPath);
            // Duration is in milliseconds; if the source or metadata can't be read, the list comes
            // back empty and composeThumbnailFile returns null.
            duration = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return bitmaps;
        }
        if (duration == 0) {// can't extract duration
            return bitmaps;
        }
        int videoHeight = cutInfo.height;
        int videoWidth = cutInfo.width;
        if (videoHeight == 0 || videoWidth == 0) {
            return bitmaps;
        }
        // For a 1920x1080 video on a 1000x100 bar: scale 0.0926, frameWidth 177, targetCount 5; a
        // 60000 ms video gives sep 12000, and since the loop includes the end, frames are taken at
        // 0, 12000 and so on up to 60000, six in all.
        float scale = barHeight * 1.0f / videoHeight; //scale frames to the bar height
        int frameWidth = (int) (videoWidth * scale);
        int targetCount = barWidth / frameWidth;//how many frames the bar can display
        int sep = duration / targetCount;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        for (int i = 0; i <= duration; i += sep) {
            // getFrameAtTime takes microseconds, hence the factor of 1000; OPTION_CLOSEST_SYNC
            // takes the nearest sync frame, and times that give no frame are skipped.
            Bitmap frame = retriever.getFrameAtTime(i * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame != null) {
                // Each frame is scaled by the shared matrix, and the full-size original is
                // recycled straight away to limit memory.
                Bitmap scaledFrame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, false);
                bitmaps.add(scaledFrame);
                frame.recycle();
            }
        }
        return bitmaps;
    }

    private Bitmap mergeBitmaps(Bitmap left, Bitmap right) {
        // The height comes from the left bitmap; every frame uses the same scale, so heights match
        // when the source frames share one size.
        Bitmap merged = Bitmap.createBitmap(left.getWidth() + right.getWidth(), left.getHeight(), left.getConfig());
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(left, new Matrix(), null);
        // The right bitmap is drawn at x equal to the left one's width, so the frames sit edge to
        // edge.
        canvas.drawBitmap(right, left.getWidth(), 0, null);
        return merged;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return loadThumbnail(params);
    }

    public interface ThumbnailCallback {
        public void onThumbnailReady(Drawable drawable);
    }
}
