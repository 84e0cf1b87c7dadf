/*
 * Controls an edge-glow shader with one integer progress that feeds two uniforms, iTime and
 * offset, both linear in it. setProgress computes and uploads both. onSizeChanged sends the size
 * as iResolution and re-sends both stored values. getProgress and isDefault work from time alone.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.util.GlUtils;

public class EdgeGlowFilter extends ProgressFilter {
    private float time = 0;
    private int resolutionLocation;
    private int timeLocation;
    private int offsetLocation;
    private float offset = 0f;

    public EdgeGlowFilter(Context context) {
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
                GlUtils.readRawResource(context, R.raw.photo_edit_edge_glow));
    }

    @Override
    public void initLocations() {
        super.initLocations();
        resolutionLocation = GLES20.glGetUniformLocation(programId, "iResolution");
        timeLocation = GLES20.glGetUniformLocation(programId, "iTime");
        offsetLocation = GLES20.glGetUniformLocation(programId, "offset");
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        setFloatVec3(resolutionLocation, new float[]{width, height, 1.0f});
        setFloat(timeLocation, time);
        setFloat(offsetLocation, offset);
    }

    @Override
    public void setProgress(int progress) {
        time = progress / 100f;
        setFloat(timeLocation, time);
        // Both values scale with progress: 40 gives time 0.4 and offset 0.6, and 0 gives an offset
        // of exactly 0.
        offset = (progress == 0) ? 0f : (0.015f * progress);
        setFloat(offsetLocation, offset);
    }

    @Override
    public boolean isDefault() {
        // True while time is 0, which holds before the first setProgress and after setProgress(0);
        // offset need not be checked, since it is 0 in exactly those cases.
        return time == 0.0;
    }

    @Override
    public int getProgress() {
        // Inverse of setProgress, rounded so float error gives back the progress set.
        return Math.round(time * 100);
    }

    @Override
    public int getMinimum() {
        return 0;
    }
}
