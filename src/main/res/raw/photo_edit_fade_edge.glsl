precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec3 iResolution;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec2 px = min(textureCoordinate, 1.0 - textureCoordinate) * iResolution.xy;
    float edge = min(px.x, px.y) / (0.12 * min(iResolution.x, iResolution.y));
    gl_FragColor = vec4(mix(vec3(1.0), color.rgb, smoothstep(0.0, 1.0, edge)), color.a);
}
