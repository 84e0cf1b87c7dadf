/*
 * Glide bitmap transformation that can filter an image and then flip and rotate it. When a filter
 * is set, ImageRenderer produces the filtered bitmap. Vertical flip, horizontal flip and rotation
 * are then post-concatenated onto one Matrix, in that order. Each flag is one-shot and resets
 * after it is applied, while the matrix is kept, so every later transform reapplies everything
 * accumulated so far. The disk cache key combines the filter class name with the current flags.
 */
package com.prisario.photoeditor.puzzle.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.prisario.photoeditor.filter.ImageRenderer;
import com.prisario.photoeditor.filter.base.FilterItem;

import java.security.MessageDigest;

public class FilterTransformation extends BitmapTransformation {
    private Context context;
    private FilterItem filter;
    /**
     * A single renderer is created per instance and reused by every transform call on it.
     */
    private final ImageRenderer imageRenderer;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private int rotation;
    /**
     * Created lazily and never reset, so flips and rotations pile up across calls.
     */
    private Matrix matrix;

    public FilterTransformation(Context context, FilterItem filterItem) {
        this.context = context;
        this.filter = filterItem;
        this.imageRenderer = new ImageRenderer(this.context);
    }

    public void setFilter(FilterItem filterItem) {
        this.filter = filterItem;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        Bitmap result = bitmap;
        if (this.filter != null) {
            this.imageRenderer.setImage(bitmap);
            this.imageRenderer.setFilter(this.filter);
            result = this.imageRenderer.getFilteredBitmap();
        }

        // A non-null matrix alone is enough to enter this block, so an earlier flip or rotation is
        // applied again even when no flag is set now.
        if (this.flipHorizontal || this.flipVertical || this.rotation != 0 || this.matrix != null) {
            if (this.matrix == null) {
                this.matrix = new Matrix();
            }
            if (this.flipVertical) {
                this.matrix.postScale(1.0f, -1.0f);
                // Clearing the flag here stops the same flip from being added to the matrix again
                // on the next call.
                this.flipVertical = false;
            }
            if (this.flipHorizontal) {
                this.matrix.postScale(-1.0f, 1.0f);
                this.flipHorizontal = false;
            }
            if (this.rotation != 0) {
                // Matrix.postRotate takes degrees. For example, 90 turns a 400x300 result into a
                // 300x400 bitmap.
                this.matrix.postRotate(this.rotation);
                this.rotation = 0;
            }
            // The final argument turns on bilinear filtering while the bitmap is scaled or
            // rotated.
            return Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), this.matrix, true);
        }
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key uses only the filter's simple class name, so two filters of the same class
        // produce the same key whatever their settings.
        messageDigest.update(("GpuFilterTransformation-" + (this.filter == null ? "Null" : this.filter.getClass().getSimpleName()) + this.flipHorizontal + this.flipVertical + this.rotation).getBytes(CHARSET));
    }
}
