/*
 * Chains several filters as a single FilterItem. prepare, onSizeChanged and destroy are passed on
 * to every member in turn. Only onSizeChanged allocates the intermediate framebuffers, so onDraw
 * draws nothing for a group of two or more until it has run.
 */
package com.prisario.photoeditor.filter.base;

import android.opengl.GLES20;

import com.prisario.photoeditor.filter.util.GlUtils;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Applies the filters in list order. Each pass but the last draws into its own framebuffer
 * texture at output size; the first pass takes the caller's texture coordinates, the last the
 * caller's quad, so orientation and scaling are applied once.
 */
public class FilterGroup extends FilterItem {
    /**
     * Intermediate passes use these, so each framebuffer texture maps one-to-one onto the next
     * pass.
     */
    private static final float[] FULL_CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] IDENTITY_TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * The list is kept as given; its size decides how many framebuffers are made.
     */
    private final List<FilterItem> filters;
    private final FloatBuffer fullCube = GlUtils.createBuffer(FULL_CUBE);
    private final FloatBuffer identityTexture = GlUtils.createBuffer(IDENTITY_TEXTURE);
    /**
     * Parallel arrays: frameTextures[i] is the colour attachment of frameBuffers[i]; both are null
     * when nothing is allocated.
     */
    private int[] frameBuffers;
    private int[] frameTextures;

    public FilterGroup(List<FilterItem> filters) {
        this.filters = filters;
    }

    @Override
    public void prepare() {
        // super.prepare() sets the initialized flag that onDraw and destroy check.
        super.prepare();
        // Framebuffers of an earlier context are not ours to delete here.
        frameBuffers = null;
        frameTextures = null;
        for (FilterItem filter : filters) {
            filter.prepare();
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        // The old framebuffers are deleted before new ones are made at the new size.
        deleteFrameBuffers();
        for (FilterItem filter : filters) {
            filter.onSizeChanged(width, height);
        }
        // One framebuffer for each pass but the last: three filters need two, and a single filter
        // needs none and draws straight to the bound target.
        int count = filters.size() - 1;
        if (count <= 0) {
            return;
        }
        frameBuffers = new int[count];
        frameTextures = new int[count];
        GLES20.glGenFramebuffers(count, frameBuffers, 0);
        GLES20.glGenTextures(count, frameTextures, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextures[i]);
            // Null data only allocates storage at output size; each pass fills its texture when it
            // draws.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamping keeps samples near the border, such as neighbour reads, from wrapping to
            // the opposite edge.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frameTextures[i], 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Restores the default bindings, so the next draw does not land in an intermediate
        // texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The group never calls super.onDraw, so it runs its own queue here.
        runPendingTasks();
        // Nothing is drawn before prepare(), for an empty list, or for several filters before
        // onSizeChanged has made the framebuffers.
        if (!isInitialized() || filters.isEmpty() || (filters.size() > 1 && frameBuffers == null)) {
            return;
        }
        int input = textureId;
        int last = filters.size() - 1;
        for (int i = 0; i <= last; i++) {
            if (i < last) {
                // Inner passes render into their own framebuffer; with several passes, the last
                // draws to framebuffer 0, which the bind below restores.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            }
            // With three filters, pass 0 reads the caller's texture with the caller's coordinates
            // into frameTextures[0], pass 1 reads that into frameTextures[1], and pass 2 draws
            // frameTextures[1] onto the caller's quad.
            filters.get(i).onDraw(input, i == last ? cubeBuffer : fullCube, i == 0 ? textureBuffer : identityTexture);
            if (i < last) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                input = frameTextures[i];
            }
        }
    }

    @Override
    public void destroy() {
        // A group that was never prepared or is already destroyed does nothing here.
        if (!isInitialized()) {
            return;
        }
        deleteFrameBuffers();
        for (FilterItem filter : filters) {
            filter.destroy();
        }
        super.destroy();
    }

    private void deleteFrameBuffers() {
        // frameTextures is set and cleared together with frameBuffers, so it is non-null whenever
        // frameBuffers is.
        if (frameBuffers != null) {
            GLES20.glDeleteTextures(frameTextures.length, frameTextures, 0);
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            frameBuffers = null;
            frameTextures = null;
        }
    }
}
