package com.prisario.photoeditor.photoeditor.view.doodle;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns gestures into strokes: a drag draws one stroke, added to the view when the finger lifts;
 * a tap leaves a dot.
 */
public class TouchHandler extends GestureDetector.SimpleOnGestureListener {
    private final DrawView drawView;
    private final DrawView.OnTouchDownListener listener;
    private DoodlePath current;

    public TouchHandler(DrawView drawView, DrawView.OnTouchDownListener listener) {
        this.drawView = drawView;
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (listener != null) {
            listener.onTouchDown();
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (current == null) {
            current = new DoodlePath(drawView, drawView.toX(e1.getX()), drawView.toY(e1.getY()));
        }
        current.lineTo(drawView.toX(e2.getX()), drawView.toY(e2.getY()));
        drawView.setCurrentItem(current);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        float x = drawView.toX(e.getX());
        float y = drawView.toY(e.getY());
        DoodlePath dot = new DoodlePath(drawView, x, y);
        dot.lineTo(x + 0.1f, y);
        drawView.addItem(dot);
        return true;
    }

    /** The finger lifted: the stroke in progress is finished. */
    public void onScrollEnd() {
        if (current != null) {
            drawView.addItem(current);
            current = null;
        }
    }
}
