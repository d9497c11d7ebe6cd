#version 100
// One point per read-back pixel. position holds its RGBA bytes as 0..255; the red level picks
// the column of the 256x3 histogram framebuffer, in its middle row. The point adds one count to
// the red channel there (additive blending).
attribute vec4 position;

varying vec3 colorFactor;

void main()
{
    float level = clamp(floor(position.r + 0.5), 0.0, 255.0);
    colorFactor = vec3(1.0, 0.0, 0.0);
    gl_Position = vec4((level + 0.5) / 128.0 - 1.0, 0.0, 0.0, 1.0);
    gl_PointSize = 1.0;
}
