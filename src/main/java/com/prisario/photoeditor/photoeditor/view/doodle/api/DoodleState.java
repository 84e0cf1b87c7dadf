/*
 * Contract for shared doodle state: the bitmap, the current size, scale and unit size, the active
 * pen, color and shape, and a reset.
 */
package com.prisario.photoeditor.photoeditor.view.doodle.api;

import android.graphics.Bitmap;

public interface DoodleState {

    Bitmap getBitmap();

    void setSize(float size);

    void reset();

    float getDoodleScale();
    float getSize();
    float getUnitSize();

    DoodlePen getPen();

    DoodleBrushColor getColor();

    DoodleShape getShape();

}
