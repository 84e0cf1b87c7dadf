/*
 * Free collage canvas: stickers are StickerTransforms in a list whose order is the drawing order,
 * last on top, and addSticker hands each one this view and its TemplateItem so it can place itself
 * once the view has a size. onTouchEvent selects the topmost sticker under the finger, moves it to
 * the end of the list and edits its live matrix directly, redrawing after each step. The selection
 * frame and the two handles are drawn only in onDraw; getStickerBitmap renders the same content at
 * the activity's save scale without them.
 */
package com.prisario.photoeditor.view.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.prisario.photoeditor.puzzle.editor.PuzzleActivity;
import com.prisario.photoeditor.puzzle.editor.free.TemplateItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Free collage surface: a background skin under photo stickers. A sticker is moved with one finger,
 * scaled and rotated with two fingers or with the handle at its bottom-right corner, removed with
 * the handle at its top-left corner, and a tap on it reports a click.
 */
public class StickerView extends View {
    private final List<StickerTransform> stickers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12 dp; a touch within twice this radius of a corner counts as hitting its handle.
     */
    private final float handleRadius;
    private final int touchSlop;
    private Drawable skin;
    private StickerTransform selected;
    /**
     * handleDrag marks a gesture begun on the bottom-right handle; moved is set once the finger
     * passes the touch slop or a second finger comes down, and a set moved suppresses the click.
     */
    private boolean handleDrag, moved;
    /**
     * Values from the previous event; each move applies only the change since then.
     */
    private float lastX, lastY, lastDistance, lastAngle;

    public StickerView(Context context) {
        super(context);
        handleRadius = 12 * getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setStrokeWidth(handleRadius / 6);
    }

    public static StickerView create(Context context) {
        return new StickerView(context);
    }

    public void addSticker(StickerTransform sticker, TemplateItem template) {
        // The sticker needs the view for its size and redraws and the template for its placement;
        // place does nothing before layout, and onSizeChanged tries again then.
        sticker.view = this;
        sticker.template = template;
        stickers.add(sticker);
        sticker.place();
        invalidate();
    }

    public void setSkinDrawable(Drawable drawable) {
        skin = drawable;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (StickerTransform sticker : stickers) {
            // place skips stickers already placed, so a resize does not move them again.
            sticker.place();
        }
    }

    private void drawContent(Canvas canvas) {
        if (skin != null) {
            // The skin is stretched over the whole view.
            skin.setBounds(0, 0, getWidth(), getHeight());
            skin.draw(canvas);
        }
        for (StickerTransform sticker : stickers) {
            sticker.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
        if (selected != null) {
            float w = selected.getBoxWidth(), h = selected.getBoxHeight();
            // Box corners in sticker space, clockwise from the top-left, mapped into view
            // coordinates.
            float[] corners = {0, 0, w, 0, w, h, 0, h};
            selected.getMatrix().mapPoints(corners);
            paint.setColor(Color.WHITE);
            for (int i = 0; i < 8; i += 2) {
                // The index wraps with % 8, so the last edge joins the fourth corner back to the
                // first.
                canvas.drawLine(corners[i], corners[i + 1], corners[(i + 2) % 8], corners[(i + 3) % 8], paint);
            }
            paint.setColor(Color.RED);
            // Red remove handle on the top-left corner; the blue scale and rotate handle sits on
            // the bottom-right one.
            canvas.drawCircle(corners[0], corners[1], handleRadius, paint);
            paint.setColor(Color.BLUE);
            canvas.drawCircle(corners[4], corners[5], handleRadius, paint);
        }
    }

    /**
     * The skin and the stickers, without the selection frame and handles.
     */
    public Bitmap getStickerBitmap() {
        // The bitmap is larger than the view by the save scale (1 outside PuzzleActivity) and the
        // canvas is scaled the same, so content laid out in view pixels fills it: a 500x400 view
        // at scale 2 gives a 1000x800 bitmap.
        float scale = getContext() instanceof PuzzleActivity ? ((PuzzleActivity) getContext()).getSaveScale() : 1f;
        Bitmap bitmap = Bitmap.createBitmap((int) (getWidth() * scale), (int) (getHeight() * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        // White under the skin, showing through any transparent areas.
        canvas.drawColor(Color.WHITE);
        drawContent(canvas);
        return bitmap;
    }

    private boolean nearCorner(float x, float y, int corner) {
        // Corner 0 is the box origin; any other value means the opposite corner (w, h). The point
        // is mapped into view coordinates.
        float[] point = {corner == 0 ? 0 : selected.getBoxWidth(), corner == 0 ? 0 : selected.getBoxHeight()};
        selected.getMatrix().mapPoints(point);
        return Math.hypot(x - point[0], y - point[1]) <= handleRadius * 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                handleDrag = false;
                // A down on the remove handle deletes the selected sticker at once and returns
                // false, so the view receives no further events of this gesture.
                if (selected != null && nearCorner(x, y, 0)) {
                    StickerTransform removed = selected;
                    stickers.remove(removed);
                    selected = null;
                    invalidate();
                    if (removed.getListener() != null) removed.getListener().onStickerRemove();
                    return false;
                }
                // The scale handle is tested before the hit test, so it works even outside the
                // box; any other down clears the selection and searches again.
                if (selected != null && nearCorner(x, y, 2)) {
                    handleDrag = true;
                } else {
                    selected = null;
                    // Searches from the top of the drawing order, so the topmost hit wins, then
                    // moves it to the end so it draws in front.
                    for (int i = stickers.size() - 1; i >= 0; i--) {
                        if (stickers.get(i).contains(x, y)) {
                            selected = stickers.remove(i);
                            stickers.add(selected);
                            break;
                        }
                    }
                }
                // For a handle drag the baseline is the distance and angle from the centre to the
                // finger, so the first move applies only the change from here.
                PointF center = selected == null ? null : selected.getCenter();
                if (center != null) {
                    lastDistance = (float) Math.hypot(x - center.x, y - center.y);
                    lastAngle = (float) Math.toDegrees(Math.atan2(y - center.y, x - center.x));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                // A second finger switches to a pinch between pointers 0 and 1, and moved is set
                // so the lift does not count as a click.
                lastDistance = spacing(event);
                lastAngle = angle(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected == null) break;
                // Until the slop is passed nothing moves; the early return also leaves lastX and
                // lastY at the down point, so small jitters add up against the slop.
                if (Math.hypot(x - lastX, y - lastY) > touchSlop) moved = true;
                if (!moved) return true;
                // Two fingers or the handle scale and rotate about the sticker centre; otherwise
                // one finger drags.
                if (event.getPointerCount() >= 2 || handleDrag) {
                    PointF pivot = selected.getCenter();
                    float distance, angle;
                    if (handleDrag) {
                        distance = (float) Math.hypot(x - pivot.x, y - pivot.y);
                        angle = (float) Math.toDegrees(Math.atan2(y - pivot.y, x - pivot.x));
                    } else {
                        distance = spacing(event);
                        angle = angle(event);
                    }
                    // A zero baseline is skipped rather than divided by; a distance going from 100
                    // to 150 scales by 1.5.
                    if (lastDistance > 0) {
                        selected.getMatrix().postScale(distance / lastDistance, distance / lastDistance, pivot.x, pivot.y);
                    }
                    // Rotates by the change in angle: from 30 to 45 degrees it turns 15 degrees,
                    // clockwise on screen since y points down.
                    selected.getMatrix().postRotate(angle - lastAngle, pivot.x, pivot.y);
                    lastDistance = distance;
                    lastAngle = angle;
                } else {
                    selected.getMatrix().postTranslate(x - lastX, y - lastY);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger's position becomes lastX and lastY, so the next one-finger
                // move does not jump.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                x = event.getX(keep);
                y = event.getY(keep);
                break;
            case MotionEvent.ACTION_UP:
                // A click needs no move past the slop and no second finger during the gesture.
                if (!moved && selected != null && selected.getListener() != null) {
                    selected.getListener().onStickerClick();
                }
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private static float spacing(MotionEvent event) {
        // Distance between pointers 0 and 1, the pinch baseline.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
