/*
 * Writes debug messages to logcat under one fixed tag; logTagged and debug put the caller's tag in
 * front, as "tag: msg".
 */
package com.prisario.adv;

import android.util.Log;

/**
 * Debug log of the ad framework.
 */
public class AdLog {

    private static final String TAG = "AdLog";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logTagged(String tag, String msg) {
        log(tag + ": " + msg);
    }

    public static void debug(String tag, String msg) {
        logTagged(tag, msg);
    }
}
