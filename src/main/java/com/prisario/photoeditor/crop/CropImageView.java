/*
 * The view keeps cropRect in bitmap pixels and maps it to the screen through scale and the two
 * offsets, which updateMatrix computes so the bitmap fits inside a 16dp margin. Setting a bitmap,
 * a ratio or a flip or rotation ends in resetCropRect, which calls updateMatrix. Touch events turn
 * view coordinates back into bitmap pixels before the frame is moved or resized.
 * getCroppedImageAsync captures the bitmap and frame, cuts the crop on BackgroundTask and posts
 * the result to the listener on the main looper.
 */
package com.prisario.photoeditor.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.prisario.photoeditor.concurrent.BackgroundTask;

/**
 * Shows a picture fitted into the view with a crop frame that is moved by dragging inside it and
 * resized by dragging a corner, free or at a fixed aspect ratio. Rotation and flips apply to the
 * picture; the crop is taken from it at full resolution.
 */
public class CropImageView extends View {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    /** Crop frame in bitmap pixels. */
    private final RectF cropRect = new RectF();
    private final float density;
    private Bitmap bitmap;
    private OnCropImageCompleteListener listener;
    private boolean fixedAspectRatio;
    private int aspectX = 1;
    private int aspectY = 1;
    /**
     * Bitmap-to-view factor set by updateMatrix; it stays 1 until the view has been given a size.
     */
    private float scale = 1;
    /**
     * offsetX and offsetY give the view position of the bitmap's top-left corner, used both for
     * drawing and for mapping touches.
     */
    private float offsetX;
    private float offsetY;
    /** 0 none, 1 move, 2..5 corner left-top, right-top, right-bottom, left-bottom. */
    private int touchMode;
    /**
     * lastX and lastY hold the previous touch in bitmap pixels, which is how move deltas are
     * measured.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropRect();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetCropRect();
    }

    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        resetCropRect();
    }

    public void rotateImage(int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        transform(m);
    }

    public void flipImageVertically() {
        Matrix m = new Matrix();
        m.postScale(1, -1);
        transform(m);
    }

    public void flipImageHorizontally() {
        Matrix m = new Matrix();
        m.postScale(-1, 1);
        transform(m);
    }

    private void transform(Matrix m) {
        if (bitmap != null) {
            // createBitmap with the matrix makes a new rotated or flipped bitmap whose sides can
            // swap (90 degrees turns 400x300 into 300x400), so the frame is reset afterwards.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            resetCropRect();
        }
    }

    /**
     * Crops on a background thread and delivers the result on the UI thread.
     */
    public void getCroppedImageAsync() {
        // Captured on the calling thread, so later changes to bitmap or cropRect do not affect
        // this crop.
        final Bitmap source = bitmap;
        final RectF rect = new RectF(cropRect);
        final Handler handler = new Handler(Looper.getMainLooper());
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap result = null;
                if (source != null) {
                    // The frame is rounded and clamped to the bitmap: for a frame from 10.4 to
                    // 210.6 on a bitmap 200 wide, left is 10 and width is 200 - 10, which is 190.
                    int left = Math.max(0, Math.round(rect.left));
                    int top = Math.max(0, Math.round(rect.top));
                    int width = Math.min(source.getWidth(), Math.round(rect.right)) - left;
                    int height = Math.min(source.getHeight(), Math.round(rect.bottom)) - top;
                    // An empty frame leaves result null, and that null is still delivered inside a
                    // CropResult.
                    if (width > 0 && height > 0) {
                        result = Bitmap.createBitmap(source, left, top, width, height);
                    }
                }
                final CropResult cropResult = new CropResult(result);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // listener is read when the posted task runs, so whichever listener is set
                        // at that moment receives the result.
                        if (listener != null) {
                            listener.onCropImageComplete(CropImageView.this, cropResult);
                        }
                    }
                });
            }
        });
    }

    /** The whole picture, or the largest centred frame of the fixed ratio. */
    private void resetCropRect() {
        if (bitmap == null) {
            return;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (fixedAspectRatio) {
            // With ratio 16/9 on a 1000x1000 bitmap, 1 > 1.78 is false, so h becomes 1000 / 1.78 =
            // 562.5 and top becomes 218.75.
            float ratio = (float) aspectX / aspectY;
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        float left = (bitmap.getWidth() - w) / 2;
        float top = (bitmap.getHeight() - h) / 2;
        cropRect.set(left, top, left + w, top + h);
        updateMatrix();
    }

    private void updateMatrix() {
        // Before layout the width is 0; onSizeChanged calls this method again once the size is
        // known.
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        float margin = 16 * density;
        // Example: a 1080x1080 view at density 3 has a margin of 48, so a 2000x1000 bitmap gets
        // scale min(984/2000, 984/1000) = 0.492, offsetX 48 and offsetY 294.
        scale = Math.min((getWidth() - 2 * margin) / bitmap.getWidth(), (getHeight() - 2 * margin) / bitmap.getHeight());
        offsetX = (getWidth() - bitmap.getWidth() * scale) / 2;
        offsetY = (getHeight() - bitmap.getHeight() * scale) / 2;
        matrix.setScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, paint);
        // Maps the frame's corners from bitmap pixels to view pixels.
        float l = offsetX + cropRect.left * scale;
        float t = offsetY + cropRect.top * scale;
        float r = offsetX + cropRect.right * scale;
        float b = offsetY + cropRect.bottom * scale;
        float right = offsetX + bitmap.getWidth() * scale;
        float bottom = offsetY + bitmap.getHeight() * scale;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        // Four dim bands cover the bitmap outside the frame: full-width bands above and below,
        // then bands to the left and right between them.
        canvas.drawRect(offsetX, offsetY, right, t, paint);
        canvas.drawRect(offsetX, b, right, bottom, paint);
        canvas.drawRect(offsetX, t, l, b, paint);
        canvas.drawRect(r, t, right, b, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(2 * density);
        canvas.drawRect(l, t, r, b, paint);
        float handle = 4 * density;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(l, t, handle, paint);
        canvas.drawCircle(r, t, handle, paint);
        canvas.drawCircle(r, b, handle, paint);
        canvas.drawCircle(l, b, handle, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // Touch position in bitmap pixels.
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The slop is 24dp expressed in bitmap pixels, so the grab area has the same size
                // on screen at any scale.
                float slop = 24 * density / scale;
                float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                        {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
                // A touch inside the frame means move; the corner loop then overrides that, and
                // where grab areas overlap the later corner wins.
                touchMode = cropRect.contains(x, y) ? 1 : 0;
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(x - corners[i][0]) < slop && Math.abs(y - corners[i][1]) < slop) {
                        touchMode = 2 + i;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    // The step is clamped so the frame stays inside the bitmap: with left at 5, a
                    // drag of -20 moves the frame only -5.
                    float dx = Math.max(-cropRect.left, Math.min(x - lastX, bitmap.getWidth() - cropRect.right));
                    float dy = Math.max(-cropRect.top, Math.min(y - lastY, bitmap.getHeight() - cropRect.bottom));
                    cropRect.offset(dx, dy);
                } else if (touchMode > 1) {
                    resizeCorner(touchMode - 2, x, y);
                }
                invalidate();
                break;
            default:
                // UP, CANCEL and any other action end the gesture.
                touchMode = 0;
        }
        // The position is stored for every action, so the first MOVE is measured from the DOWN
        // point.
        lastX = x;
        lastY = y;
        return true;
    }

    /** Moves the given corner to (x, y) while the opposite corner stays. */
    private void resizeCorner(int corner, float x, float y) {
        // The dragged corner decides which sides move; the anchor is the opposite corner, and maxW
        // and maxH are the room from it to the bitmap edge.
        boolean left = corner == 0 || corner == 3;
        boolean top = corner == 0 || corner == 1;
        float anchorX = left ? cropRect.right : cropRect.left;
        float anchorY = top ? cropRect.bottom : cropRect.top;
        float maxW = left ? anchorX : bitmap.getWidth() - anchorX;
        float maxH = top ? anchorY : bitmap.getHeight() - anchorY;
        // The minimum side is 32dp in bitmap pixels, and this floor is applied last, so it takes
        // precedence over maxW and maxH.
        float min = 32 * density / scale;
        float w = Math.max(min, Math.min(maxW, Math.abs(x - anchorX)));
        float h = Math.max(min, Math.min(maxH, Math.abs(y - anchorY)));
        if (fixedAspectRatio) {
            float ratio = (float) aspectX / aspectY;
            // With a fixed ratio, w is raised to cover h * ratio and then capped by the room in
            // both directions: ratio 2, w 100 and h 80 give w 160 if the room allows, and h
            // becomes 80.
            w = Math.min(Math.max(w, h * ratio), Math.min(maxW, maxH * ratio));
            h = w / ratio;
        }
        cropRect.set(left ? anchorX - w : anchorX, top ? anchorY - h : anchorY,
                left ? anchorX : anchorX + w, top ? anchorY : anchorY + h);
    }
}
