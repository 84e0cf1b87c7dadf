precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float intensity;
uniform vec2 center;
uniform float radius;
uniform vec3 iResolution;

void main()
{
    vec2 p = textureCoordinate - center;
    p.y *= iResolution.y / max(iResolution.x, 1.0);
    vec2 block = vec2(intensity, intensity * iResolution.x / max(iResolution.y, 1.0));
    vec2 uv = textureCoordinate;
    if (length(p) < radius) {
        uv = (floor(uv / block) + 0.5) * block;
    }
    gl_FragColor = texture2D(inputImageTexture, uv);
}
