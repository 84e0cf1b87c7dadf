/*
 * Shows a bitmap through a FilterItem, either on a GLSurfaceView's render thread or into a new
 * bitmap. The setters only store volatile fields and call refresh(), which marks the quad as stale
 * and asks for a redraw. At each frame the inner ViewRenderer reads those fields, prepares the
 * filter or uploads the image when the reference has changed, and rebuilds the quad for the scale
 * type and rotation. getFilteredBitmap() instead builds its own EGL pbuffer context, prepares the
 * same filter object there and destroys it, which leaves the filter uninitialised so the view
 * prepares it again.
 */
package com.prisario.photoeditor.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;
import com.prisario.photoeditor.gpuimage.util.Rotation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds an image and a filter. Shown through a GLSurfaceView, or rendered offscreen on the calling
 * thread by getFilteredBitmap(), which needs no view. The default filter is the identity.
 */
public class ImageRenderer {
    public enum ScaleType {CENTER_INSIDE, CENTER_CROP}

    /**
     * Full-viewport quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Offscreen the bitmap's first row goes to the framebuffer's first row, which glReadPixels
     * returns first, so the read pixels come out upright.
     */
    private static final float[] TEXTURE_READBACK = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final Context context;
    /**
     * Installed on the view as its renderer; apart from geometryChanged, its fields are used only
     * from the GL thread callbacks.
     */
    private final ViewRenderer viewRenderer = new ViewRenderer();
    private GLSurfaceView surfaceView;
    /**
     * Written by setters on any thread; each frame copies it to a local, so one frame works with
     * one filter.
     */
    private volatile FilterItem filter = new FilterItem();
    private volatile Bitmap image;
    private volatile ScaleType scaleType = ScaleType.CENTER_INSIDE;
    private volatile Rotation rotation = Rotation.NORMAL;
    /**
     * setColorAdjust replaces the whole array rather than changing its entries, so the GL thread
     * always reads one consistent triple.
     */
    private volatile float[] backgroundColor = {0f, 0f, 0f};

    public ImageRenderer(Context context) {
        this.context = context;
    }

    /**
     * GLSurfaceView needs the client version and config before setRenderer; RENDERMODE_WHEN_DIRTY
     * draws frames only when requestRender is called or the system asks.
     */
    public void setGLSurfaceView(GLSurfaceView view) {
        surfaceView = view;
        view.setEGLContextClientVersion(2);
        // 8-bit RGBA with a 16-bit depth buffer and no stencil, matching the RGBA_8888 surface
        // format.
        view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        view.getHolder().setFormat(PixelFormat.RGBA_8888);
        view.setRenderer(viewRenderer);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Sets the background (clear) colour, channels 0..1.
     */
    public void setColorAdjust(float red, float green, float blue) {
        // No alpha is stored, because onDrawFrame always clears with alpha 1.
        backgroundColor = new float[]{red, green, blue};
        refresh();
    }

    public void refresh() {
        // The flag is also set for changes that do not move the quad, such as colour or filter;
        // the next frame simply recomputes the quad. Without a view, the flag just stays set.
        viewRenderer.geometryChanged = true;
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        refresh();
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
        refresh();
    }

    /**
     * The view's GL thread prepares the new filter and drops the old one at its next frame.
     */
    public void setFilter(FilterItem filter) {
        this.filter = filter;
        refresh();
    }

    public FilterItem getFilter() {
        return filter;
    }

    /**
     * Keeps the bitmap (it is not recycled here); it is uploaded on the GL thread.
     */
    public void setImage(Bitmap bitmap) {
        image = bitmap;
        refresh();
    }

    /**
     * A failed open is only printed and leaves the image as it was; a stream that cannot be
     * decoded gives null, which clears the image so the view shows only the background.
     */
    public void setImage(Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            setImage(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setImage(File file) {
        // decodeFile gives null for a file it cannot decode, which clears the image.
        setImage(BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    /**
     * Renders the image through the current filter at the image's size, offscreen in an EGL
     * pbuffer on the calling thread. The filter is prepared again in that context and released
     * after, so a view showing it prepares it anew at its next frame.
     */
    public synchronized Bitmap getFilteredBitmap() {
        // The volatile fields are read once, so a concurrent setImage or setFilter cannot change
        // them mid-render. An image must be set, because getWidth is called on it directly.
        Bitmap source = image;
        FilterItem current = filter;
        int width = source.getWidth();
        int height = source.getHeight();
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major number at index 0 and the minor at index 1.
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
        // This context shares nothing with the view's, so the image texture and the filter program
        // must both be built again inside it.
        EGLContext eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The pbuffer has the image's size, so the output keeps the image's pixel dimensions.
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, eglContext);
        try {
            GLES20.glViewport(0, 0, width, height);
            // Clearing to transparent means any pixel the filter does not draw reads back with
            // alpha 0.
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            int texture = GlUtils.loadTexture(source);
            // onSizeChanged must follow prepare(), so that size-based state such as LevelFilter's
            // iResolution or FilterGroup's framebuffers matches the image.
            current.prepare();
            current.onSizeChanged(width, height);
            // The plain full quad and coordinates are used, so the view's rotation and scale type
            // are not applied here.
            current.onDraw(texture, GlUtils.createBuffer(CUBE), GlUtils.createBuffer(TEXTURE_READBACK));
            // 4 bytes per pixel; for example, a 4000×3000 image needs 48,000,000 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            // Destroying the filter while this context is current frees the program in the context
            // that built it and clears isInitialized, so the view's next frame prepares it again.
            current.destroy();
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // RGBA bytes are the memory layout of ARGB_8888.
            result.copyPixelsFromBuffer(pixels);
            return result;
        } finally {
            // Runs after a return or an exception: the context is unbound from this thread before
            // the surface and context are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, eglContext);
        }
    }

    /**
     * Draws on the view's GL thread.
     */
    private class ViewRenderer implements GLSurfaceView.Renderer {
        /**
         * Set by refresh() from any thread and by the GL thread itself; it starts true so the
         * first frame with an image builds the quad.
         */
        private volatile boolean geometryChanged = true;
        /**
         * The filter prepared in this context, compared by reference with the filter field at each
         * frame.
         */
        private FilterItem drawnFilter;
        /**
         * Compared by reference, so changing the pixels of the same bitmap does not trigger a new
         * upload.
         */
        private Bitmap drawnImage;
        private int textureId = -1;
        private int width;
        private int height;
        /**
         * Built by updateGeometry; both are null until the first frame that has an image.
         */
        private FloatBuffer cubeBuffer;
        private FloatBuffer textureBuffer;

        @Override
        public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            // A new context: the filter and texture are made again at the next frame.
            drawnFilter = null;
            drawnImage = null;
            textureId = -1;
        }

        /**
         * The filter drawn so far learns the new size here; a filter prepared later gets the size
         * in onDrawFrame instead.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
            this.height = height;
            GLES20.glViewport(0, 0, width, height);
            if (drawnFilter != null) {
                drawnFilter.onSizeChanged(width, height);
            }
            // The quad depends on the view's aspect, so it must be rebuilt.
            geometryChanged = true;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            float[] color = backgroundColor;
            // Opaque clear with the background colour, which shows around the image under
            // CENTER_INSIDE.
            GLES20.glClearColor(color[0], color[1], color[2], 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            FilterItem current = filter;
            // Prepares when the filter reference has changed or when the filter was destroyed, for
            // example by getFilteredBitmap; a filter that is only re-prepared is not destroyed
            // first.
            if (current != drawnFilter || !current.isInitialized()) {
                // The old filter is freed here, in the context it was prepared in.
                if (drawnFilter != null && drawnFilter != current) {
                    drawnFilter.destroy();
                }
                current.prepare();
                // width and height come from onSurfaceChanged.
                current.onSizeChanged(width, height);
                drawnFilter = current;
            }
            Bitmap currentImage = image;
            // Setting the image to null deletes the texture and leaves textureId at -1.
            if (currentImage != drawnImage) {
                if (textureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                }
                textureId = currentImage == null ? -1 : GlUtils.loadTexture(currentImage);
                drawnImage = currentImage;
                // A new image may have another aspect, so the quad is rebuilt.
                geometryChanged = true;
            }
            // With no image, the frame shows only the background clear.
            if (textureId == -1) {
                return;
            }
            if (geometryChanged) {
                geometryChanged = false;
                // currentImage is non-null here, because the return above ends the frame when
                // there is no texture.
                updateGeometry(currentImage);
            }
            current.onDraw(textureId, cubeBuffer, textureBuffer);
        }

        /**
         * Scales the quad so the image fits inside (or covers) the view at its own aspect.
         */
        private void updateGeometry(Bitmap bitmap) {
            Rotation currentRotation = rotation;
            // When the rotation is sideways, the bitmap's sides are swapped, so a 4000×3000 bitmap
            // is laid out as 3000×4000.
            float imageWidth = currentRotation.isSideways() ? bitmap.getHeight() : bitmap.getWidth();
            float imageHeight = currentRotation.isSideways() ? bitmap.getWidth() : bitmap.getHeight();
            float scaleW = width / imageWidth;
            float scaleH = height / imageHeight;
            // For a 1080×1920 view and a 4000×3000 image, scaleW is 0.27 and scaleH is 0.64.
            // CENTER_INSIDE takes 0.27, giving x = 1 and y ≈ 0.42, so the image fills the width
            // with bands above and below. CENTER_CROP takes 0.64, giving x ≈ 2.37 and y = 1, so
            // the sides are cropped.
            float scale = scaleType == ScaleType.CENTER_CROP ? Math.max(scaleW, scaleH) : Math.min(scaleW, scaleH);
            float x = imageWidth * scale / width;
            float y = imageHeight * scale / height;
            // x and y are half-extents in clip space, where 1 reaches the edge of the view.
            cubeBuffer = GlUtils.createBuffer(new float[]{-x, -y, x, -y, -x, y, x, y});
            // The rotation only changes the texture coordinates; the quad already carries the
            // swapped aspect.
            textureBuffer = GlUtils.createBuffer(currentRotation.coords);
        }
    }
}
