/*
 * A corner icon of the selected sticker: StickerView sets its centre with setPosition from the
 * sticker's mapped corners, draws it as a square twice iconRadius wide there, and hit-tests
 * touches against it before handing moves to its StickerIconEvent.
 */
package com.prisario.photoeditor.photoeditor.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * An icon at one corner of the selected sticker. Gravity: 0 left-top, 1 right-top, 2 left-bottom,
 * 3 right-bottom.
 */
public class StickerIcon extends DrawableSticker {

    private final int gravity;
    private float iconRadius;
    private float x;
    private float y;
    private StickerIconEvent iconEvent;

    public StickerIcon(Drawable drawable, int gravity) {
        super(drawable);
        this.gravity = gravity;
    }

    public int getGravity() {
        return gravity;
    }

    public void setIconRadius(float iconRadius) {
        this.iconRadius = iconRadius;
    }

    public StickerIconEvent getIconEvent() {
        return iconEvent;
    }

    public void setIconEvent(StickerIconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }

    void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Touches within twice the radius hit the icon. */
    boolean isTouched(float touchX, float touchY) {
        float dx = touchX - x;
        float dy = touchY - y;
        // Squared distances avoid a square root: with a radius of 10, a touch 19 away gives 361 <=
        // 400 and hits.
        return dx * dx + dy * dy <= 4 * iconRadius * iconRadius;
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn straight in view coordinates without the inherited matrix, so the icon keeps one
        // size whatever the sticker's scale or rotation.
        drawable.setBounds((int) (x - iconRadius), (int) (y - iconRadius), (int) (x + iconRadius), (int) (y + iconRadius));
        drawable.draw(canvas);
    }
}
