#version 100
// Turns the quad in the image plane about its centre (u_rotation_matrix), then places it
// through u_Matrix.
uniform mat4 u_Matrix;
uniform mat4 u_rotation_matrix;

attribute vec4 a_Position;
attribute vec2 a_TextureCoordinates;

varying vec2 v_TextureCoordinates;

void main()
{
    v_TextureCoordinates = a_TextureCoordinates;
    gl_Position = u_Matrix * (u_rotation_matrix * a_Position);
}
