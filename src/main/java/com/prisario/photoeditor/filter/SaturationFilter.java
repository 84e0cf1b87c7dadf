/*
 * Blends each pixel between its luminance grey and its own colour, going beyond the original
 * colour above the midpoint.
 */
package com.prisario.photoeditor.filter;

/**
 * Mixes between grey (0) and twice the colour (2); 50 gives 1.
 */
public class SaturationFilter extends AdjustFilter {
    public SaturationFilter() {
        super("saturation", 50, "    vec3 grey = vec3(dot(color.rgb, vec3(0.2125, 0.7154, 0.0721)));\n"
                + "    color.rgb = clamp(mix(grey, color.rgb, saturation), 0.0, 1.0);\n");
    }

    @Override
    protected float toValue(int progress) {
        // Progress 75 gives 1.5, which pushes colours half again further from grey.
        return progress / 50f;
    }
}
