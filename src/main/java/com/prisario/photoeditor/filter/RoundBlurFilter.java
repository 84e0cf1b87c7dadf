package com.prisario.photoeditor.filter;

import android.content.Context;

import com.prisario.photoeditor.R;

/**
 * Sharp inside a circle round the focus, blurred outside; intensity is the slider's 0..100.
 */
public class RoundBlurFilter extends BlurFilter {
    public RoundBlurFilter(Context context) {
        super(context, R.raw.photo_edit_round_blur, 50f);
    }
}
