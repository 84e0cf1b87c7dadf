package com.prisario.photoeditor.filter;

/**
 * Adds -0.5..0.5 to each channel; 50 leaves the picture as it is.
 */
public class BrightnessFilter extends AdjustFilter {
    public BrightnessFilter() {
        super("brightness", 50, "    color.rgb = clamp(color.rgb + vec3(brightness), 0.0, 1.0);\n");
    }

    @Override
    protected float toValue(int progress) {
        return (progress - 50) / 100f;
    }
}
