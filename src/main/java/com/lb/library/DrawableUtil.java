/*
 * Builds solid-colour backgrounds that change colour while the view is pressed.
 */
package com.lb.library;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Drawable helpers.
 */
public class DrawableUtil {

    /** A selector: pressedColor while pressed, normalColor otherwise. */
    public static Drawable createPressedSelector(int normalColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state, so it must be added after pressed or pressed would never show.
        drawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return drawable;
    }
}
