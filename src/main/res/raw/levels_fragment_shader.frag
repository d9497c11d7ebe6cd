#version 100
// Levels per channel (x red, y green, z blue): the input range levelMinimum..levelMaximum is
// stretched to 0..1, bent by the midtone power 1/levelMiddle (above 1 brightens), then mapped
// onto minOutput..maxOutput. 0, 1, 1, 0, 1 leave the picture.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_TextureUnit;
uniform vec3 levelMinimum;
uniform vec3 levelMiddle;
uniform vec3 levelMaximum;
uniform vec3 minOutput;
uniform vec3 maxOutput;

varying vec2 v_TextureCoordinates;

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    vec3 stretched = clamp((color.rgb - levelMinimum) / max(levelMaximum - levelMinimum, vec3(0.0001)), 0.0, 1.0);
    vec3 bent = pow(stretched, vec3(1.0) / max(levelMiddle, vec3(0.0001)));
    gl_FragColor = vec4(mix(minOutput, maxOutput, bent), color.a);
}
