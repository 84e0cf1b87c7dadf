precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float intensity;
uniform vec3 iResolution;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 pink = vec3(1.0, 0.6, 0.75);
    vec3 c = mix(color.rgb, 1.0 - (1.0 - color.rgb) * (1.0 - pink), intensity * 2.0);
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
