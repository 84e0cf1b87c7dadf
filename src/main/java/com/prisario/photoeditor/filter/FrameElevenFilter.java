package com.prisario.photoeditor.filter;

import android.content.Context;

/**
 * Shader frame: the edges blend into a soft white border (photo_edit_blending_edge).
 */
public class FrameElevenFilter extends BlendingEdgeFilter {
    public FrameElevenFilter(Context context) {
        super(context);
    }
}
