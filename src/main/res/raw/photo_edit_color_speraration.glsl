precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec3 iResolution;
uniform float iTime;

void main()
{
    vec2 shift = vec2(sin(iTime) * 12.0 / max(iResolution.x, 1.0), 0.0);
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float r = texture2D(inputImageTexture, textureCoordinate + shift).r;
    float b = texture2D(inputImageTexture, textureCoordinate - shift).b;
    gl_FragColor = vec4(r, color.g, b, color.a);
}
