package com.prisario.photoeditor.filter;

import android.opengl.GLES20;

import com.prisario.photoeditor.filter.base.FilterItem;

/**
 * One adjustment driven by a progress of 0..100. The shader reads the pixel into "color", applies
 * body with the float uniform named uniformName and writes "color" out; at the default progress it
 * leaves the picture as it is.
 */
public abstract class AdjustFilter extends FilterItem {
    private final String uniformName;
    private final int defaultProgress;
    private int progress;
    private int location;

    protected AdjustFilter(String uniformName, int defaultProgress, String body) {
        super(NO_FILTER_VERTEX_SHADER, "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform float " + uniformName + ";\n"
                + "void main()\n"
                + "{\n"
                + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + body
                + "    gl_FragColor = color;\n"
                + "}");
        this.uniformName = uniformName;
        this.defaultProgress = defaultProgress;
        this.progress = defaultProgress;
    }

    /**
     * The uniform value for a progress.
     */
    protected abstract float toValue(int progress);

    @Override
    protected void initLocations() {
        super.initLocations();
        location = GLES20.glGetUniformLocation(program, uniformName);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        // Sends the kept value again after each (re)initialisation.
        setFloat(location, toValue(progress));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        setFloat(location, toValue(progress));
    }

    public int getProgress() {
        return progress;
    }

    public int getDefaultProgress() {
        return defaultProgress;
    }

    public boolean isDefault() {
        return progress == defaultProgress;
    }
}
