precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float intensity;

vec3 curve(sampler2D map, vec3 c)
{
    return vec3(texture2D(map, vec2(c.r, 0.5)).r, texture2D(map, vec2(c.g, 0.5)).g, texture2D(map, vec2(c.b, 0.5)).b);
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = curve(inputImageTexture2, color.rgb);
    c = c * vec3(0.97, 0.92, 0.85) + vec3(0.1, 0.05, 0.12);
    gl_FragColor = vec4(clamp(mix(color.rgb, c, intensity), 0.0, 1.0), color.a);
}
