precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 singleStepOffset;
uniform float intensity;

float grey(vec2 uv)
{
    return dot(texture2D(inputImageTexture, uv).rgb, vec3(0.3, 0.59, 0.11));
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float dx = grey(textureCoordinate + vec2(singleStepOffset.x, 0.0)) - grey(textureCoordinate - vec2(singleStepOffset.x, 0.0));
    float dy = grey(textureCoordinate + vec2(0.0, singleStepOffset.y)) - grey(textureCoordinate - vec2(0.0, singleStepOffset.y));
    float edge = clamp(length(vec2(dx, dy)) * intensity * 0.25, 0.0, 1.0);
    float paper = 0.95 + 0.05 * grey(textureCoordinate);
    gl_FragColor = vec4(vec3(paper * (1.0 - edge)), color.a);
}
