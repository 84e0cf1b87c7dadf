/*
 * Contract for one element of a doodle, covering its owning doodle state, drawing of itself and of
 * its selection outline, and its color, shape, size, position and rotation. It also carries a
 * selected flag that select and deselect switch.
 */
package com.prisario.photoeditor.photoeditor.view.doodle.api;

import android.graphics.Canvas;
import android.graphics.PointF;

public interface DoodleItem  {


    DoodleState getDoodle();

    void draw(Canvas canvas);

    void setColor( DoodleBrushColor color);

    void moveTo(float x, float y);

    float getX();

    void setY(float y);

    float getY();


    float getRotation();

    PointF getPosition();

    void drawSelection(Canvas canvas);

    void setRotation(float rotation);

    DoodleShape getShape();

    DoodleBrushColor getColor();

    boolean isSelected();

    void select();

    void deselect();
    float getSize();
}
