/*
 * Drives a color-separation shader from one slider value. setProgress turns the integer progress
 * into a float time and uploads it to the iTime uniform. onSizeChanged uploads the output size as
 * iResolution along with the stored time. getProgress and isDefault read that stored time back.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.util.GlUtils;

public class ColorSeparationFilter extends ProgressFilter {
    private float time = 0;
    private int resolutionLocation;
    private int timeLocation;

    public ColorSeparationFilter(Context context) {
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
                GlUtils.readRawResource(context, R.raw.photo_edit_color_speraration));
    }

    @Override
    public void initLocations() {
        super.initLocations();
        resolutionLocation = GLES20.glGetUniformLocation(programId, "iResolution");
        timeLocation = GLES20.glGetUniformLocation(programId, "iTime");
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        // The third component is fixed at 1.0, so a 1080 by 1920 output sends (1080, 1920, 1).
        setFloatVec3(resolutionLocation, new float[]{width, height, 1.0f});
        setFloat(timeLocation, time);
    }

    @Override
    public void setProgress(int progress) {
        // Progress 200 maps to a time of PI
        time = (float) (progress * Math.PI / 200f);
        setFloat(timeLocation, time);
    }

    @Override
    public boolean isDefault() {
        // The exact float compare holds when progress 0 was set, since 0 * PI / 200 is exactly 0;
        // it is also true before any setProgress call, because time starts at 0.
        return time == 0.0;
    }

    @Override
    public int getProgress() {
        // Inverse of setProgress, rounded so float error gives back the progress set.
        return (int) Math.round(time * 200 / Math.PI);
    }

    @Override
    public int getMinimum() {
        return 0;
    }
}
