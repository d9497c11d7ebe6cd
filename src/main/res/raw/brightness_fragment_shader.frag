#version 100
// Adds u_Brightness (-1..1, 0 leaves the picture) to every channel.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform float u_Brightness;

varying vec2 v_TextureCoordinates;

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    gl_FragColor = vec4(clamp(color.rgb + vec3(u_Brightness), 0.0, 1.0), color.a);
}
