package com.prisario.photoeditor.filter;

/**
 * Lifts the dark tones by up to 0.5 of their distance to mid grey; 0 leaves them.
 */
public class ShadowFilter extends AdjustFilter {
    public ShadowFilter() {
        super("shadows", 0, "    float luminance = dot(color.rgb, vec3(0.3, 0.59, 0.11));\n"
                + "    float dark = 1.0 - smoothstep(0.0, 0.6, luminance);\n"
                + "    color.rgb = clamp(color.rgb + vec3(shadows * dark * (0.5 - luminance)), 0.0, 1.0);\n");
    }

    @Override
    protected float toValue(int progress) {
        return progress / 100f;
    }
}
