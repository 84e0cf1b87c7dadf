package com.lb.library;

import java.io.Closeable;

/**
 * Stream helpers.
 */
public class IoUtil {

    /** Closes the given stream, if any, ignoring errors. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
