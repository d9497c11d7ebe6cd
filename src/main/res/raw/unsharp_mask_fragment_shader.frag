#version 100
// Sharpens: pushes the picture (unit u_TextureUnit) away from its blurred copy (unit
// u_AnotherTextureUnit) by u_Intensity (1 leaves the picture, 2 adds the full difference once,
// 0 gives the blurred copy).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform sampler2D u_AnotherTextureUnit;
uniform float u_Intensity;

varying vec2 v_TextureCoordinates;
varying vec2 v_AnotherTextureCoordinates;

void main()
{
    vec4 sharp = texture2D(u_TextureUnit, v_TextureCoordinates);
    vec3 blurred = texture2D(u_AnotherTextureUnit, v_AnotherTextureCoordinates).rgb;
    gl_FragColor = vec4(clamp(mix(blurred, sharp.rgb, u_Intensity), 0.0, 1.0), sharp.a);
}
