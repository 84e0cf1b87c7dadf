package com.prisario.photoeditor.filter;

import android.content.Context;

import com.prisario.photoeditor.R;

/**
 * Pixelates a circle round the focus; intensity is the block size in texture units, starting at
 * the value of progress 50.
 */
public class MosaicFilter extends BlurFilter {
    public MosaicFilter(Context context) {
        super(context, R.raw.photo_edit_mosaic, (50 + 1) / 5000f);
    }
}
