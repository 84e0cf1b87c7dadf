/*
 * Base for single-slider effects. A subclass supplies a shader body that edits color using level
 * and iResolution, and this class wraps that body, keeps the progress and queues the uniforms.
 * prepare() discards queued uniform writes, so onSizeChanged, which follows prepare, queues both
 * the resolution and the level again.
 */
package com.prisario.photoeditor.filter;

import android.opengl.GLES20;

import com.prisario.photoeditor.filter.base.FilterItem;

/**
 * An effect with a progress of 0..100, sent as the uniform "level" (0..1). The shader gets the
 * pixel as "color" and the output size as "iResolution"; at progress 0 it must change nothing.
 */
public abstract class LevelFilter extends ProgressFilter {
    /**
     * Kept on the Java side so the level survives a rebuild of the program in a new context.
     */
    private int progress;
    private int levelLocation;
    private int resolutionLocation;

    protected LevelFilter(String body) {
        // The body runs between the read of color and the write of gl_FragColor, so it may change
        // color or sample inputImageTexture again.
        super(FilterItem.NO_FILTER_VERTEX_SHADER, "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform float level;\n"
                + "uniform vec3 iResolution;\n"
                + "void main()\n"
                + "{\n"
                + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + body
                + "    gl_FragColor = color;\n"
                + "}");
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        levelLocation = GLES20.glGetUniformLocation(program, "level");
        resolutionLocation = GLES20.glGetUniformLocation(program, "iResolution");
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        setFloatVec3(resolutionLocation, new float[]{width, height, 1.0f});
        // Progress 40 queues a level of 0.4.
        setFloat(levelLocation, progress / 100f);
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        // Only queued; if prepare() runs before the next draw, the write is dropped and
        // onSizeChanged sends it again.
        setFloat(levelLocation, progress / 100f);
    }

    @Override
    public boolean isDefault() {
        // Only progress 0 leaves the picture unchanged, so only 0 counts as default.
        return progress == 0;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public int getMinimum() {
        return 0;
    }
}
