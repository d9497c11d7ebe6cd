#version 100
// Turns every colour's hue by u_HueAdjust radians (-pi..pi, 0 leaves the picture) about the
// grey axis; red turns towards green for positive angles.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform float u_HueAdjust;

varying vec2 v_TextureCoordinates;

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    float grey = (color.r + color.g + color.b) / 3.0;
    // Chroma plane: red at 0, green at 120 and blue at 240 degrees.
    vec2 chroma = vec2(color.r - 0.5 * (color.g + color.b), 0.8660254 * (color.g - color.b));
    float c = cos(u_HueAdjust);
    float s = sin(u_HueAdjust);
    chroma = vec2(c * chroma.x - s * chroma.y, s * chroma.x + c * chroma.y);
    vec3 rgb = vec3(grey) + vec3(chroma.x * 0.6666667,
                                 chroma.y * 0.5773503 - chroma.x * 0.3333333,
                                 -chroma.y * 0.5773503 - chroma.x * 0.3333333);
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
