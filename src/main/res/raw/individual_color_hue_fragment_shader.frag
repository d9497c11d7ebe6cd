#version 100
// Turns the hue of the reds, greens and blues by their own angle in radians (u_RedHueAdjust,
// u_GreenHueAdjust, u_BlueHueAdjust: -pi..pi, 0 leaves them). A colour between two of them
// takes both angles in proportion to its closeness; greys stay grey.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform float u_RedHueAdjust;
uniform float u_GreenHueAdjust;
uniform float u_BlueHueAdjust;

varying vec2 v_TextureCoordinates;

const float PI = 3.1415927;
const float THIRD_TURN = 2.0943951;

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    float grey = (color.r + color.g + color.b) / 3.0;
    // Chroma plane: red at 0, green at 120 and blue at 240 degrees.
    vec2 chroma = vec2(color.r - 0.5 * (color.g + color.b), 0.8660254 * (color.g - color.b));
    float hue = length(chroma) > 0.0001 ? atan(chroma.y, chroma.x) : 0.0;
    // Weights fall from 1 at each primary's hue to 0 at the next one's; they always sum to 1.
    vec3 distance = abs(mod(vec3(hue) - vec3(0.0, THIRD_TURN, 2.0 * THIRD_TURN) + PI, 2.0 * PI) - PI);
    vec3 weights = max(vec3(1.0) - distance / THIRD_TURN, 0.0);
    float angle = dot(weights, vec3(u_RedHueAdjust, u_GreenHueAdjust, u_BlueHueAdjust));
    float c = cos(angle);
    float s = sin(angle);
    chroma = vec2(c * chroma.x - s * chroma.y, s * chroma.x + c * chroma.y);
    vec3 rgb = vec3(grey) + vec3(chroma.x * 0.6666667,
                                 chroma.y * 0.5773503 - chroma.x * 0.3333333,
                                 -chroma.y * 0.5773503 - chroma.x * 0.3333333);
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
