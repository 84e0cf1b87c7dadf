/*
 * Runs one of two snow fragment shaders, chosen when prepare first runs, with iResolution set from
 * the surface size and intensity divided by ten. The constructor passes an empty fragment source
 * so that prepare can fill it in before handing off to super.prepare.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterConfig;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

public class SnowFilter extends FilterItem {
	private final Context context;
	private int iResolutionLocation;

	public SnowFilter(Context context) {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				"");
		this.context = context;
	}

	@Override
	public void prepare() {
		// The fragment shader is loaded lazily, picking the variant configured at that time
		if (TextUtils.isEmpty(fragmentShaderSource)) {
			// A FilterConfig.variant of 0 picks photo_edit_snow_filter0, and any other value picks
			// photo_edit_snow_filter. Once the source is non-empty, later prepare calls keep it
			// even if the variant changes.
			fragmentShaderSource = GlUtils.readRawResource(context, FilterConfig.variant == 0 ? R.raw.photo_edit_snow_filter0 : R.raw.photo_edit_snow_filter);
		}
		super.prepare();
	}

	@Override
	public void setIntensity(int intensity) {
		// Intensity 50 gives 5.0.
		setFloat(intensityLocation, intensity / 10f);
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
	public int getNameResId() {
		return R.string.filter_snow;
	}
}
