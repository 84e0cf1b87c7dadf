/*
 * Turns the hue by converting to YIQ, rotating the I/Q chroma pair by the angle, and converting
 * back with the luminance Y kept.
 */
package com.prisario.photoeditor.filter;

/**
 * Turns the hue by progress * 3.6 degrees (in radians to the shader); 0 leaves it.
 */
public class HueFilter extends AdjustFilter {
    public HueFilter() {
        super("hueAdjust", 0, "    float y = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
                + "    float i = dot(color.rgb, vec3(0.596, -0.274, -0.322));\n"
                + "    float q = dot(color.rgb, vec3(0.211, -0.523, 0.312));\n"
                + "    float c = cos(hueAdjust);\n"
                + "    float s = sin(hueAdjust);\n"
                + "    vec2 iq = vec2(i * c - q * s, i * s + q * c);\n"
                + "    color.rgb = clamp(vec3(y + 0.956 * iq.x + 0.621 * iq.y, y - 0.272 * iq.x - 0.647 * iq.y,"
                + " y - 1.106 * iq.x + 1.703 * iq.y), 0.0, 1.0);\n");
    }

    @Override
    protected float toValue(int progress) {
        // Progress 50 gives π, swapping each hue for its opposite; 100 gives a full turn, back to
        // the original hue.
        return (float) Math.toRadians(progress * 3.6);
    }
}
