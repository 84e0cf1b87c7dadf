package com.prisario.photoeditor.photoeditor.view.doodle;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleTouchListener;

/**
 * Feeds the touches of a DrawView to its TouchHandler and tells it when the finger lifts.
 */
public class DefaultTouchDetector implements DoodleTouchListener {
    private final GestureDetector detector;
    private final TouchHandler handler;

    public DefaultTouchDetector(Context context, TouchHandler handler) {
        this.handler = handler;
        detector = new GestureDetector(context, handler);
        // A finger held still before drawing must still draw.
        detector.setIsLongpressEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        detector.onTouchEvent(motionEvent);
        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            handler.onScrollEnd();
        }
        return true;
    }
}
