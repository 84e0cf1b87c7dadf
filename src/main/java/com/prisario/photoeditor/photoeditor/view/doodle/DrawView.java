/*
 * Shows a picture scaled to fit and centred, with strokes over it. Touches go to a
 * DoodleTouchListener, which builds a stroke in picture coordinates through toX and toY, shows it
 * with setCurrentItem and commits it with addItem. Committed strokes are painted once into a
 * mutable copy of the picture, which undo, redo and reset rebuild from the original. onSizeChanged
 * works out the fit and calls the callback's onReady the first time the view has a real size.
 */
package com.prisario.photoeditor.photoeditor.view.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleBrushColor;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleItem;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodlePen;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleShape;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleState;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the picture fitted into the view with the strokes drawn on it. Finished strokes are kept
 * in picture coordinates, with undo and redo, and drawn into a picture-sized layer that save()
 * hands to the callback.
 */
public class DrawView extends View implements DoodleState {

    public interface OnStackChangedListener {
        void onStackChanged(int undoSize, int redoSize);
    }

    public interface OnTouchDownListener {
        void onTouchDown();
    }

    /**
     * The original picture; this class only reads it, and redrawLayer paints it back under the
     * strokes.
     */
    private final Bitmap bitmap;
    /**
     * Picture-sized working copy with every committed stroke drawn in; onDraw shows it and save
     * copies it.
     */
    private final Bitmap layer;
    private final Canvas layerCanvas;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final DrawViewCallback callback;
    private final List<DoodleItem> items = new ArrayList<>();
    private final List<DoodleItem> redoItems = new ArrayList<>();
    private DoodleItem currentItem;
    private DoodleTouchListener touchDetector;
    private OnStackChangedListener stackListener;
    private OnTouchDownListener touchDownListener;
    private DoodlePen pen = PenType.BRUSH;
    private DoodleShape shape = ShapeType.HAND_WRITE;
    private DoodleBrushColor color = new MosaicTexture(Color.RED);
    private float size;
    /**
     * Picture pixels per density-independent pixel, set in onSizeChanged.
     */
    private float unitSize = 1;
    private float scale = 1;
    private float transX;
    private float transY;
    private boolean ready;

    public DrawView(Context context, Bitmap bitmap, boolean optimizeDrawing, DrawViewCallback callback, DoodleTouchListener defaultDetector) {
        super(context);
        this.bitmap = bitmap;
        this.callback = callback;
        this.touchDetector = defaultDetector;
        layer = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        layerCanvas = new Canvas(layer);
    }

    public void setOnStackChangedListener(OnStackChangedListener listener) {
        stackListener = listener;
    }

    public void setOnTouchDownListener(OnTouchDownListener listener) {
        touchDownListener = listener;
    }

    public void setDefaultTouchDetector(DoodleTouchListener detector) {
        touchDetector = detector;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fit and centre: a 2000×1000 picture in a 1000×800 view gives scale min(0.5, 0.8) = 0.5,
        // drawn 1000×500 with transX 0 and transY 150.
        scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        transX = (w - bitmap.getWidth() * scale) / 2;
        transY = (h - bitmap.getHeight() * scale) / 2;
        // One unit is a density-independent pixel on screen, in picture pixels.
        unitSize = getResources().getDisplayMetrics().density / scale;
        // onReady fires only once, on the first size with both sides above zero.
        if (!ready && w > 0 && h > 0) {
            ready = true;
            callback.onReady(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(transX, transY);
        canvas.scale(scale, scale);
        // Clipping to the picture keeps strokes out of the margins around it.
        canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(layer, 0, 0, bitmapPaint);
        if (currentItem != null) {
            // The stroke in progress is drawn over the layer on each frame, not into it, until
            // addItem commits it.
            currentItem.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchDownListener != null) {
            touchDownListener.onTouchDown();
        }
        // With no detector set, touches are not consumed.
        return touchDetector != null && touchDetector.onTouchEvent(event);
    }

    float toX(float viewX) {
        // Undoes the onDraw transform: with transX 0 and scale 0.5, view x 300 is picture x 600.
        return (viewX - transX) / scale;
    }

    float toY(float viewY) {
        return (viewY - transY) / scale;
    }

    /** The stroke being drawn, shown until it is added. */
    void setCurrentItem(DoodleItem item) {
        currentItem = item;
        invalidate();
    }

    void addItem(DoodleItem item) {
        currentItem = null;
        items.add(item);
        // A new stroke discards the redo history.
        redoItems.clear();
        // Only the new stroke is painted onto the layer, without a full redraw.
        item.draw(layerCanvas);
        stackChanged();
    }

    public void undo() {
        if (!items.isEmpty()) {
            // Strokes can't be erased from a bitmap, so undo moves the last one to the redo list
            // and rebuilds the layer from the original.
            redoItems.add(items.remove(items.size() - 1));
            redrawLayer();
        }
    }

    public void redo() {
        if (!redoItems.isEmpty()) {
            items.add(redoItems.remove(redoItems.size() - 1));
            redrawLayer();
        }
    }

    @Override
    public void reset() {
        items.clear();
        redoItems.clear();
        redrawLayer();
    }

    private void redrawLayer() {
        // Painting the original over the layer wipes every earlier stroke; the layer was copied
        // from it, so the sizes match.
        layerCanvas.drawBitmap(bitmap, 0, 0, null);
        for (DoodleItem item : items) {
            item.draw(layerCanvas);
        }
        stackChanged();
    }

    private void stackChanged() {
        invalidate();
        if (stackListener != null) {
            stackListener.onStackChanged(items.size(), redoItems.size());
        }
    }

    /** Hands the picture with all strokes, at its own size, to the callback. */
    public void save() {
        // A copy is handed over, so strokes drawn afterwards do not change the saved image.
        callback.onSaved(this, layer.copy(Bitmap.Config.ARGB_8888, false), null);
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setPen(DoodlePen pen) {
        this.pen = pen;
    }

    @Override
    public DoodlePen getPen() {
        return pen;
    }

    public void setShape(DoodleShape shape) {
        this.shape = shape;
    }

    @Override
    public DoodleShape getShape() {
        return shape;
    }

    public void setColor(DoodleBrushColor color) {
        this.color = color;
    }

    @Override
    public DoodleBrushColor getColor() {
        return color;
    }

    @Override
    public void setSize(float size) {
        this.size = size;
    }

    @Override
    public float getSize() {
        return size;
    }

    @Override
    public float getUnitSize() {
        return unitSize;
    }

    @Override
    public float getDoodleScale() {
        return 1;
    }
}
