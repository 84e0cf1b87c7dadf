/*
 * Base for anything laid over a picture: subclasses supply size and drawing, while this class
 * keeps one matrix from sticker-local to view coordinates and uses it to map corners and centre
 * and to hit-test touches by mapping them back.
 */
package com.prisario.photoeditor.photoeditor.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Something drawn over the picture of a StickerView, placed by its matrix (view coordinates).
 */
public abstract class Sticker {

    private final Matrix matrix = new Matrix();
    /**
     * Scratch buffer reused by getMappedCenterPoint and contains; each reads it before returning,
     * so a later call may overwrite it.
     */
    private final float[] point = new float[2];

    public abstract void draw(Canvas canvas);

    public abstract int getWidth();

    public abstract int getHeight();

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        // Copies the values, so the caller can go on reusing its matrix, as StickerView does with
        // moveMatrix.
        this.matrix.set(matrix);
    }

    /** The four corners in view coordinates: left-top, right-top, left-bottom, right-bottom. */
    public float[] getMappedBoundPoints() {
        float[] points = {0, 0, getWidth(), 0, 0, getHeight(), getWidth(), getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    public PointF getMappedCenterPoint() {
        point[0] = getWidth() / 2f;
        point[1] = getHeight() / 2f;
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    public float getCurrentScale() {
        // Mapping a radius of 1 gives the scale factor whatever the rotation, e.g. 2 after a
        // uniform scale of 2.
        return matrix.mapRadius(1f);
    }

    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        point[0] = x;
        point[1] = y;
        // Mapping the touch back into local coordinates makes the test a plain rectangle check
        // even for a rotated sticker.
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= getWidth() && point[1] <= getHeight();
    }
}
