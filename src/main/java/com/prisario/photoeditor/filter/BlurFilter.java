package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

/**
 * A blur around a focus region that the user drags (translate) and pinches (scale). The shader
 * gets "intensity", the focus "center" (texture coordinates), its "radius" (a share of the width)
 * and "iResolution". The slider progress starts at 50.
 */
public abstract class BlurFilter extends FilterItem {
    private int progress = 50;
    private float intensity;
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float radius = 0.3f;
    private int centerLocation;
    private int radiusLocation;
    private int resolutionLocation;

    protected BlurFilter(Context context, int shaderRes, float intensity) {
        super(NO_FILTER_VERTEX_SHADER, GlUtils.readRawResource(context, shaderRes));
        this.intensity = intensity;
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        centerLocation = GLES20.glGetUniformLocation(program, "center");
        radiusLocation = GLES20.glGetUniformLocation(program, "radius");
        resolutionLocation = GLES20.glGetUniformLocation(program, "iResolution");
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        setFloatVec3(resolutionLocation, new float[]{width, height, 1f});
        setFloat(intensityLocation, intensity);
        setFloatVec2(centerLocation, new float[]{centerX, centerY});
        setFloat(radiusLocation, radius);
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setFloat(intensityLocation, intensity);
    }

    @Override
    public void setIntensity(int intensity) {
        setIntensity((float) intensity);
    }

    /**
     * Moves the focus against a scroll distance given in view pixels (old minus new position).
     */
    public void translate(float dx, float dy) {
        if (outputWidth == 0 || outputHeight == 0) {
            return;
        }
        centerX = Math.max(0f, Math.min(1f, centerX - dx / outputWidth));
        centerY = Math.max(0f, Math.min(1f, centerY - dy / outputHeight));
        setFloatVec2(centerLocation, new float[]{centerX, centerY});
    }

    /**
     * Grows (delta > 0) or shrinks the focus by that share.
     */
    public void scale(float delta) {
        radius = Math.max(0.05f, Math.min(1f, radius * (1f + delta)));
        setFloat(radiusLocation, radius);
    }
}
