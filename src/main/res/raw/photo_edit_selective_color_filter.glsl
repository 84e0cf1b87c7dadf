precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float intensity;
uniform vec3 iResolution;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float grey = dot(color.rgb, vec3(0.3, 0.59, 0.11));
    float redness = color.r - max(color.g, color.b);
    float keep = clamp(redness * intensity, 0.0, 1.0);
    gl_FragColor = vec4(mix(vec3(grey), color.rgb, keep), color.a);
}
