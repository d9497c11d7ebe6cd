#version 100
// Like base_vertex_shader, with a second set of coordinates for a second texture.
uniform mat4 u_Matrix;

attribute vec4 a_Position;
attribute vec2 a_TextureCoordinates;
attribute vec2 a_AnotherTextureCoordinates;

varying vec2 v_TextureCoordinates;
varying vec2 v_AnotherTextureCoordinates;

void main()
{
    v_TextureCoordinates = a_TextureCoordinates;
    v_AnotherTextureCoordinates = a_AnotherTextureCoordinates;
    gl_Position = u_Matrix * a_Position;
}
