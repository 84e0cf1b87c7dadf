/*
 * Runs the selective-color fragment shader, with an iResolution uniform set on size changes and an
 * intensity uniform scaled down by ten.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class SelectiveColorFilter extends FilterItem {

	private int iResolutionLocation;

	public SelectiveColorFilter(Context context) {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				GlUtils.readRawResource(context, R.raw.photo_edit_selective_color_filter));
	}

	@Override
	protected void initLocations() {
		super.initLocations();
		iResolutionLocation = GLES20.glGetUniformLocation(program, "iResolution");
	}

	@Override
	public void onSizeChanged(int width, int height) {
		super.onSizeChanged(width, height);
		// A 1080 by 1080 surface gives (1080, 1080, 1).
		setFloatVec3(iResolutionLocation, new float[]{
				width, height, 1
		});
	}

	@Override
	protected void onInit() {
		// 10 is what setIntensity(100) gives, so the filter starts as if at intensity 100.
		setFloat(intensityLocation, 10f);
	}

	@Override
	public void setIntensity(int intensity) {
		// Divides by 10, so intensity 35 gives 3.5; the result is not clamped.
		setFloat(intensityLocation, intensity / 10f);
	}

	@Override
	public int getNameResId() {
		return R.string.filter_selective_color;
	}
}
