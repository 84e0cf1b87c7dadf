/*
 * Blends an overlay bitmap over the picture, weighted by the overlay's alpha and sampled from
 * texture unit 3. setBitmap and onInitialized both put an upload on the filter's draw queue, and
 * that upload replaces any earlier texture. bindTextures binds the texture at each draw and sets
 * intensity to 0 when there is none, so the shader then passes the picture through unchanged.
 * releaseTextures deletes the texture when the filter is destroyed.
 */
package com.prisario.photoeditor.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

/**
 * Lays a frame bitmap ("inputImageTexture2", unit 3) over the picture by its alpha. The bitmap is
 * kept, so each GL context (view or offscreen) uploads it again; with none it draws the picture.
 */
public class FrameFilter extends FilterItem {
    private Bitmap bitmap;
    /**
     * -1 means that no frame texture exists in the current context.
     */
    private int textureId = -1;
    private int frameLocation;

    public FrameFilter() {
        super(NO_FILTER_VERTEX_SHADER, "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform sampler2D inputImageTexture2;\n"
                + "uniform float intensity;\n"
                + "void main()\n"
                + "{\n"
                + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    vec4 frame = texture2D(inputImageTexture2, textureCoordinate);\n"
                + "    gl_FragColor = vec4(mix(color.rgb, frame.rgb, frame.a * intensity), color.a);\n"
                + "}");
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        frameLocation = GLES20.glGetUniformLocation(program, "inputImageTexture2");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        // Ids of an earlier context are not valid here.
        textureId = -1;
        upload();
    }

    /**
     * The upload waits for the next draw on the GL thread, and the bitmap is kept so that a later
     * prepare() can upload it again.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        upload();
    }

    /**
     * Only the reference is cleared; an already uploaded texture stays until the next upload or
     * releaseTextures.
     */
    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    private void upload() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The previous texture is deleted first, so repeated setBitmap calls do not pile
                // up textures in the context.
                if (textureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                    textureId = -1;
                }
                // A null or recycled bitmap leaves textureId at -1, which bindTextures treats as
                // no frame.
                if (bitmap != null && !bitmap.isRecycled()) {
                    textureId = GlUtils.loadTexture(bitmap);
                }
            }
        });
    }

    @Override
    protected void bindTextures() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId == -1 ? 0 : textureId);
        // Using unit 3 keeps the frame off unit 0, where FilterItem.onDraw binds the input
        // picture.
        GLES20.glUniform1i(frameLocation, 3);
        // With no frame texture nothing is blended in.
        GLES20.glUniform1f(intensityLocation, textureId == -1 ? 0f : 1f);
        // Unit 0 is made active again, so later texture binds go to the input unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }
}
