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
    vec3 blowout = curve(inputImageTexture3, c);
    float luma = dot(c, vec3(0.299, 0.587, 0.114));
    c = mix(c, blowout, smoothstep(0.5, 1.0, luma));
    c = curve(inputImageTexture4, c);
    float grey = texture2D(inputImageTexture5, vec2(dot(c, vec3(0.3, 0.59, 0.11)), 0.5)).r;
    c = mix(vec3(grey), c, 0.8);
    vec3 screen = curve(inputImageTexture6, c);
    c = 1.0 - (1.0 - c) * (1.0 - 0.3 * screen);
    gl_FragColor = vec4(clamp(mix(color.rgb, c, intensity), 0.0, 1.0), color.a);
}
