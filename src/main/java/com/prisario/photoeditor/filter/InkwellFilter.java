/*
 * Runs the inkwell fragment shader, sets iResolution from the surface size, and maps intensity
 * through a sine curve.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class InkwellFilter extends FilterItem {


	private int iResolutionLocation;

	public InkwellFilter(Context context) {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				GlUtils.readRawResource(context, R.raw.photo_edit_inkwell));
	}

	@Override
	protected void initLocations() {
		super.initLocations();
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
	public void setIntensity(int intensity) {
		// Maps intensity onto a quarter sine wave: 0 gives 0, 50 gives about 0.707, and 100 gives
		// 1, so changes are larger near the low end. Values past 100 start to fall again; 200
		// gives 0.
		setFloat(intensityLocation, (float) Math.sin(intensity * (Math.PI / 200)));
	}

	@Override
	public int getNameResId() {
		return R.string.filter_inkwell;
	}
}
