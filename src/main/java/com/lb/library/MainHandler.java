/*
 * Lazily creates one Handler on the main looper and returns that same instance to every caller.
 */
package com.lb.library;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper.
 */
public class MainHandler {

    private static Handler handler;

    /**
     * Synchronized so that threads racing on first use still share a single handler.
     */
    public static synchronized Handler get() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }
}
