/*
 * Starts the editor module's screens by class name through startActivityForResult, so results come
 * back to the calling activity with the given request code. It also keeps one process-wide banner
 * callback. openEditor guesses the MIME type from the Uri's path, sends videos to the cutter and
 * sends everything else to the photo editor.
 */
package com.prisario.photoeditor.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Entry points of the photo editor module for the gallery: the editor (or the video cutter for a
 * video), the collage picker and the banner hook of the collage share screen.
 */
public class EditorLauncher {

    /** Fills the banner parent of the collage share screen. */
    public interface Callback {
        void apply(ViewGroup bannerParent);
    }

    /**
     * A single static slot: setCallback replaces any earlier callback, and null clears it.
     */
    private static Callback callback;

    public static Callback getCallback() {
        return callback;
    }

    public static void setCallback(Callback c) {
        callback = c;
    }

    public static void openEditor(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent();
        String path = uri.getPath();
        // Example: the path /x/clip.MP4 gives MP4, lowercased to mp4, which the map resolves to
        // video/mp4. When the map knows no type, the name-based guess is tried.
        String ext = path == null ? null : MimeTypeMap.getFileExtensionFromUrl(Uri.encode(path, "/"));
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        if (mime == null && path != null) {
            mime = URLConnection.guessContentTypeFromName(path);
        }
        if (mime != null && mime.startsWith("video/")) {
            intent.setClassName(activity, "com.prisario.photoeditor.videoeditor.VideoCutActivity");
            // The cutter gets a file Uri built from the path, not the Uri that was passed in.
            intent.setData(Uri.parse("file://" + path));
            intent.putExtra("SAVE_DIR_KEY", Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Video");
        } else {
            intent.setClassName(activity, "com.prisario.photoeditor.photoeditor.PhotoEditorActivity");
            intent.setData(uri);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openPuzzleSelect(Activity activity, ArrayList<String> images, String saveDir, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.prisario.photoeditor.puzzle.select.PuzzleSelectActivity");
        if (images != null) {
            intent.putStringArrayListExtra("images", images);
        }
        // Put even when saveDir is null, whereas images is left out when it is null.
        intent.putExtra("save_dir", saveDir);
        activity.startActivityForResult(intent, requestCode);
    }
}
