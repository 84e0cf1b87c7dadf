package com.prisario.photoeditor.photoeditor.view.doodle;

import android.graphics.Bitmap;

import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleState;

public interface DrawViewCallback {

    /** The picture with all strokes, at the source's size; called on the UI thread. */
    void onSaved(DoodleState state, Bitmap result, Runnable callback);

    /** Called once after layout, when the unit size is known. */
    void onReady(DoodleState state);
}
