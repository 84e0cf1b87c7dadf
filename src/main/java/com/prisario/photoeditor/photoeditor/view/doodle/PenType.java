/*
 * Pen kinds for the doodle view: BRUSH leaves the paint untouched, so the item's colour applies,
 * while ERASER replaces the shader with the doodle's bitmap so the stroke reveals that picture.
 * Both constants are stateless, so copy returns the constant itself.
 */
package com.prisario.photoeditor.photoeditor.view.doodle;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleItem;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodlePen;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleState;

/**
 * BRUSH paints with the item's colour; ERASER paints the original picture back.
 */
public enum PenType implements DoodlePen {
    BRUSH, ERASER;

    /**
     * A pen draws nothing on its own; its whole effect is in drawItem.
     */
    @Override
    public void draw(Canvas canvas, DoodleState doodle) {
    }

    @Override
    public void drawItem(DoodleItem doodleItem, Paint paint) {
        if (this == ERASER) {
            paint.setShader(new BitmapShader(doodleItem.getDoodle().getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    @Override
    public DoodlePen copy() {
        return this;
    }
}
