#version 100
// Raises every channel to the power u_Gamma (0..3, 1 leaves the picture; below 1 brightens).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform float u_Gamma;

varying vec2 v_TextureCoordinates;

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    gl_FragColor = vec4(pow(color.rgb, vec3(max(u_Gamma, 0.0001))), color.a);
}
