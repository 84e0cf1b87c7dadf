precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec3 iResolution;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec2 p = textureCoordinate * 2.0 - 1.0;
    p.x *= iResolution.x / max(iResolution.y, 1.0);
    float dist = length(p) / length(vec2(iResolution.x / max(iResolution.y, 1.0), 1.0));
    float blend = smoothstep(0.55, 0.95, dist);
    vec3 soft = mix(color.rgb, vec3(0.98, 0.96, 0.92), 0.6);
    gl_FragColor = vec4(mix(color.rgb, soft, blend), color.a);
}
