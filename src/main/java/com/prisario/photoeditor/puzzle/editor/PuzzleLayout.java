/*
 * Contract for the layouts PuzzleActivity swaps: attach to a container, render a bitmap, save and
 * restore state, and take picked image paths.
 */
package com.prisario.photoeditor.puzzle.editor;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.prisario.photoeditor.puzzle.select.SelectImage;

public interface PuzzleLayout {

    void attachTo(ViewGroup container);

    Bitmap createBitmap();

    Object saveState();

    void restoreState(Object state);

    void onImageResult(int requestCode, SelectImage image, String filePath);
}
