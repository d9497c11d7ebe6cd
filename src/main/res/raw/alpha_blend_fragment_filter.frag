#version 100
// Lays the second texture (unit u_AnotherTextureUnit) over the picture, weighted by
// u_MixturePercent (0..1) times the second texture's own alpha.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform sampler2D u_AnotherTextureUnit;
uniform float u_MixturePercent;

varying vec2 v_TextureCoordinates;
varying vec2 v_AnotherTextureCoordinates;

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    vec4 another = texture2D(u_AnotherTextureUnit, v_AnotherTextureCoordinates);
    gl_FragColor = vec4(mix(color.rgb, another.rgb, another.a * u_MixturePercent), color.a);
}
