/*
 * Brightens or darkens the picture by multiplying its colour by a power of two, with the slider
 * mapped to stops around its midpoint.
 */
package com.prisario.photoeditor.filter;

/**
 * Multiplies by 2^exposure with exposure -1..1 stops; 50 gives 0.
 */
public class ExposureFilter extends AdjustFilter {
    public ExposureFilter() {
        super("exposure", 50, "    color.rgb = clamp(color.rgb * pow(2.0, exposure), 0.0, 1.0);\n");
    }

    @Override
    protected float toValue(int progress) {
        // Progress 75 gives 0.5, so the shader multiplies the colour by about 1.41.
        return (progress - 50) / 50f;
    }
}
