precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec2 edge = min(textureCoordinate, 1.0 - textureCoordinate);
    float d = min(edge.x, edge.y);
    vec3 c = color.rgb;
    if (d < 0.06) {
        c = vec3(0.97);
    } else if (d < 0.065) {
        c = vec3(0.2);
    }
    gl_FragColor = vec4(c, color.a);
}
