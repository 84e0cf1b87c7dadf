/*
 * View that hosts a GLSurfaceView bound to an ImageRenderer and forwards image, filter, rotation,
 * scale and color settings to that renderer. Calls that change rotation or filter request a new
 * frame right away. An optional width-to-height ratio shrinks the measured size to fit that ratio.
 * A non-null FrameSize instead forces exact pixel dimensions on the inner surface.
 */
package com.prisario.photoeditor.photoeditor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.prisario.photoeditor.filter.ImageRenderer;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.gpuimage.util.Rotation;

import java.io.File;

public class GPUImageView extends FrameLayout {
	/**
	 * When non-null, this fixes the surface's measured size exactly and overrides the specs from
	 * this layout.
	 */
	public FrameSize size = null;
	private ImageRenderer gpuImage;
	private GLSurfaceView surfaceView;
	/**
	 * Width divided by height; 0 means no aspect constraint.
	 */
	private float ratio;
	private FilterItem filter;

	public GPUImageView(Context context) {
		super(context);
		ratio = 0.0f;
		init(context, null);
	}

	public GPUImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ratio = 0.0f;
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		surfaceView = new RenderSurface(context, attrs);
		addView(surfaceView);
		gpuImage = new ImageRenderer(context);
		gpuImage.setGLSurfaceView(surfaceView);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		if (ratio != 0.0f) {
			int width = MeasureSpec.getSize(widthSpec);
			int height = MeasureSpec.getSize(heightSpec);
			// Fit inside the spec while keeping the ratio: a 1080x1500 spec with ratio 0.75 gives
			// 1080/0.75 = 1440 < 1500, so height becomes 1440; a 1080x1200 spec instead gives
			// width 1200*0.75 = 900.
			if (width / ratio < height) {
				height = Math.round(width / ratio);
			} else {
				width = Math.round(height * ratio);
			}
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			return;
		}
		super.onMeasure(widthSpec, heightSpec);
	}

	public ImageRenderer getGPUImage() {
		return gpuImage;
	}

	public void setColorAdjust(float red, float green, float blue) {
		gpuImage.setColorAdjust(red, green, blue);
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
		// requestLayout travels up through this view, so onMeasure above runs again with the new
		// ratio.
		surfaceView.requestLayout();
		gpuImage.refresh();
	}

	public void setScaleType(ImageRenderer.ScaleType scaleType) {
		gpuImage.setScaleType(scaleType);
	}

	public void setRotation(Rotation rotation) {
		gpuImage.setRotation(rotation);
		renderFrame();
	}

	public void setFilter(FilterItem filter) {
		this.filter = filter;
		gpuImage.setFilter(filter);
		renderFrame();
	}

	public FilterItem getFilter() {
		// Prefers the filter set through this view and falls back to whatever the renderer
		// currently holds.
		if (filter == null) {
			return gpuImage.getFilter();
		}
		return filter;
	}

	public void setImage(Bitmap bitmap) {
		gpuImage.setImage(bitmap);
	}

	public void setImage(Uri uri) {
		gpuImage.setImage(uri);
	}

	public void setImage(File file) {
		gpuImage.setImage(file);
	}

	public void renderFrame() {
		surfaceView.requestRender();
	}

	public static class FrameSize {
		/**
		 * Package-private fields, so only code in this package can set the forced surface size.
		 */
		int width;
		int height;
	}

	private class RenderSurface extends GLSurfaceView {
		public RenderSurface(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onMeasure(int widthSpec, int heightSpec) {
			if (size != null) {
				super.onMeasure(MeasureSpec.makeMeasureSpec(size.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size.height, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthSpec, heightSpec);
			}
		}
	}
}
