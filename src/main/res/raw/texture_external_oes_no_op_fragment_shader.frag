#version 100
#extension GL_OES_EGL_image_external : require
// Copies the camera's external (GL_TEXTURE_EXTERNAL_OES) texture as it is.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform samplerExternalOES u_TextureUnit;

varying vec2 v_TextureCoordinates;

void main()
{
    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates);
}
