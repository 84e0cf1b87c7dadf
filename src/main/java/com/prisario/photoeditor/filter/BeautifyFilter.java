/*
 * Applies a beautify fragment shader driven by a four-float params uniform and a per-pixel step
 * offset. initLocations looks up both uniforms and gives params a starting value. setIntensity
 * later rewrites params, and onSizeChanged sets the step from the image size.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class BeautifyFilter extends FilterItem {
	private int singleStepOffsetLocation;
	private int paramsLocation;

	public BeautifyFilter(Context context) {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				GlUtils.readRawResource(context, R.raw.photo_edit_beautify_fragment_low));
	}

	@Override
	protected void initLocations() {
		super.initLocations();
		singleStepOffsetLocation = GLES20.glGetUniformLocation(this.getProgram(), "singleStepOffset");
		this.paramsLocation = GLES20.glGetUniformLocation(this.getProgram(), "params");
		setFloatVec4(paramsLocation, new float[]{
				0.33f, 0.63f, 0.4f, 0.35f
		});
	}

	@Override
	public void setIntensity(int intensity) {
		// Intensity 40 gives scale 0.4 and params (0.4, 0.6, 0.4, 0.35); the last two entries stay
		// fixed.
		float scale = intensity / 100.0f;
		setFloatVec4(paramsLocation, new float[]{
				scale, 1.0f - scale, 0.4f, 0.35f
		});
	}

	@Override
	public void onSizeChanged(int width, int height) {
		super.onSizeChanged(width, height);
		setTexelSize(width, height);
	}

	private void setTexelSize(final float w, final float h) {
		// Each step spans two pixels, so a width of 1000 gives 0.002. This is float division, so a
		// zero size yields Infinity rather than an exception.
		setFloatVec2(singleStepOffsetLocation, new float[]{
				2.0f / w, 2.0f / h
		});
	}

	@Override
	protected void releaseTextures() {
		super.releaseTextures();
	}

	@Override
	public int getNameResId() {
		return R.string.filter_beauty;
	}
}
