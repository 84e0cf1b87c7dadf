/*
 * Drawable that draws one bitmap through a matrix recomputed on every bounds change, in the manner
 * of ImageView scale types. The constructor sets center crop. draw clips to the bounds, so
 * whatever the matrix pushes outside them is hidden.
 */
package com.prisario.photoeditor.puzzle.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ScaleTypeBitmapDrawable extends Drawable {
    private Bitmap bitmap;
    private Matrix matrix;
    private Paint paint;
    private ImageView.ScaleType scaleType;

    public ScaleTypeBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.matrix = new Matrix();
        this.scaleType = ImageView.ScaleType.CENTER_CROP;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving and restoring keeps the clip from leaking into later drawing on the same canvas.
        canvas.save();
        canvas.clipRect(getBounds());
        canvas.drawBitmap(this.bitmap, this.matrix, this.paint);
        canvas.restore();
    }

    @Override
    public int getOpacity() {
        // Reported as transparent regardless of bitmap content.
        return PixelFormat.TRANSPARENT;
    }

    @Override
    protected void onBoundsChange(Rect rect) {
        int width = this.bitmap.getWidth();
        int height = this.bitmap.getHeight();
        // Scale types other than the three handled below leave the matrix as identity after this
        // reset.
        this.matrix.reset();
        if (this.scaleType == ImageView.ScaleType.CENTER_CROP) {
            float dy = 0.0f;
            float scale;
            float dx;
            // Cross-multiplying compares aspect ratios without dividing. For a 200x100 bitmap in
            // 100x100 bounds, 10000 × 2 is greater than 10000, so the scale is 1.0 and dx is -50,
            // which shifts the image left to show its middle half.
            if (rect.height() * width > rect.width() * height) {
                scale = ((float) rect.height()) / height;
                dx = (rect.width() - width * scale) * 0.5f;
            } else {
                scale = ((float) rect.width()) / width;
                dy = (rect.height() - height * scale) * 0.5f;
                dx = 0.0f;
            }
            this.matrix.setScale(scale, scale);
            // Adding 0.5 before the int cast rounds non-negative offsets to the nearest pixel and
            // truncates negative ones toward zero.
            this.matrix.postTranslate(rect.left + (int) (dx + 0.5f), rect.top + (int) (dy + 0.5f));
        } else if (this.scaleType == ImageView.ScaleType.CENTER) {
            float dx = (rect.width() - width) * 0.5f;
            float dy = (rect.height() - height) * 0.5f;
            this.matrix.setTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        } else if (this.scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            float scale;
            // Bitmaps that already fit are not enlarged; larger ones shrink by the tighter ratio
            // so both sides fit.
            if (width <= rect.width() && height <= rect.height()) {
                scale = 1.0f;
            } else {
                scale = Math.min(((float) rect.width()) / width, ((float) rect.height()) / height);
            }
            float dx = (int) ((rect.width() - width * scale) * 0.5f + 0.5f);
            float dy = (int) ((rect.height() - height * scale) * 0.5f + 0.5f);
            this.matrix.setScale(scale, scale);
            this.matrix.postTranslate(dx, dy);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filter act through the shared paint on the next draw.
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
