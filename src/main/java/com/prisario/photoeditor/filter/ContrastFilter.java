package com.prisario.photoeditor.filter;

/**
 * Scales the distance from mid grey by 0.5..1.5; 50 gives 1.
 */
public class ContrastFilter extends AdjustFilter {
    public ContrastFilter() {
        super("contrast", 50, "    color.rgb = clamp((color.rgb - vec3(0.5)) * contrast + vec3(0.5), 0.0, 1.0);\n");
    }

    @Override
    protected float toValue(int progress) {
        return 1f + (progress - 50) / 100f;
    }
}
