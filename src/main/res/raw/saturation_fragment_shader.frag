#version 100
// Moves every colour away from (or towards) its grey by u_Saturation (0..2: 0 grey, 1 leaves
// the picture).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform float u_Saturation;

varying vec2 v_TextureCoordinates;

const vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    float luminance = dot(color.rgb, luminanceWeighting);
    gl_FragColor = vec4(clamp(mix(vec3(luminance), color.rgb, u_Saturation), 0.0, 1.0), color.a);
}
