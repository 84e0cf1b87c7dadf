package com.lb.library;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The app's FileProvider (its own class so it has its own manifest entry).
 */
public class CustomFileProvider extends FileProvider {

    /** A content Uri for the file, or null when the authority does not cover it. */
    public static Uri getFileUri(Context context, String authority, File file) {
        try {
            return getUriForFile(context, authority, file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
