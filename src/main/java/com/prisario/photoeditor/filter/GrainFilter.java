/*
 * Applies a grain shader whose strength uniform is half the integer progress. setProgress stores
 * and uploads that strength. onSizeChanged sends the size as iResolution and re-sends the stored
 * strength. getProgress and isDefault both derive from the stored strength.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.util.GlUtils;

public class GrainFilter extends ProgressFilter {
    private float strength = 0;
    private int resolutionLocation;
    private int strengthLocation;

    public GrainFilter(Context context) {
        super("attribute vec4 position;\n"
                        + "attribute vec4 inputTextureCoordinate;\n"
                        + " \n"
                        + "varying vec2 textureCoordinate;\n"
                        + " \n"
                        + "void main()\n"
                        + "{\n"
                        + "    gl_Position = position;\n"
                        + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                        + "}",
                GlUtils.readRawResource(context, R.raw.photo_edit_grain_filter));
    }

    @Override
    public void initLocations() {
        super.initLocations();
        resolutionLocation = GLES20.glGetUniformLocation(programId, "iResolution");
        strengthLocation = GLES20.glGetUniformLocation(programId, "strength");
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        setFloatVec3(resolutionLocation, new float[]{width, height, 1.0f});
        setFloat(strengthLocation, strength);
    }

    @Override
    public void setProgress(int progress) {
        // Halving an int is exact in float for slider-sized values, so progress 7 gives 3.5 and
        // getProgress returns (int)(3.5 * 2) = 7 with no rounding step.
        strength = progress / 2f;
        setFloat(strengthLocation, strength);
    }

    @Override
    public boolean isDefault() {
        // Since strength is only set to progress / 2, this is true for progress 0 or before any
        // setProgress call.
        return getProgress() == 0;
    }

    @Override
    public int getProgress() {
        return (int) (strength * 2f);
    }

    @Override
    public int getMinimum() {
        return 0;
    }
}
