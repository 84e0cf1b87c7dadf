/*
 * Passes the shader a second texture loaded from a raw resource, alongside the photo.
 * onInitialized hands the load to runOnDraw. Until it runs, and after releaseTextures,
 * textureIds[0] is -1, and bindTextures and unbindTextures do nothing. Once loaded, the texture is
 * bound on unit 3 and reaches the shader through inputImageTexture2. setIntensity maps the slider
 * onto a narrow band around 1.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class NashvilleFilter extends FilterItem {
    private int[] textureIds = {-1};
    private Context context;
    private int textureLocation = -1;

    public NashvilleFilter(Context context) {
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
                GlUtils.readRawResource(context, R.raw.photo_edit_nashville));
        this.context = context;
    }

    @Override
    public void releaseTextures() {
        super.releaseTextures();
        GLES20.glDeleteTextures(1, textureIds, 0);
        // Resetting to -1 makes bindTextures and unbindTextures skip the deleted name.
        textureIds[0] = -1;
    }

    @Override
    protected void unbindTextures() {
        if (textureIds[0] != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    protected void bindTextures() {
        if (textureIds[0] != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            // The sampler uniform takes the unit index 3, not the texture name.
            GLES20.glUniform1i(textureLocation, 3);
        }
    }

    @Override
    public void initLocations() {
        super.initLocations();
        textureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                textureIds[0] = GlUtils.loadTexture(context, R.raw.nashvillemap);
            }
        });
    }

    @Override
    public void setIntensity(int intensity) {
        // Intensity 0 gives 0.9, 50 gives 1.0 and 100 gives 1.1.
        setFloat(intensityLocation, intensity / 500.0f + 0.9f);
    }

    @Override
    public int getNameResId() {
        return R.string.filter_nashville;
    }
}
