precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec3 iResolution;
uniform float iTime;
uniform float offset;

float grey(vec2 uv)
{
    return dot(texture2D(inputImageTexture, uv).rgb, vec3(0.3, 0.59, 0.11));
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec2 step = (1.0 + offset) / max(iResolution.xy, vec2(1.0));
    float dx = grey(textureCoordinate + vec2(step.x, 0.0)) - grey(textureCoordinate - vec2(step.x, 0.0));
    float dy = grey(textureCoordinate + vec2(0.0, step.y)) - grey(textureCoordinate - vec2(0.0, step.y));
    float edge = clamp(length(vec2(dx, dy)) * 4.0, 0.0, 1.0);
    vec3 glow = vec3(0.4, 0.9, 1.0) * edge;
    gl_FragColor = vec4(clamp(color.rgb * (1.0 - 0.6 * iTime) + glow * iTime * 2.0, 0.0, 1.0), color.a);
}
