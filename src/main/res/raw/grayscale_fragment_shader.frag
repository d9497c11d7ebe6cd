#version 100
// Turns the picture into its luminance while u_TurnOn is 1; 0 leaves it.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform float u_TurnOn;

varying vec2 v_TextureCoordinates;

const vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    float luminance = dot(color.rgb, luminanceWeighting);
    gl_FragColor = vec4(mix(color.rgb, vec3(luminance), u_TurnOn), color.a);
}
