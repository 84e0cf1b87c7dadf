/*
 * Draws a texture on a four-vertex triangle strip with one fixed pass-through program. init needs
 * a current GL context. The texture and view sizes can arrive in any order, because each setter
 * recomputes the quad, which stays full-screen until all four sizes are above 0.
 */
package com.prisario.photoeditor.photoeditor.effect.gl;

import android.opengl.GLES20;

import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

import java.nio.FloatBuffer;

/**
 * Draws a texture into the view (framebuffer 0), fitted inside it at the texture's aspect.
 */
public class TextureRenderer {
    /**
     * Paired with the quad's bottom-left, bottom-right, top-left and top-right corners. The bottom
     * gets t 1, so texture row 0 shows at the top.
     */
    private static final float[] TEXTURE_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private int program;
    private int textureLocation;
    private int positionLocation;
    private int textureCoordinateLocation;
    private final FloatBuffer textureBuffer = GlUtils.createBuffer(TEXTURE_COORDS);
    private FloatBuffer cubeBuffer;
    private int viewWidth;
    private int viewHeight;
    private int textureWidth;
    private int textureHeight;

    public void init() {
        program = GlUtils.createProgram(FilterItem.NO_FILTER_VERTEX_SHADER, FilterItem.NO_FILTER_FRAGMENT_SHADER);
        textureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        computeOutputVertices();
    }

    public void updateTextureSize(int width, int height) {
        textureWidth = width;
        textureHeight = height;
        computeOutputVertices();
    }

    public void updateViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        computeOutputVertices();
    }

    public void renderTexture(int texId) {
        // Rebinds the default framebuffer on every call, so drawing lands on screen even after an
        // offscreen pass left another framebuffer bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(program);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void computeOutputVertices() {
        float x = 1f;
        float y = 1f;
        if (textureWidth > 0 && textureHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            // Texture aspect over view aspect. A 2000 by 1000 texture in a 1000 by 1000 view gives
            // 2, so y becomes 0.5 and the image fills the width with bands above and below. A 1000
            // by 2000 texture gives 0.5, so x becomes 0.5.
            float relative = ((float) textureWidth / textureHeight) / ((float) viewWidth / viewHeight);
            if (relative > 1f) {
                y = 1f / relative;
            } else {
                x = relative;
            }
        }
        // Allocates a new direct buffer on each size change; renderTexture reads whichever buffer
        // is current.
        cubeBuffer = GlUtils.createBuffer(new float[]{-x, -y, x, -y, -x, y, x, y});
    }
}
