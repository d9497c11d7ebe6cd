#version 100
// u_Shadows (0..1, 0 leaves them) lifts the dark tones; u_Highlights (0..1, 1 leaves them)
// below 1 pulls the bright tones down. Works on luminance and shifts all channels alike.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform float u_Highlights;
uniform float u_Shadows;

varying vec2 v_TextureCoordinates;

const vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    float luminance = clamp(dot(color.rgb, luminanceWeighting), 0.0, 1.0);
    float lifted = clamp(luminance + u_Shadows * (sqrt(luminance) - luminance) * (1.0 - luminance), 0.0, 1.0);
    float inverse = 1.0 - lifted;
    float lowered = 1.0 - (inverse + (1.0 - u_Highlights) * (sqrt(inverse) - inverse) * (1.0 - inverse));
    gl_FragColor = vec4(clamp(color.rgb + vec3(lowered - luminance), 0.0, 1.0), color.a);
}
