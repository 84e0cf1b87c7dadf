/*
 * Shows short or long toasts from a string or a string resource. Every public method ends in
 * toast, which shows the toast at once on the main thread and otherwise posts the showing to the
 * shared MainHandler.
 */
package com.lb.library;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short and long toasts. Calls from other threads are posted to the main looper.
 */
public class ToastUtil {

    public static void show(Context context, int resId) {
        // The resource id is turned into text on the calling thread, before any posting happens.
        show(context, context.getString(resId));
    }

    public static void show(Context context, String text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, int resId) {
        toast(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    private static void toast(final Context context, final String text, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The application context is used for the toast rather than the caller's context.
            Toast.makeText(context.getApplicationContext(), text, duration).show();
        } else {
            MainHandler.get().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), text, duration).show();
                }
            });
        }
    }
}
