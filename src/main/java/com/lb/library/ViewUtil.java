/*
 * Sets a view's background through whichever method the running API level offers.
 */
package com.lb.library;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * View helpers.
 */
public class ViewUtil {

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        // setBackground exists only from API 16 (JELLY_BEAN); older versions use
        // setBackgroundDrawable, which is why the deprecation warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) view.setBackground(drawable);
        else view.setBackgroundDrawable(drawable);
    }
}
