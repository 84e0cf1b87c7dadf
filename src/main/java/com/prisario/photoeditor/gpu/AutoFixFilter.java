package com.prisario.photoeditor.gpu;

import com.prisario.photoeditor.filter.base.FilterItem;

/**
 * One-tap tone correction in plain GLSL: lifts shadows and mid tones a little, adds some contrast
 * and saturation.
 */
public class AutoFixFilter extends FilterItem {
    public AutoFixFilter() {
        super(NO_FILTER_VERTEX_SHADER, "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "void main()\n"
                + "{\n"
                + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    vec3 c = pow(color.rgb, vec3(0.9));\n"
                + "    c = (c - vec3(0.5)) * 1.1 + vec3(0.5);\n"
                + "    float grey = dot(c, vec3(0.2125, 0.7154, 0.0721));\n"
                + "    c = mix(vec3(grey), c, 1.15);\n"
                + "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);\n"
                + "}");
    }
}
