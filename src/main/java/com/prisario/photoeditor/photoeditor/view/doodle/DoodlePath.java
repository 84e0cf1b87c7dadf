/*
 * A single freehand or shape stroke kept in picture coordinates. The constructor takes copies of
 * pen, shape and colour from the DoodleState and reads its size, so later tool changes leave the
 * stroke as it was. lineTo extends the path and moves the end point, and draw rebuilds the paint
 * each time, letting colour, pen and shape adjust it before drawing either the recorded path or a
 * shape built from the start and end points.
 */
package com.prisario.photoeditor.photoeditor.view.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleBrushColor;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleItem;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodlePen;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleShape;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleState;

/**
 * One stroke in picture coordinates, with the pen, shape, colour and size it was started with.
 */
class DoodlePath implements DoodleItem {
    private final DoodleState doodle;
    private final DoodlePen pen;
    private final DoodleShape shape;
    private DoodleBrushColor color;
    private final float size;
    private final Path path = new Path();
    private final Paint paint = new Paint();
    private final PointF start = new PointF();
    private final PointF end = new PointF();
    private float rotation;
    private boolean selected;

    /**
     * Start and end both begin at the down point, so a stroke without moves still has a defined
     * shape.
     */
    DoodlePath(DoodleState doodle, float x, float y) {
        this.doodle = doodle;
        pen = doodle.getPen().copy();
        shape = doodle.getShape().copy();
        color = doodle.getColor().copy();
        size = doodle.getSize();
        start.set(x, y);
        end.set(x, y);
        path.moveTo(x, y);
    }

    void lineTo(float x, float y) {
        end.set(x, y);
        path.lineTo(x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        // Resetting first keeps settings from a previous draw's colour, pen or shape out of this
        // one.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(size);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Colour, pen and shape adjust the paint in this order, so for a property set by more than
        // one the later setting wins.
        color.draw(this, paint);
        pen.drawItem(this, paint);
        shape.drawItem(this, paint);
        // Hand-written and non-ShapeType shapes draw every recorded point; other ShapeType shapes
        // build a path from start, end and stroke size on each draw, so only the first and last
        // points count.
        canvas.drawPath(shape == ShapeType.HAND_WRITE || !(shape instanceof ShapeType) ? path
                : ((ShapeType) shape).createPath(start.x, start.y, end.x, end.y, size), paint);
    }

    @Override
    public DoodleState getDoodle() {
        return doodle;
    }

    @Override
    public void setColor(DoodleBrushColor color) {
        this.color = color;
    }

    @Override
    public DoodleBrushColor getColor() {
        return color;
    }

    @Override
    public DoodleShape getShape() {
        return shape;
    }

    @Override
    public float getSize() {
        return size;
    }

    @Override
    public void moveTo(float x, float y) {
        // Shifts everything by the offset from the start point, so the start lands on (x, y):
        // start (10, 10) moved to (15, 30) shifts the path by (5, 20).
        float dx = x - start.x;
        float dy = y - start.y;
        path.offset(dx, dy);
        start.offset(dx, dy);
        end.offset(dx, dy);
    }

    @Override
    public float getX() {
        return start.x;
    }

    @Override
    public float getY() {
        return start.y;
    }

    @Override
    public void setY(float y) {
        // Keeps x and moves only vertically, through moveTo.
        moveTo(start.x, y);
    }

    @Override
    public PointF getPosition() {
        // Returns the internal start point itself, not a copy.
        return start;
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public void drawSelection(Canvas canvas) {
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void select() {
        selected = true;
    }

    @Override
    public void deselect() {
        selected = false;
    }
}
