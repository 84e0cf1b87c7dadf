precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform sampler2D inputImageTexture4;
uniform sampler2D inputImageTexture5;
uniform sampler2D inputImageTexture6;
uniform float intensity;

vec3 curve(sampler2D map, vec3 c)
{
    return vec3(texture2D(map, vec2(c.r, 0.5)).r, texture2D(map, vec2(c.g, 0.5)).g, texture2D(map, vec2(c.b, 0.5)).b);
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = curve(inputImageTexture2, color.rgb);
    vec3 overlay = curve(inputImageTexture3, c);
    c = mix(c, overlay, 0.5);
    c *= texture2D(inputImageTexture4, textureCoordinate).rgb;
    vec3 blowout = curve(inputImageTexture5, c);
    c = mix(c, blowout, 0.3);
    c = curve(inputImageTexture6, c);
    gl_FragColor = vec4(clamp(mix(color.rgb, c, intensity * 2.0), 0.0, 1.0), color.a);
}
