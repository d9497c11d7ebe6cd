#version 100
// Full quad in the histogram's viewport. Texture x picks the level column; height runs from 0
// at the bottom edge to 1 at the top edge.
attribute vec4 position;
attribute vec2 inputTextureCoordinate;

varying vec2 textureCoordinate;
varying float height;

void main()
{
    // Row 1, the middle of the 256x3 histogram texture, holds the counts.
    textureCoordinate = vec2(inputTextureCoordinate.x, 0.5);
    height = position.y * 0.5 + 0.5;
    gl_Position = vec4(position.xy, 0.0, 1.0);
}
