precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float intensity;
uniform vec2 center;
uniform float radius;
uniform vec3 iResolution;

vec3 blur(float amount)
{
    vec2 stepSize = amount * 6.0 / max(iResolution.xy, vec2(1.0));
    vec3 sum = vec3(0.0);
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            sum += texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * stepSize).rgb;
        }
    }
    return sum / 25.0;
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec2 p = textureCoordinate - center;
    p.y *= iResolution.y / max(iResolution.x, 1.0);
    float outside = smoothstep(radius, radius + 0.15, length(p));
    gl_FragColor = vec4(mix(color.rgb, blur(intensity / 100.0), outside), color.a);
}
