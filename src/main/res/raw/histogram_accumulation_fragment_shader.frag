#version 100
// Each point adds one 8-bit count (1/255) to the channels its sampling vertex shader chose;
// additive blending (GL_ONE, GL_ONE) sums them per level.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec3 colorFactor;

void main()
{
    gl_FragColor = vec4(colorFactor / 255.0, 1.0);
}
