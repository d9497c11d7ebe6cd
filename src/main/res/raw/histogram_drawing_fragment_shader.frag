#version 100
// Draws the histogram: at every column a bar per channel, as high as its count (255 counts fill
// the height), over backgroundColor.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D inputImageTexture;
uniform vec4 backgroundColor;

varying vec2 textureCoordinate;
varying float height;

void main()
{
    vec3 counts = texture2D(inputImageTexture, textureCoordinate).rgb;
    vec3 bars = step(vec3(height), counts);
    gl_FragColor = max(bars.r, max(bars.g, bars.b)) > 0.0 ? vec4(bars, 1.0) : backgroundColor;
}
