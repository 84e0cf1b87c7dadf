/*
 * Runs a shader filter that samples one extra image texture, kept in a plain int field rather than
 * an array. onInit queues its load through runInBackground, and while textureId is -1 the bind and
 * unbind methods skip it. bindTextures puts the texture on unit 3 and points sampler
 * inputImageTexture2 there. unbindTextures clears unit 3 and returns to unit 0, and
 * releaseTextures deletes the texture.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class N1977Filter extends FilterItem {

    private Context context;
    /**
     * Holds -1 until the background load assigns a texture name.
     */
    private int textureId = -1;
    private int textureLocation = -1;

    public N1977Filter(Context context) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                GlUtils.readRawResource(context, R.raw.photo_edit_n1977));
        this.context = context;
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        // The id goes back to -1, so bindTextures skips it until the texture loads again.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        textureId = -1;
    }

    @Override
    protected void unbindTextures() {
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    protected void bindTextures() {
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // The sampler value 3 matches the GL_TEXTURE3 unit selected above.
            GLES20.glUniform1i(textureLocation, 3);
        }
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        // Looked up after the superclass locations, on the same program.
        textureLocation = GLES20.glGetUniformLocation(this.getProgram(), "inputImageTexture2");
    }

    @Override
    protected void onInit() {
        super.onInit();
        runInBackground(new Runnable() {
            public void run() {
                textureId = GlUtils.loadTexture(context, R.raw.n1977map);
            }
        });
    }

    @Override
    public void setIntensity(int intensity) {
        // A narrow range: intensity 0 gives 0.8, and 100 gives 1.0.
        setFloat(intensityLocation, 0.8f + intensity / 500.0f);
    }

    @Override
    public int getNameResId() {
        return R.string.filter_n1977;
    }
}
