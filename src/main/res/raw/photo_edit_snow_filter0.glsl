precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float intensity;
uniform vec3 iResolution;

float hash(vec2 p)
{
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

float flakes(vec2 uv, float scale)
{
    vec2 cell = floor(uv * scale);
    vec2 local = fract(uv * scale) - 0.5;
    vec2 offset = vec2(hash(cell), hash(cell + 7.0)) - 0.5;
    float size = 0.08 + 0.12 * hash(cell + 3.0);
    return 1.0 - smoothstep(size * 0.5, size, length(local - offset * 0.6));
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec2 uv = textureCoordinate * vec2(iResolution.x / max(iResolution.y, 1.0), 1.0);
    float snow = flakes(uv, 12.0) + 0.7 * flakes(uv + 0.37, 24.0);
    vec3 c = color.rgb * 0.9 + vec3(0.05, 0.07, 0.1);
    c = mix(c, vec3(1.0), clamp(snow * intensity, 0.0, 1.0));
    gl_FragColor = vec4(c, color.a);
}
