package com.prisario.photoeditor.filter;

/**
 * Darkens the corners, up to black at level 1.
 */
public class VignetteFilter extends LevelFilter {
    public VignetteFilter() {
        super("    float d = distance(textureCoordinate, vec2(0.5)) * 1.4142;\n"
                + "    color.rgb *= 1.0 - level * smoothstep(0.3, 1.0, d);\n");
    }
}
