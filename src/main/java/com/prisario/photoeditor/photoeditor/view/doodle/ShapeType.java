/*
 * Stroke shapes for the doodle view: drawItem only sets the stroke style, and createPath builds
 * the geometry from the start point, the end point and the stroke width. HAND_WRITE, LINE and
 * ARROW all take the default branch, so createPath gives them a straight segment, with head lines
 * added for ARROW. The constants keep no state, so copy returns the constant itself.
 */
package com.prisario.photoeditor.photoeditor.view.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleItem;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleShape;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleState;

/**
 * Outline of a stroke: the free hand path, or a figure spanned from the start to the end point.
 */
public enum ShapeType implements DoodleShape {
    HAND_WRITE, LINE, HOLLOW_ROUND_RECT, HOLLOW_OVAL, ARROW;

    @Override
    public void draw(Canvas canvas, DoodleState doodle) {
    }

    @Override
    public void drawItem(DoodleItem doodleItem, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public DoodleShape copy() {
        return this;
    }

    /** The figure from (sx, sy) to (ex, ey) for a stroke of the given width. */
    Path createPath(float sx, float sy, float ex, float ey, float size) {
        Path path = new Path();
        // Normalised so the rectangle is valid whichever way the drag went: from (50, 80) to (10,
        // 20) gives left 10, top 20, right 50, bottom 80.
        RectF rect = new RectF(Math.min(sx, ex), Math.min(sy, ey), Math.max(sx, ex), Math.max(sy, ey));
        switch (this) {
            case HOLLOW_ROUND_RECT:
                // The corner radius grows with the stroke: width 5 gives radius 10.
                path.addRoundRect(rect, size * 2, size * 2, Path.Direction.CW);
                break;
            case HOLLOW_OVAL:
                path.addOval(rect, Path.Direction.CW);
                break;
            default:
                path.moveTo(sx, sy);
                path.lineTo(ex, ey);
                if (this == ARROW) {
                    // Direction of the shaft; each head line leaves the tip at 150 degrees to
                    // either side of it, pointing back along the shaft. With size 5 a head line is
                    // 20 long, so for a rightward shaft it ends at (ex - 17.3, ey - 10) and (ex -
                    // 17.3, ey + 10).
                    double angle = Math.atan2(ey - sy, ex - sx);
                    float head = size * 4;
                    for (double side : new double[]{-Math.PI * 5 / 6, Math.PI * 5 / 6}) {
                        path.moveTo(ex, ey);
                        path.lineTo(ex + head * (float) Math.cos(angle + side), ey + head * (float) Math.sin(angle + side));
                    }
                }
        }
        return path;
    }
}
