/*
 * Trim control for the video editor: a touch picks the nearest of three thumbs and moves it in
 * whole ticks, and each change goes to the RangeChangeListener with the new left, right and
 * playback indexes. Playback code drives the yellow thumb from outside through setProgress and
 * onPlaybackCompleted, which redraw and may fire the StateListener but report no range change.
 * During drags the left index stays below the right one and the playback position is clamped
 * between them; tickX and indexAt convert between ticks and pixels with half a thumb of margin at
 * each end.
 */
package com.prisario.photoeditor.videoeditor.rangeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bar over the frame strip with a start thumb and an end thumb on ticks 0 to tickCount, and a
 * playback thumb between them. The area outside the range is shaded.
 */
public class RangeBar extends View {
    /**
     * Which thumb the current gesture moves; set on down and cleared on up or on any other action.
     */
    private static final int NONE = 0, LEFT = 1, RIGHT = 2, POSITION = 3;

    private int tickCount = 100;
    private int leftIndex = 0;
    private int rightIndex = 100;
    /**
     * A float because setProgress yields fractional ticks; touch handling truncates it to an int.
     */
    private float position; // playback thumb, in ticks
    private int dragging = NONE;
    private final float thumbWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RangeChangeListener rangeChangeListener;
    private StateListener stateListener;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = 12 * getResources().getDisplayMetrics().density;
    }

    /**
     * The indexes run from 0 to count; the thumbs go to both ends.
     */
    public void setTickCount(int count) {
        tickCount = count;
        leftIndex = 0;
        rightIndex = count;
        position = 0;
        invalidate();
    }

    public void setOnRangeBarChangeListener(RangeChangeListener listener) {
        rangeChangeListener = listener;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    /**
     * Moves the playback thumb to a percent of the whole video. Reaching the end thumb reports a
     * state change, which stops playback. No range change is reported.
     */
    public void setProgress(float percent) {
        // The percent maps onto ticks, e.g. 37.5 of 200 ticks gives 75; a value left of the start
        // thumb is lifted to it. When the end thumb is at the last tick or no listener is set, the
        // computed value is kept as it is.
        position = Math.max(leftIndex, percent * tickCount / 100);
        if (position >= rightIndex && rightIndex < tickCount && stateListener != null) {
            position = rightIndex;
            stateListener.onStateChanged();
        }
        invalidate();
    }

    /**
     * The playback thumb goes back to the start thumb.
     */
    public void onPlaybackCompleted() {
        position = leftIndex;
        invalidate();
    }

    private float tickX(float index) {
        // Centre x of a tick's thumb: with width 1000, a thumb of 36 and 100 ticks, tick 50 lies
        // at 18 + 50 * 964 / 100 = 500.
        return thumbWidth / 2 + index * (getWidth() - thumbWidth) / tickCount;
    }

    private int indexAt(float x) {
        // Inverse of tickX, rounded to the nearest tick and clamped to 0..tickCount, so a touch
        // past either end lands on the end tick.
        int index = Math.round((x - thumbWidth / 2) * tickCount / (getWidth() - thumbWidth));
        return Math.max(0, Math.min(tickCount, index));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearest thumb is taken; at equal distance the range thumbs win.
                float x = event.getX();
                float dl = Math.abs(x - tickX(leftIndex)), dr = Math.abs(x - tickX(rightIndex)),
                        dp = Math.abs(x - tickX(position));
                // With dl <= dr, a tie between the two range thumbs goes to the left one.
                dragging = dp < dl && dp < dr ? POSITION : (dl <= dr ? LEFT : RIGHT);
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Starts from the current values so only the dragged thumb changes, e.g. with the
                // right thumb at 60, dragging the left one to 80 stops it at 59.
                int left = leftIndex, right = rightIndex, pos = (int) position;
                if (dragging == LEFT) {
                    left = Math.min(index, rightIndex - 1);
                } else if (dragging == RIGHT) {
                    right = Math.max(index, leftIndex + 1);
                } else if (dragging == POSITION) {
                    pos = index;
                }
                // Pulls the playback thumb along when a range thumb passes it, and keeps a dragged
                // playback thumb inside the range.
                pos = Math.max(left, Math.min(right, pos));
                // The listener hears only real changes; a move within the same tick reports
                // nothing.
                if (left != leftIndex || right != rightIndex || pos != (int) position) {
                    leftIndex = left;
                    rightIndex = right;
                    position = pos;
                    invalidate();
                    if (rangeChangeListener != null) {
                        rangeChangeListener.onRangeChanged(this, leftIndex, rightIndex, pos);
                    }
                }
                // Cleared after the update, so the position where the finger lifts still applies.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    dragging = NONE;
                }
                return true;
            default:
                // Cancel and other actions end the drag without moving anything.
                dragging = NONE;
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight(), l = tickX(leftIndex), r = tickX(rightIndex);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, l, h, paint);
        canvas.drawRect(r, 0, getWidth(), h, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(l - thumbWidth / 2, 0, l + thumbWidth / 2, h, paint);
        canvas.drawRect(r - thumbWidth / 2, 0, r + thumbWidth / 2, h, paint);
        // Thin top and bottom bars join the two range thumbs into a frame.
        canvas.drawRect(l, 0, r, thumbWidth / 4, paint);
        canvas.drawRect(l, h - thumbWidth / 4, r, h, paint);
        float p = tickX(position);
        paint.setColor(Color.YELLOW);
        // The playback marker is a third of a thumb wide.
        canvas.drawRect(p - thumbWidth / 6, 0, p + thumbWidth / 6, h, paint);
    }

    public interface RangeChangeListener {
        void onRangeChanged(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex, int positionIndex);
    }

    public interface StateListener {
        void onStateChanged();
    }
}
