package com.prisario.photoeditor.gpuimage.util;

/**
 * Image rotation. coords are the texture coordinates of the quad's corners (bottom left, bottom
 * right, top left, top right) that show the uploaded bitmap upright after this rotation.
 */
public enum Rotation {
    NORMAL(new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f}),
    ROTATION_90(new float[]{1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f}),
    ROTATION_180(new float[]{1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f}),
    ROTATION_270(new float[]{0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f});

    public final float[] coords;

    Rotation(float[] coords) {
        this.coords = coords;
    }

    public boolean isSideways() {
        return this == ROTATION_90 || this == ROTATION_270;
    }
}
