/*
 * Passes the shader two extra textures, loaded together from raw resources in one runOnDraw task
 * queued by onInitialized. Slot i is bound on unit GL_TEXTURE3 + i, and its unit number goes to
 * the uniform inputImageTexture(i + 2). The two maps therefore land on units 3 and 4 as
 * inputImageTexture2 and inputImageTexture3. -1 marks an unloaded slot, before the task runs and
 * after releaseTextures, and setIntensity scales the slider into the intensity uniform.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class WaldenFilter extends FilterItem {
    private int[] textureIds = {-1, -1};
    private Context context;
    private int[] textureLocations = {-1, -1};

    public WaldenFilter(Context context) {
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
                GlUtils.readRawResource(context, R.raw.photo_edit_walden));
        this.context = context;
    }

    @Override
    public void releaseTextures() {
        super.releaseTextures();
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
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
                // A -1 in slot 0 ends the loop before slot 1, so the second map is never handled
                // alone; both slots fill in the same task, so they become valid together.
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
            textureLocations[i] = GLES20.glGetUniformLocation(programId, "inputImageTexture" + (i + 2));
        }
    }

    @Override
    public void setIntensity(int intensity) {
        // Intensity 50 gives 1.0 and 100 gives 2.0.
        setFloat(intensityLocation, intensity / 50.0f);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Slot 0 is read through inputImageTexture2 and slot 1 through inputImageTexture3,
                // so the order of these two loads decides which uniform each image reaches.
                textureIds[0] = GlUtils.loadTexture(context, R.raw.walden_map);
                textureIds[1] = GlUtils.loadTexture(context, R.raw.vignette_map);
            }
        });
    }

    @Override
    public int getNameResId() {
        return R.string.filter_walden;
    }
}
