package com.lb.library;

import android.app.Activity;

/**
 * Activity helpers.
 */
public class AndroidUtil {

    /** Finishes the activity; a result set before is kept. */
    public static void end(Activity activity) {
        activity.finish();
    }
}
