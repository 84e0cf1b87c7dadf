/*
 * Runs the blending-edge fragment shader and keeps its iResolution uniform in step with the
 * surface size passed to onSizeChanged.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class BlendingEdgeFilter extends FilterItem {

	private int iResolutionLocation;

	public BlendingEdgeFilter(Context context) {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				GlUtils.readRawResource(context, R.raw.photo_edit_blending_edge));
	}

	@Override
	protected void initLocations() {
		super.initLocations();
		// Looked up after super.initLocations, on the same program handle.
		iResolutionLocation = GLES20.glGetUniformLocation(program, "iResolution");
	}

	@Override
	public void onSizeChanged(int width, int height) {
		super.onSizeChanged(width, height);
		// A 1080 by 1920 surface gives iResolution (1080, 1920, 1); the third component is always
		// 1.
		setFloatVec3(iResolutionLocation, new float[]{
				width, height, 1
		});
	}
}
