package com.prisario.photoeditor.view.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.prisario.photoeditor.puzzle.editor.free.TemplateItem;

/**
 * One photo on a StickerView: its drawable, shown center-cropped in a box of the template's ratio,
 * and the matrix that maps the box onto the view.
 */
public class StickerTransform {
    private final Matrix matrix = new Matrix();
    private boolean placed;
    private Drawable drawable;
    private StickerHelper.Listener listener;
    StickerView view;
    TemplateItem template;

    public void setListener(StickerHelper.Listener listener) {
        this.listener = listener;
    }

    StickerHelper.Listener getListener() {
        return listener;
    }

    /**
     * The live matrix: changes made to it show after refresh().
     */
    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * A null matrix is ignored. A matrix set here is not replaced by the template placement.
     */
    public void setMatrix(Matrix matrix) {
        if (matrix != null) {
            this.matrix.set(matrix);
            placed = true;
            refresh();
        }
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        place();
        refresh();
    }

    public void refresh() {
        if (view != null) {
            view.invalidate();
        }
    }

    float getBoxWidth() {
        return drawable == null ? 0 : Math.max(drawable.getIntrinsicWidth(), 1);
    }

    float getBoxHeight() {
        if (drawable == null) return 0;
        float ratio = template == null ? 0 : template.getRatio();
        return ratio > 0 ? getBoxWidth() * ratio : Math.max(drawable.getIntrinsicHeight(), 1);
    }

    public PointF getCenter() {
        float[] point = {getBoxWidth() / 2, getBoxHeight() / 2};
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /**
     * Places the box from the template once both the drawable and the view size are known.
     */
    void place() {
        if (placed || drawable == null || view == null || view.getWidth() == 0 || template == null) return;
        float scale = view.getWidth() * template.getWidth() / getBoxWidth();
        matrix.setTranslate(-getBoxWidth() / 2, -getBoxHeight() / 2);
        matrix.postScale(scale, scale);
        matrix.postRotate(template.getRotate());
        matrix.postTranslate(view.getWidth() * template.getCenterX(), view.getHeight() * template.getCenterY());
        placed = true;
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (drawable == null || !matrix.invert(inverse)) return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= getBoxWidth() && point[1] <= getBoxHeight();
    }

    void draw(Canvas canvas) {
        if (drawable == null) return;
        float boxWidth = getBoxWidth(), boxHeight = getBoxHeight();
        float imageHeight = Math.max(drawable.getIntrinsicHeight(), 1);
        float scale = Math.max(1, boxHeight / imageHeight);
        float width = boxWidth * scale, height = imageHeight * scale;
        canvas.save();
        canvas.concat(matrix);
        canvas.clipRect(0, 0, boxWidth, boxHeight);
        drawable.setBounds((int) ((boxWidth - width) / 2), (int) ((boxHeight - height) / 2),
                (int) ((boxWidth + width) / 2), (int) ((boxHeight + height) / 2));
        drawable.draw(canvas);
        canvas.restore();
    }
}
