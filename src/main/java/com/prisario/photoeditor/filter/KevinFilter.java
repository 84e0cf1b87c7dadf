/*
 * Runs a shader filter that samples one extra image texture beside the input. onInit queues its
 * load through runInBackground. The slot holds -1 until then, so bindTextures and unbindTextures
 * do nothing before the load finishes. initLocations looks up sampler inputImageTexture2, and
 * bindTextures attaches the texture on unit 3 and points the sampler there. releaseTextures
 * deletes it and resets the slot to -1.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class KevinFilter extends FilterItem {

    private Context context;
    /**
     * Single texture name; -1 means not loaded yet.
     */
    private int[] textureIds = new int[]{
            -1
    };
    private int[] textureLocations = new int[]{
            -1
    };

    public KevinFilter(Context context) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                GlUtils.readRawResource(context, R.raw.photo_edit_kevin_new));
        this.context = context;
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        // Deletes a count of 1, which equals the array length here.
        GLES20.glDeleteTextures(1, textureIds, 0);
        for (int i = 0; i < textureIds.length; ++i) {
            textureIds[i] = -1;
        }
    }

    @Override
    protected void unbindTextures() {
        for (int i = 0; i < textureIds.length; ++i) {
            if (textureIds[i] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // Leaves unit 0 active after the unbind.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            } else {
                break;
            }
        }
    }

    @Override
    protected void bindTextures() {
        // Extra textures occupy units 3 and up
        for (int i = 0; i < textureIds.length; ++i) {
            if (textureIds[i] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                // i is only ever 0, so the sampler is set to unit 3.
                GLES20.glUniform1i(textureLocations[i], 3 + i);
            } else {
                break;
            }
        }
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        for (int i = 0; i < textureLocations.length; ++i) {
            textureLocations[i] = GLES20.glGetUniformLocation(this.getProgram(), "inputImageTexture" + (2 + i));
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        runInBackground(new Runnable() {
            public void run() {
                textureIds[0] = GlUtils.loadTexture(context, R.raw.kelvinmap);
            }
        });
    }

    @Override
    public void setIntensity(int intensity) {
        // Intensity 0 gives 0.5 and 100 gives 1.0, rising by 0.005 per step.
        setFloat(intensityLocation, 0.5f + intensity / 200.0f);
    }

    @Override
    public int getNameResId() {
        return R.string.filter_kevin;
    }
}
