/*
 * Base for shaders that act around a movable point, tracked in output pixels and uploaded as the
 * iMouse vec4 beside iResolution. onSizeChanged centers the point the first time and rescales it
 * on later resizes. moveMouse drags it within the output area, changeMouseSize feeds the mouseSize
 * uniform, and subclasses supply setStrength.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public abstract class MouseShaderFilter extends FilterItem {
	private int radius = 50;
	private int resolutionLocation;
	private int mouseLocation;
	/**
	 * -1 marks a coordinate not yet placed; onSizeChanged tests for a negative value to choose
	 * between centering and rescaling.
	 */
	private float mouseX = -1;
	private float mouseY = -1;
	protected float mouseSize;
	protected float offsetScale;
	protected int mouseSizeLocation;

	public MouseShaderFilter(Context context, int shaderRes) {
		super(
				"attribute vec4 position;\n"
						+ "attribute vec4 inputTextureCoordinate;\n"
						+ " \n"
						+ "varying vec2 textureCoordinate;\n"
						+ " \n"
						+ "void main()\n"
						+ "{\n"
						+ "    gl_Position = position;\n"
						+ "    textureCoordinate = inputTextureCoordinate.xy;\n"
						+ "}",
				GlUtils.readRawResource(context, shaderRes));
	}

	@Override
	public void initLocations() {
		super.initLocations();
		resolutionLocation = GLES20.glGetUniformLocation(programId, "iResolution");
		mouseLocation = GLES20.glGetUniformLocation(programId, "iMouse");
		mouseSizeLocation = GLES20.glGetUniformLocation(programId, "mouseSize");
	}

	@Override
	public void onSizeChanged(int width, int height) {
		setFloatVec3(resolutionLocation, new float[] { width, height, 1.0f });
		// Start centered; otherwise keep the position relative to the previous size
		if (mouseX < 0) {
			mouseX = width / 2.0f;
		} else {
			// This reads getOutputWidth before super.onSizeChanged runs at the end of the method.
			// So if that still returns the earlier width, a point at x 100 on a 200-wide output
			// moves to x 200 when the width becomes 400.
			mouseX *= (float) width / getOutputWidth();
		}

		if (mouseY < 0) {
			mouseY = height / 2.0f;
		} else {
			mouseY *= (float) height / getOutputHeight();
		}
		setFloatVec4(mouseLocation, new float[] { mouseX, mouseY, 1.0f, 1.0f });
		super.onSizeChanged(width, height);
	}

	public void moveMouse(float dX, float dY) {
		// The deltas are subtracted, so a positive dX moves the point left; x 10 with dX 15 gives
		// -5, which the checks below clamp to 0.
		mouseX -= dX;
		mouseY -= dY;
		// Keep the position inside the output area
		if (mouseX < 0) {
			mouseX = 0;
		}
		if (mouseY < 0) {
			mouseY = 0;
		}
		if (mouseY > outputHeight) {
			mouseY = outputHeight;
		}
		if (mouseX > outputWidth) {
			mouseX = outputWidth;
		}
		setFloatVec4(mouseLocation, new float[] { mouseX, mouseY, 1.0f, 1.0f });
	}

	public void changeMouseSize(float deltaSize) {
		mouseSize = mouseSize + deltaSize;
		if (mouseSize < 0) {
			mouseSize = 0;
		}
		setFloat(mouseSizeLocation, mouseSize);
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public int getRadius() {
		return radius;
	}

	public abstract void setStrength(float strength);
}
