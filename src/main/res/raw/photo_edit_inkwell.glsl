precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float intensity;
uniform vec3 iResolution;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float grey = dot(color.rgb, vec3(0.3, 0.59, 0.11));
    grey = smoothstep(0.05, 0.95, grey);
    vec2 p = textureCoordinate * 2.0 - 1.0;
    p.x *= iResolution.x / max(iResolution.y, 1.0);
    grey *= 1.0 - 0.15 * dot(p, p) / 2.0;
    gl_FragColor = vec4(mix(color.rgb, vec3(grey), intensity), color.a);
}
