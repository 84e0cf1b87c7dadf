/*
 * Runs a shader filter that samples five extra image textures with the input, plus an intensity
 * uniform. onInit first gives intensity a starting value, then queues the five texture loads
 * through runInBackground. Each slot stays -1 until its load returns, and the bind and unbind
 * loops stop at the first -1. Slot i pairs with sampler inputImageTexture(2 + i) and unit 3 + i,
 * so the five textures use units 3 to 7. releaseTextures deletes them and resets every slot to -1.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class EarlybirdFilter extends FilterItem {
    private Context context;
    /**
     * Texture names in onInit's load order; -1 marks a slot that is not yet loaded.
     */
    private int[] textureIds = new int[]{
            -1, -1, -1, -1, -1
    };
    private int[] textureLocations = new int[]{
            -1, -1, -1, -1, -1
    };

    public EarlybirdFilter(Context context) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                GlUtils.readRawResource(context, R.raw.photo_edit_earlybird));
        this.context = context;
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        // Deletes all five names in one call, before the slots are reset.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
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
                // Leaves unit 0 active after each unbind.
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
            // Slot 2, for example, binds to GL_TEXTURE5 and sets inputImageTexture4 to 5.
            if (textureIds[i] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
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
        // 0.5 is the value setIntensity(50) would set.
        setFloat(intensityLocation, 0.5f);
        runInBackground(new Runnable() {
            public void run() {
                textureIds[0] = GlUtils.loadTexture(context, R.raw.earlybirdcurves);
                textureIds[1] = GlUtils.loadTexture(context, R.raw.earlybirdoverlaymap_new);
                textureIds[2] = GlUtils.loadTexture(context, R.raw.vignette_map);
                textureIds[3] = GlUtils.loadTexture(context, R.raw.earlybirdblowout);
                textureIds[4] = GlUtils.loadTexture(context, R.raw.earlybirdmap);
            }
        });
    }

    @Override
    public void setIntensity(int intensity) {
        // Divides by 100: intensity 50 gives 0.5, and 100 gives 1.0.
        setFloat(intensityLocation, intensity / 100.0f);
    }

    @Override
    public int getNameResId() {
        return R.string.filter_Earlybird;
    }
}
