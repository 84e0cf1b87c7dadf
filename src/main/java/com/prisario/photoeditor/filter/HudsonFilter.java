/*
 * Runs the Hudson fragment shader with an iResolution uniform tied to the surface size and an
 * intensity uniform mapped from an integer intensity.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class HudsonFilter extends FilterItem {

	private int iResolutionLocation;

	public HudsonFilter(Context context) {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				GlUtils.readRawResource(context, R.raw.photo_edit_hudson));
	}

	@Override
	protected void initLocations() {
		super.initLocations();
		// Looked up after super.initLocations, on the same program.
		iResolutionLocation = GLES20.glGetUniformLocation(program, "iResolution");
	}

	@Override
	public void onSizeChanged(int width, int height) {
		super.onSizeChanged(width, height);
		setFloatVec3(iResolutionLocation, new float[]{
				width, height, 1
		});
	}

	@Override
	protected void onInit() {
		// 0.64 is what setIntensity(20) would set: 0.6 + 20 / 500.
		setFloat(intensityLocation, 0.64f);
	}

	@Override
	public void setIntensity(int intensity) {
		// An offset of 0.6 plus a small slope: intensity 0 gives 0.6, and 100 gives 0.8.
		setFloat(intensityLocation, 0.6f + intensity / 500.0f);
	}

	@Override
	public int getNameResId() {
		return R.string.filter_hudson;
	}
}
