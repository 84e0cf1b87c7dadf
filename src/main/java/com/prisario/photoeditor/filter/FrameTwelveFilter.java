package com.prisario.photoeditor.filter;

import android.content.Context;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.GlUtils;

/**
 * Shader frame: a white passe-partout with a thin dark inner line (photo_edit_frame_twelve).
 */
public class FrameTwelveFilter extends FilterItem {
    public FrameTwelveFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, GlUtils.readRawResource(context, R.raw.photo_edit_frame_twelve));
    }
}
