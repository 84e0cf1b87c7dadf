/*
 * Passes the shader one extra texture loaded from a raw resource, kept in arrays so the bind,
 * unbind and location code loops over texture slots. Slot i uses unit GL_TEXTURE3 + i and the
 * uniform inputImageTexture(i + 2); with a single slot, that is unit 3 and inputImageTexture2.
 * onInitialized hands the load to runOnDraw. -1 marks an unloaded slot, both before that load runs
 * and after releaseTextures.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class PixarFilter extends FilterItem {
    private int[] textureIds = {-1};
    private Context context;
    private int[] textureLocations = {-1};

    public PixarFilter(Context context) {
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
                GlUtils.readRawResource(context, R.raw.photo_edit_pixar));
        this.context = context;
    }

    @Override
    public void releaseTextures() {
        super.releaseTextures();
        // Deletes a count of 1, matching the single slot in textureIds.
        GLES20.glDeleteTextures(1, textureIds, 0);
        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = -1;
        }
    }

    @Override
    protected void unbindTextures() {
        for (int i = 0; i < textureIds.length; i++) {
            if (textureIds[i] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            } else {
                // Here and in bindTextures the loop stops at the first slot still at -1, so only a
                // leading run of loaded slots is bound or unbound.
                break;
            }
        }
    }

    @Override
    protected void bindTextures() {
        for (int i = 0; i < textureIds.length; i++) {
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
    public void initLocations() {
        super.initLocations();
        for (int i = 0; i < textureLocations.length; i++) {
            // Slot 0 looks up inputImageTexture2, since the name suffix starts at i + 2.
            textureLocations[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
        }
    }

    @Override
    public void setIntensity(int intensity) {
        // Intensity 50 gives 0.5 and 100 gives 1.0.
        setFloat(intensityLocation, intensity / 100.0f);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                textureIds[0] = GlUtils.loadTexture(context, R.raw.pixar_curves);
            }
        });
    }

    @Override
    public int getNameResId() {
        return R.string.filter_pixar;
    }
}
