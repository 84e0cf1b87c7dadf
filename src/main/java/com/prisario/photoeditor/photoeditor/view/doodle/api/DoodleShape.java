/*
 * Contract for a shape that draws on a canvas for a doodle state, styles an item's paint, and can
 * copy itself.
 */
package com.prisario.photoeditor.photoeditor.view.doodle.api;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface DoodleShape  {

    void draw(Canvas canvas, DoodleState doodle);

    void drawItem(DoodleItem doodleItem, Paint paint);

    DoodleShape copy();
}
