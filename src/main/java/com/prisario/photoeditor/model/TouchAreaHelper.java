package com.prisario.photoeditor.model;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class TouchAreaHelper {

    /**
     * Grows the view's hit rectangle by the given sizes through a TouchDelegate on its parent, once
     * the parent has been laid out.
     */
    public static void expandTouchArea(final View view, final int left, final int top, final int right, final int bottom) {
        final View parent = (View) view.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.left -= left;
                rect.top -= top;
                rect.right += right;
                rect.bottom += bottom;
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }
}
