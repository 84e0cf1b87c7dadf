/*
 * Hosts the picture view as its child and layers stickers over it, drawing them after the children
 * in dispatchDraw. Touch handling is a small state machine held in mode: a down picks an icon of
 * the selected sticker or the topmost sticker under the finger and saves its matrix in downMatrix,
 * each move rebuilds the matrix from that saved copy, and up or pointer-up reports to the
 * OnStickerListener. placeIcons must run before icons are hit-tested or drawn. When locked,
 * touches go to the children and no selection frame is drawn.
 */
package com.prisario.photoeditor.photoeditor.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the picture's view (its child) and draws stickers over it. A touch selects the top sticker
 * under it and drags it; two fingers or the rotate icon zoom and rotate it around its centre; the
 * delete icon removes it. createBitmap renders picture and stickers at any size.
 */
public class StickerView extends FrameLayout {

    /**
     * NONE ignores moves, DRAG translates, ZOOM_WITH_TWO_FINGER scales and rotates by two
     * pointers, ICON passes moves to the touched icon's event.
     */
    private static final int NONE = 0, DRAG = 1, ZOOM_WITH_TWO_FINGER = 2, ICON = 3;

    private final List<Sticker> stickers = new ArrayList<>();
    /**
     * Not final: setIcons stores the caller's list itself, which is then read on every draw and
     * touch down.
     */
    private List<StickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The sticker's matrix when the gesture began; each move starts again from it, so small errors
     * do not add up across events.
     */
    private final Matrix downMatrix = new Matrix();
    /**
     * Built on each move and copied into the sticker by setMatrix.
     */
    private final Matrix moveMatrix = new Matrix();
    private final int touchSlop;
    private Sticker currentSticker;
    private StickerIcon currentIcon;
    private OnStickerListener onStickerListener;
    private boolean locked;
    private boolean constrained;
    private int minDistance;
    private int mode = NONE;
    /**
     * Set once the finger leaves the touch slop; on release it decides between a click and a drag.
     */
    private boolean moved;
    private float downX, downY, oldDistance, oldRotation;
    /**
     * The sticker's centre at gesture start, the pivot for zoom and rotation; replaced by a fresh
     * PointF each time.
     */
    private PointF midPoint = new PointF();

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the will-not-draw flag that a FrameLayout has by default, so the view does its
        // own drawing.
        setWillNotDraw(false);
        // How far in pixels a finger may drift and still count as a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStrokeWidth(2f);
    }

    public void setIcons(List<StickerIcon> icons) {
        this.icons = icons;
        invalidate();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** Keeps the centre of a dragged sticker inside the view. */
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    /** The smallest width a sticker can be zoomed down to, in pixels. */
    public void setMinDistance(int minDistance) {
        this.minDistance = minDistance;
    }

    public void setOnStickerListener(OnStickerListener onStickerListener) {
        this.onStickerListener = onStickerListener;
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    /** Adds the sticker at the centre, scaled to half the view, and selects it. */
    public boolean addSticker(Sticker sticker) {
        // Fits the sticker into half the view: a 200×100 sticker in a 1000×800 view gets min(5, 8)
        // / 2 = 2.5 and shows 500×250. Needs the view laid out, as a width or height of 0 gives a
        // scale of 0.
        float scale = Math.min((float) getWidth() / sticker.getWidth(), (float) getHeight() / sticker.getHeight()) / 2f;
        Matrix matrix = new Matrix();
        // Translating first centres the sticker; scaling around the view centre afterwards keeps
        // it centred.
        matrix.postTranslate((getWidth() - sticker.getWidth()) / 2f, (getHeight() - sticker.getHeight()) / 2f);
        matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        sticker.setMatrix(matrix);
        stickers.add(sticker);
        currentSticker = sticker;
        if (onStickerListener != null) {
            onStickerListener.onStickerAdded(sticker);
        }
        invalidate();
        return true;
    }

    public void removeCurrentSticker() {
        Sticker sticker = currentSticker;
        // Does nothing when no sticker is selected or the selection is not in the list; on success
        // the selection is cleared before the listener hears of it.
        if (sticker != null && stickers.remove(sticker)) {
            currentSticker = null;
            if (onStickerListener != null) {
                onStickerListener.onStickerDeleted(sticker);
            }
            invalidate();
        }
    }

    /** Measures a text sticker again after its content changed, keeping its centre in place. */
    public void updateSticker(Sticker sticker) {
        if (sticker instanceof TextSticker) {
            // resizeText changes the local size, which moves the mapped centre; translating by the
            // difference puts it back, e.g. a centre moving from (300, 200) to (320, 210) shifts
            // the matrix by (-20, -10).
            PointF before = sticker.getMappedCenterPoint();
            ((TextSticker) sticker).resizeText();
            PointF after = sticker.getMappedCenterPoint();
            sticker.getMatrix().postTranslate(before.x - after.x, before.y - after.y);
        }
        invalidate();
    }

    /** Called from a worker thread: the picture and the stickers, without frame or icons. */
    public Bitmap createBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scales view coordinates to the requested size, e.g. a 1080-wide view rendered 2160 wide
        // doubles everything, so sticker matrices stay as they are.
        canvas.scale((float) width / getWidth(), (float) height / getHeight());
        // Calls the FrameLayout version so the children are drawn without this class's override;
        // drawStickers with false then leaves out frame and icons.
        super.dispatchDraw(canvas);
        drawStickers(canvas, false);
        return bitmap;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawStickers(canvas, true);
    }

    private void drawStickers(Canvas canvas, boolean selection) {
        // List order is drawing order, so later stickers cover earlier ones; onTouchDown searches
        // in reverse to pick the one on top.
        for (int i = 0; i < stickers.size(); i++) {
            stickers.get(i).draw(canvas);
        }
        if (selection && currentSticker != null && !locked) {
            // Corners come as left-top, right-top, left-bottom, right-bottom, so the lines join
            // 0-1, 0-2, 1-3 and 2-3 and skip the diagonals.
            float[] p = currentSticker.getMappedBoundPoints();
            canvas.drawLine(p[0], p[1], p[2], p[3], borderPaint);
            canvas.drawLine(p[0], p[1], p[4], p[5], borderPaint);
            canvas.drawLine(p[2], p[3], p[6], p[7], borderPaint);
            canvas.drawLine(p[4], p[5], p[6], p[7], borderPaint);
            // Icon positions are refreshed on each frame because the sticker may have moved since
            // the last one.
            placeIcons();
            for (StickerIcon icon : icons) {
                icon.draw(canvas);
            }
        }
    }

    /** Puts each icon at its corner of the current sticker. */
    private void placeIcons() {
        float[] p = currentSticker.getMappedBoundPoints();
        for (StickerIcon icon : icons) {
            int corner = icon.getGravity();
            // Gravity is the corner index into the point array: gravity 3 reads p[6] and p[7], the
            // right-bottom corner.
            icon.setPosition(p[corner * 2], p[corner * 2 + 1]);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While unlocked every touch is taken from the children and comes to onTouchEvent; when
        // locked the picture view gets them.
        return !locked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return super.onTouchEvent(event);
        }
        if (onStickerListener != null) {
            onStickerListener.onStickerTouch(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The reference is the distance and angle between the first two pointers, while
                // the pivot is the sticker's centre rather than the point between the fingers.
                if (currentSticker != null && event.getPointerCount() > 1) {
                    oldDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    oldRotation = rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    midPoint = currentSticker.getMappedCenterPoint();
                    downMatrix.set(currentSticker.getMatrix());
                    mode = ZOOM_WITH_TWO_FINGER;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM_WITH_TWO_FINGER) {
                    // Lifting either finger ends the gesture; with mode NONE, moves of the
                    // remaining finger do nothing until a new down.
                    onZoomFinished();
                }
                mode = NONE;
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        moved = false;
        mode = NONE;
        // Gesture state starts fresh on each down, whatever the last gesture left.
        currentIcon = null;
        if (currentSticker != null) {
            // Icons are placed before hit-testing, since they may still hold positions from an
            // older frame.
            placeIcons();
            for (StickerIcon icon : icons) {
                if (icon.isTouched(downX, downY)) {
                    currentIcon = icon;
                    break;
                }
            }
        }
        if (currentIcon != null) {
            mode = ICON;
            // For an icon drag the reference is the line from the sticker's centre to the finger,
            // so moving away zooms and circling rotates.
            midPoint = currentSticker.getMappedCenterPoint();
            oldDistance = distance(midPoint.x, midPoint.y, downX, downY);
            oldRotation = rotation(midPoint.x, midPoint.y, downX, downY);
            downMatrix.set(currentSticker.getMatrix());
            if (currentIcon.getIconEvent() != null) {
                currentIcon.getIconEvent().onActionDown(this, event);
            }
        } else {
            // A touch that misses the icons drops the selection, then selects the topmost sticker
            // containing the point; on empty space nothing stays selected.
            currentSticker = null;
            for (int i = stickers.size() - 1; i >= 0; i--) {
                if (stickers.get(i).contains(downX, downY)) {
                    currentSticker = stickers.get(i);
                    downMatrix.set(currentSticker.getMatrix());
                    mode = DRAG;
                    break;
                }
            }
        }
        invalidate();
    }

    private void onTouchMove(MotionEvent event) {
        // Once past the slop on either axis, moved stays true for the rest of the gesture even if
        // the finger comes back.
        if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
            moved = true;
        }
        if (mode == DRAG && currentSticker != null) {
            moveMatrix.set(downMatrix);
            // The offset is from the down point and applied to downMatrix, so each move is
            // absolute: a finger 30 px right of where it went down puts the sticker 30 px right of
            // where it started.
            moveMatrix.postTranslate(event.getX() - downX, event.getY() - downY);
            currentSticker.setMatrix(moveMatrix);
            if (constrained) {
                // The correction is applied to the sticker's own matrix after setMatrix has copied
                // moveMatrix in.
                constrainSticker(currentSticker);
            }
        } else if (mode == ZOOM_WITH_TWO_FINGER && currentSticker != null && event.getPointerCount() > 1) {
            zoomAndRotate(distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1)),
                    rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1)));
        } else if (mode == ICON && currentIcon.getIconEvent() != null) {
            currentIcon.getIconEvent().onActionMove(this, event);
        }
        invalidate();
    }

    private void onTouchUp(MotionEvent event) {
        Sticker sticker = currentSticker;
        if (mode == ICON && currentIcon.getIconEvent() != null) {
            currentIcon.getIconEvent().onActionUp(this, event);
        }
        if (onStickerListener != null && sticker != null) {
            // A gesture inside the slop counts as a click, an icon tap included and flagged by the
            // second argument; a drag is reported only in DRAG mode, while zooms report through
            // onZoomFinished.
            if (!moved) {
                onStickerListener.onStickerClicked(sticker, mode == ICON);
            } else if (mode == DRAG) {
                onStickerListener.onStickerDragged(sticker);
            }
        }
        mode = NONE;
        invalidate();
    }

    /** Used by RotateIconEvent: the finger's distance and angle to the sticker's centre. */
    public void zoomAndRotateCurrentSticker(MotionEvent event) {
        if (currentSticker != null) {
            // Distance and angle are measured from the midPoint saved at touch down, matching
            // oldDistance and oldRotation.
            zoomAndRotate(distance(midPoint.x, midPoint.y, event.getX(), event.getY()),
                    rotation(midPoint.x, midPoint.y, event.getX(), event.getY()));
        }
    }

    public void onZoomFinished() {
        if (onStickerListener != null && currentSticker != null) {
            onStickerListener.onStickerZoomed(currentSticker);
        }
    }

    private void zoomAndRotate(float newDistance, float newRotation) {
        float scale = newDistance / oldDistance;
        // Scale at gesture start times local width gives the sticker's on-screen width when the
        // gesture began.
        float downWidth = downMatrix.mapRadius(1f) * currentSticker.getWidth();
        // Keeps the width at or above minDistance: with downWidth 200 and minDistance 50, a scale
        // of 0.1 becomes 0.25, giving a width of 50.
        if (downWidth * scale < minDistance) {
            scale = minDistance / downWidth;
        }
        moveMatrix.set(downMatrix);
        moveMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
        // The rotation is the change in angle since the gesture began, in degrees, around the same
        // centre as the scale.
        moveMatrix.postRotate(newRotation - oldRotation, midPoint.x, midPoint.y);
        currentSticker.setMatrix(moveMatrix);
    }

    private void constrainSticker(Sticker sticker) {
        PointF center = sticker.getMappedCenterPoint();
        // Moves the centre back inside: a centre at x -30 gives dx 30, one 20 past the right edge
        // gives -20, one inside gives 0.
        float dx = Math.max(0, -center.x) - Math.max(0, center.x - getWidth());
        float dy = Math.max(0, -center.y) - Math.max(0, center.y - getHeight());
        sticker.getMatrix().postTranslate(dx, dy);
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    private static float rotation(float x1, float y1, float x2, float y2) {
        // Angle of the line from the first point to the second, in degrees from -180 to 180;
        // callers only use differences of it.
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    /**
     * onStickerTouch gets each touch while unlocked, before it is handled.
     */
    public interface OnStickerListener {

        void onStickerAdded(Sticker sticker);

        void onStickerDeleted(Sticker sticker);

        void onStickerDoubleTapped(Sticker sticker);

        void onStickerDragged(Sticker sticker);

        void onStickerZoomed(Sticker sticker);

        void onStickerFlipped(Sticker sticker);

        void onStickerTouch(MotionEvent event);

        /** deleteBySticker: the tap went to one of the sticker's icons. */
        void onStickerClicked(Sticker sticker, boolean deleteBySticker);
    }
}
