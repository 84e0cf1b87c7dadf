precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float intensity;
uniform vec3 iResolution;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 cool = color.rgb * vec3(0.9, 1.0, 1.15) + vec3(0.0, 0.02, 0.05);
    vec2 p = textureCoordinate - 0.5;
    p.x *= iResolution.x / max(iResolution.y, 1.0);
    float vignette = 1.0 - smoothstep(0.4, 0.9, length(p)) * 0.4;
    vec3 c = mix(color.rgb, cool, intensity) * mix(1.0, vignette, intensity);
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
