package com.prisario.photoeditor.videoeditor;

/**
 * Size of the video picture in pixels and its rotation in degrees.
 */
public class ClipInfo {
    public int width;
    public int height;
    public int rotation;

    public ClipInfo(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }
}
