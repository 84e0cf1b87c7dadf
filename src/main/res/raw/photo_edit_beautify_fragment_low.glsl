precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 singleStepOffset;
uniform vec4 params;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 sum = color.rgb;
    float weight = 1.0;
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            vec3 s = texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * singleStepOffset).rgb;
            float w = 1.0 - clamp(distance(s, color.rgb) * 4.0, 0.0, 1.0);
            sum += s * w;
            weight += w;
        }
    }
    vec3 smooth = sum / weight;
    vec3 c = mix(color.rgb, smooth, params.x + params.y * 0.3);
    c = c + (1.0 - c) * c * params.z * 0.5;
    c = mix(vec3(dot(c, vec3(0.3, 0.59, 0.11))), c, 1.0 + params.w * 0.2);
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
