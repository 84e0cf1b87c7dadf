/*
 * Runs the pink fragment shader, sets iResolution from the surface size, and maps intensity by
 * dividing by 400.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class PinkFilter extends FilterItem {

	private int iResolutionLocation;

	public PinkFilter(Context context) {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				GlUtils.readRawResource(context, R.raw.photo_edit_pink_filter));
	}

	@Override
	protected void initLocations() {
		super.initLocations();
		// Looked up after super.initLocations.
		iResolutionLocation = GLES20.glGetUniformLocation(program, "iResolution");
	}

	@Override
	public void onSizeChanged(int width, int height) {
		super.onSizeChanged(width, height);
		setFloatVec3(iResolutionLocation, new float[]{
				width, height, 1
		});
		// Each size change resets intensity to 0.25, the value setIntensity(100) gives, so any
		// earlier setIntensity is overwritten.
		setFloat(intensityLocation, 0.25f);
	}

	@Override
	public void setIntensity(int intensity) {
		// Intensity 100 gives 0.25, and 40 gives 0.1.
		setFloat(intensityLocation, intensity / 400.0f);
	}

	@Override
	public int getNameResId() {
		return R.string.filter_pink;
	}
}
