/*
 * Zoomable image view running ImageView in MATRIX mode: the scale type a caller sets is only
 * remembered, and update turns it into a base matrix fitting the drawable to the view. The user's
 * zoom and pan live in the Attacher's userMatrix, which the gesture listeners change and update
 * combines with the base matrix into the matrix actually drawn. update runs after each change of
 * drawable, frame, scale type, bounds checking or display matrix, and does nothing until a
 * drawable and a non-zero size are both present.
 */
package com.prisario.photoeditor.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with a pinch, pans with a drag and clicks on a single tap. The gestures are
 * handled in onTouchEvent, so a parent may also hand events to it directly. The user's zoom and pan
 * (the display matrix) stay when the drawable changes.
 */
public class PhotoView extends ImageView {
    private final Attacher attacher = new Attacher();
    private final Matrix baseMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * The scale type callers see; super always holds MATRIX.
     */
    private ScaleType scaleType;
    private boolean checkBounds;
    private boolean touching;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A scale type set through the override while the super constructor runs, e.g. from layout
        // attributes, stays, because this field has no initializer; only otherwise does FIT_CENTER
        // apply.
        if (scaleType == null) scaleType = ScaleType.FIT_CENTER;
        // Calls super directly, since the override ignores MATRIX.
        super.setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The pan is posted after the current zoom, so the image follows the finger in
                // view pixels.
                attacher.userMatrix.postTranslate(-distanceX, -distanceY);
                update();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = attacher.getScale();
                // Keeps the user zoom between 1 and 3: at a zoom of 2.5, a pinch factor of 1.5 is
                // cut to 3 / 2.5 = 1.2.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), 3f / scale));
                attacher.userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                update();
                return true;
            }
        });
    }

    public Attacher getAttacher() {
        return attacher;
    }

    public void setCheckBounds(boolean checkBounds) {
        this.checkBounds = checkBounds;
        update();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Ignored because the view always runs in MATRIX mode itself; this field only chooses the
        // fit to compute.
        if (scaleType == ScaleType.MATRIX) return;
        this.scaleType = scaleType;
        update();
    }

    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        update();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // update needs the new size, so it runs after super has stored the frame.
        boolean changed = super.setFrame(l, t, r, b);
        update();
        return changed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // An up or cancel without a down of its own (a drag ending here) is not a gesture.
        if (action == MotionEvent.ACTION_DOWN) touching = true;
        else if (!touching) return true;
        // Cleared while this event is still passed on, so the detectors see the ending up or
        // cancel.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) touching = false;
        scaleDetector.onTouchEvent(event);
        // While a pinch runs, the gesture detector gets no events, so two fingers do not also pan
        // or tap.
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        return true;
    }

    private void update() {
        Drawable drawable = getDrawable();
        int width = getWidth(), height = getHeight();
        // With no drawable, size or scale type there is nothing to fit; the user matrix is left as
        // it is for later.
        if (drawable == null || width == 0 || height == 0 || scaleType == null) return;
        RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF view = new RectF(0, 0, width, height);
        if (scaleType == ScaleType.CENTER_CROP) {
            // Fills the view and crops the overflow: a 400x200 image in a 300x300 view scales by
            // max(0.75, 1.5) = 1.5 to 600x300 and shifts left by 150.
            float scale = Math.max(width / source.width(), height / source.height());
            baseMatrix.setScale(scale, scale);
            baseMatrix.postTranslate((width - source.width() * scale) / 2, (height - source.height() * scale) / 2);
        } else {
            // Every other scale type fits the whole image, centred.
            baseMatrix.setRectToRect(source, view, Matrix.ScaleToFit.CENTER);
        }
        if (checkBounds) {
            // Centres a side smaller than the view and closes any gap on a larger side.
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(attacher.userMatrix);
            drawMatrix.mapRect(source);
            // In a 300 wide view, an image drawn 600 wide with left at 50 gets max(min(0, -50),
            // 300 - 650) = -50, closing the gap on the left; one drawn 200 wide at left 0 gets 50,
            // which centres it.
            float dx = source.width() <= width ? (width - source.width()) / 2 - source.left
                    : Math.max(Math.min(0, -source.left), width - source.right);
            float dy = source.height() <= height ? (height - source.height()) / 2 - source.top
                    : Math.max(Math.min(0, -source.top), height - source.bottom);
            // The correction goes into the user matrix, so it carries into later gestures.
            attacher.userMatrix.postTranslate(dx, dy);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(attacher.userMatrix);
        setImageMatrix(drawMatrix);
    }

    /**
     * Holds the user's zoom and pan on top of the fit of the scale type.
     */
    public class Attacher {
        private final Matrix userMatrix = new Matrix();

        float getScale() {
            float[] values = new float[9];
            userMatrix.getValues(values);
            // Length of the matrix's first column, so a rotated matrix still yields its scale.
            return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
        }

        public Matrix getDisplayMatrix() {
            // A copy, so changes by a caller reach the view only through setDisplayMatrix.
            return new Matrix(userMatrix);
        }

        /**
         * Null is ignored. The matrix is kept until an image arrives.
         */
        public void setDisplayMatrix(Matrix matrix) {
            if (matrix != null) {
                userMatrix.set(matrix);
                update();
            }
        }
    }
}
