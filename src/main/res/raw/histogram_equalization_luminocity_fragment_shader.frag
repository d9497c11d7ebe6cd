#version 100
// Equalizes luminosity. The luminance (weights u_LuminanceWeighting) picks a texel of the 256x1
// lookup texture on unit u_AnotherTextureUnit, which holds the equalized level of every input
// level; each channel moves by the difference.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform sampler2D u_AnotherTextureUnit;
uniform vec3 u_LuminanceWeighting;

varying vec2 v_TextureCoordinates;

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    float luminance = clamp(dot(color.rgb, u_LuminanceWeighting), 0.0, 1.0);
    // Centre of the texel for the luminance's 8-bit level.
    vec3 equalized = texture2D(u_AnotherTextureUnit, vec2((floor(luminance * 255.0 + 0.5) + 0.5) / 256.0, 0.5)).rgb;
    gl_FragColor = vec4(clamp(color.rgb + equalized - vec3(luminance), 0.0, 1.0), color.a);
}
