package com.prisario.photoeditor.filter;

import android.content.Context;

import com.prisario.photoeditor.R;

/**
 * Sharp in a horizontal band through the focus, blurred above and below it.
 */
public class LinearBlurFilter extends BlurFilter {
    public LinearBlurFilter(Context context) {
        super(context, R.raw.photo_edit_linear_blur, 50f);
    }
}
