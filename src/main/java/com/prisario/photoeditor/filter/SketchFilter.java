/*
 * Runs a sketch shader with two inputs. On each resize it uploads the size of one pixel in texture
 * coordinates as singleStepOffset. The slider drives the intensity uniform, which onInitialized
 * starts at 25.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class SketchFilter extends FilterItem {
    private int sizeLocation;

    public SketchFilter(Context context) {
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
                GlUtils.readRawResource(context, R.raw.photo_edit_sketch));
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        sizeLocation = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
    }

    private void setSingleStepOffset(float width, float height) {
        // Takes the reciprocals of the size: an 800 by 600 output gives (0.00125, about 0.001667).
        setFloatVec2(sizeLocation, new float[]{1.0f / width, 1.0f / height});
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        setSingleStepOffset(width, height);
    }

    @Override
    protected void onInitialized() {
        setFloat(intensityLocation, 25.0f);
    }

    @Override
    public void setIntensity(int intensity) {
        // Maps intensity 0 to 15, 50 to 25 and 100 to 35, so the 25 set in onInitialized equals
        // setIntensity(50).
        setFloat(intensityLocation, intensity / 5.0f + 15.0f);
    }

    @Override
    public int getNameResId() {
        return R.string.filter_sketch;
    }
}
