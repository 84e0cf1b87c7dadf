/*
 * Draws its mark in onDraw from two fields, state and progress, and each setter triggers a redraw.
 * The state numbers match DownloadManager.getState, and progress is a fraction of the whole
 * circle.
 */
package com.prisario.photoeditor.model.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download mark over a thumbnail: 0 an arrow (not downloaded), 1 a ring (waiting), 2 a progress
 * arc, 3 nothing.
 */
public class DownloadProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int state;
    private float progress;

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == 3) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Sizes scale with the smaller half-side. An 80 by 80 view gives r 20, a backdrop circle
        // of radius 28, a stroke of 5 and an oval from 20 to 60.
        float r = Math.min(cx, cy) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawCircle(cx, cy, r * 1.4f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 4f);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        if (state == 0) {
            paint.setColor(0xFFFFFFFF);
            // A shaft from the top to the bottom of the oval, with the next two strokes meeting at
            // its lower end to form the head.
            canvas.drawLine(cx, cy - r, cx, cy + r, paint);
            canvas.drawLine(cx - r / 2f, cy + r / 2f, cx, cy + r, paint);
            canvas.drawLine(cx + r / 2f, cy + r / 2f, cx, cy + r, paint);
        } else {
            paint.setColor(0x66FFFFFF);
            canvas.drawOval(oval, paint);
            if (state == 2) {
                paint.setColor(0xFF2196F3);
                // Starts at twelve o'clock and sweeps clockwise, so progress 0.25 covers 90
                // degrees.
                canvas.drawArc(oval, -90f, 360f * progress, false, paint);
            }
        }
    }
}
