/*
 * Shows image paths as a slideshow on the UI thread. Attaching posts run, and each run decodes the
 * next path downsampled to the longer screen side, redraws, and schedules itself again. Detaching
 * removes the pending run. setDataSource must come before attaching: with no paths, run returns
 * without rescheduling, and the show never starts.
 */
package photo.view.hd.gallery.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

import photo.view.hd.gallery.mediaset.PhotoDataSource;
import photo.view.hd.gallery.tool.MediaUtils;

/**
 * Shows the pictures of its data source one after another, each for a few seconds, fitted to the
 * view.
 */
public class SlideShowView extends View implements Runnable {
    private static final int DELAY_MS = 3000;

    private ArrayList<String> paths = new ArrayList<>();
    /**
     * Starts at -1 so that the first run shows index 0.
     */
    private int index = -1;
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();

    public SlideShowView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setDataSource(PhotoDataSource dataSource) {
        paths = dataSource.getImagePaths();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the cycle; index is kept, so a later attach resumes at the next picture.
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    /** Shows the next picture and plans the one after. */
    @Override
    public void run() {
        if (paths.isEmpty()) {
            return;
        }
        // Wraps around: with 3 paths the order is 0, 1, 2, 0.
        index = (index + 1) % paths.size();
        String path = paths.get(index);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        int max = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        options.inSampleSize = MediaUtils.sampleSize(options, max);
        options.inJustDecodeBounds = false;
        // An unreadable file gives null; onDraw then draws only the background, and the cycle goes
        // on.
        bitmap = BitmapFactory.decodeFile(path, options);
        invalidate();
        postDelayed(this, DELAY_MS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // A fit scale: a 1000x500 bitmap in a 1080x1920 view takes min(1.08, 3.84) = 1.08, so it
        // is drawn 1080x540 with its top at (1920-540)/2 = 690.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        bounds.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
        canvas.drawBitmap(bitmap, null, bounds, paint);
    }
}
