package com.prisario.photoeditor.filter;

/**
 * Warms (above 50) or cools (below 50) the white balance; 50 leaves it.
 */
public class TemperatureFilter extends AdjustFilter {
    public TemperatureFilter() {
        super("temperature", 50, "    vec3 shift = temperature > 0.0 ? vec3(0.1, 0.03, -0.1) : vec3(-0.1, -0.01, 0.1);\n"
                + "    color.rgb = clamp(color.rgb + shift * abs(temperature), 0.0, 1.0);\n");
    }

    @Override
    protected float toValue(int progress) {
        return (progress - 50) / 50f;
    }
}
