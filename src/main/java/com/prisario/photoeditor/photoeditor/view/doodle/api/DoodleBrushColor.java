/*
 * Contract for a brush color that styles an item's paint and can copy itself.
 */
package com.prisario.photoeditor.photoeditor.view.doodle.api;

import android.graphics.Paint;

public interface DoodleBrushColor  {

    void draw(DoodleItem item, Paint paint);

    DoodleBrushColor copy();
}
