package com.prisario.photoeditor.filter;

import android.content.Context;

/**
 * Shader frame: the edges fade out (photo_edit_fade_edge).
 */
public class FrameTenFilter extends FadeEdgeFilter {
    public FrameTenFilter(Context context) {
        super(context);
    }
}
