#version 100
// Inverts the colours (a negative becomes a positive) while u_TurnOn is 1; 0 leaves them.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform float u_TurnOn;

varying vec2 v_TextureCoordinates;

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    gl_FragColor = vec4(mix(color.rgb, vec3(1.0) - color.rgb, u_TurnOn), color.a);
}
