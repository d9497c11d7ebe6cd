#version 100
// Saturation of the reds, greens and blues by their own factor (u_RedSaturation,
// u_GreenSaturation, u_BlueSaturation: 0..2, 1 leaves them). A colour between two of them takes
// both factors in proportion to its closeness.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform float u_RedSaturation;
uniform float u_GreenSaturation;
uniform float u_BlueSaturation;

varying vec2 v_TextureCoordinates;

const vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);
const float PI = 3.1415927;
const float THIRD_TURN = 2.0943951;

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    // Hue in the chroma plane: red at 0, green at 120 and blue at 240 degrees.
    vec2 chroma = vec2(color.r - 0.5 * (color.g + color.b), 0.8660254 * (color.g - color.b));
    float hue = length(chroma) > 0.0001 ? atan(chroma.y, chroma.x) : 0.0;
    // Weights fall from 1 at each primary's hue to 0 at the next one's; they always sum to 1.
    vec3 distance = abs(mod(vec3(hue) - vec3(0.0, THIRD_TURN, 2.0 * THIRD_TURN) + PI, 2.0 * PI) - PI);
    vec3 weights = max(vec3(1.0) - distance / THIRD_TURN, 0.0);
    float saturation = dot(weights, vec3(u_RedSaturation, u_GreenSaturation, u_BlueSaturation));
    float luminance = dot(color.rgb, luminanceWeighting);
    gl_FragColor = vec4(clamp(mix(vec3(luminance), color.rgb, saturation), 0.0, 1.0), color.a);
}
