/*
 * Sharpens by adding each pixel's difference from its four one-texel neighbours, scaled by the
 * level.
 */
package com.prisario.photoeditor.filter;

/**
 * Unsharp mask over the four neighbours, amount up to 2 at level 1.
 */
public class SharpenFilter extends LevelFilter {
    public SharpenFilter() {
        // texel is one pixel in texture units. At level 0.5, a pixel 0.1 brighter than each of its
        // neighbours gains 2 × 0.5 × 0.4 = 0.4.
        super("    vec2 texel = 1.0 / iResolution.xy;\n"
                + "    vec3 around = texture2D(inputImageTexture, textureCoordinate + vec2(texel.x, 0.0)).rgb\n"
                + "        + texture2D(inputImageTexture, textureCoordinate - vec2(texel.x, 0.0)).rgb\n"
                + "        + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texel.y)).rgb\n"
                + "        + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texel.y)).rgb;\n"
                + "    color.rgb = clamp(color.rgb + 2.0 * level * (4.0 * color.rgb - around), 0.0, 1.0);\n");
    }
}
