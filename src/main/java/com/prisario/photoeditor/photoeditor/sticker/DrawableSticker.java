/*
 * Draws a drawable as a sticker, sized by its intrinsic width and height and placed by the
 * inherited matrix, which draw concatenates onto the canvas before drawing.
 */
package com.prisario.photoeditor.photoeditor.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A picture sticker at the drawable's own size.
 */
public class DrawableSticker extends Sticker {

    protected Drawable drawable;

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(getMatrix());
        // Bounds are set in sticker-local coordinates, so the matrix alone decides position, scale
        // and rotation.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }
}
