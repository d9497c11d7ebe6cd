package dk.melrenor.filmimageprocessing.util;

import android.opengl.GLES20;

import dk.melrenor.log.Logger;

import java.util.Locale;

public class FrameBufferHelper {

    /**
     * Id of a frame buffer or texture not created yet. destroyFrameBufferAndTexture skips it.
     */
    public static final int NOT_INITIALIZED = -1;

    /**
     * Creates an RGBA texture of the given size and a frame buffer drawing into it, and returns
     * {frame buffer, texture}. Leaves the default frame buffer bound.
     */
    public static int[] createFrameBufferAndTexture(int width, int height) {
        int[] frameBuffers = new int[1];
        int[] textures = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        GLES20.glGenTextures(1, textures, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        TextureHelper.setLinearClampToEdge(GLES20.GL_TEXTURE_2D);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textures[0], 0);

        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Logger.w(String.format(Locale.US, "FrameBufferHelper#createFrameBufferAndTexture Frame buffer [%d x %d] incomplete, status [0x%x]",
                    width, height, status));
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        return new int[] {frameBuffers[0], textures[0]};
    }

    public static void destroyFrameBufferAndTexture(int frameBuffer, int texture) {
        if (texture != NOT_INITIALIZED) {
            GLES20.glDeleteTextures(1, new int[] {texture}, 0);
        }
        if (frameBuffer != NOT_INITIALIZED) {
            GLES20.glDeleteFramebuffers(1, new int[] {frameBuffer}, 0);
        }
    }
}
