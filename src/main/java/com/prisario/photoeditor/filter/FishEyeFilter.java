/*
 * Magnifies a central disc: each pixel inside the disc samples a point pulled toward the centre,
 * and the pull is strongest at the centre and grows with the level.
 */
package com.prisario.photoeditor.filter;

/**
 * Bulges the centre circle (half the shorter side in radius) outwards, more with the level.
 */
public class FishEyeFilter extends LevelFilter {
    public FishEyeFilter() {
        // p.x is scaled by the aspect so the disc is round on screen; at level 0, percent is 1 and
        // every pixel samples itself.
        super("    float aspect = iResolution.x / max(iResolution.y, 1.0);\n"
                + "    vec2 p = textureCoordinate - vec2(0.5);\n"
                + "    p.x *= aspect;\n"
                + "    float r = length(p);\n"
                + "    float radius = 0.5 * min(aspect, 1.0);\n"
                + "    if (r < radius) {\n"
                + "        float percent = 1.0 - (radius - r) / radius * 0.7 * level;\n"
                + "        p *= percent * percent;\n"
                + "        p.x /= aspect;\n"
                + "        color = texture2D(inputImageTexture, p + vec2(0.5));\n"
                + "    }\n");
    }
}
