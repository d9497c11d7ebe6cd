#version 100
// Scales every channel's distance from mid-grey by u_Contrast (0..2, 1 leaves the picture).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform float u_Contrast;

varying vec2 v_TextureCoordinates;

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    gl_FragColor = vec4(clamp((color.rgb - vec3(0.5)) * u_Contrast + vec3(0.5), 0.0, 1.0), color.a);
}
