package dk.melrenor.filmimageprocessing.util;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class TextureHelper {

    /**
     * Uploads the bitmap into a new 2D texture and returns its id.
     */
    public static int loadTexture(Bitmap bitmap) {
        int[] textureObjectIds = new int[1];
        GLES20.glGenTextures(1, textureObjectIds, 0);
        loadTexture(bitmap, textureObjectIds[0]);
        return textureObjectIds[0];
    }

    /**
     * Uploads the bitmap into the given 2D texture, replacing its contents. The bitmap's first row
     * becomes the texture's T = 0.
     */
    public static void loadTexture(Bitmap bitmap, int textureId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Without mipmaps, and with clamping, so that textures of any size are complete in GLES 2.0.
        setLinearClampToEdge(GLES20.GL_TEXTURE_2D);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Creates a texture for a SurfaceTexture, such as the camera preview's, and returns its id.
     */
    public static int createExternalOESTexture() {
        int[] textureObjectIds = new int[1];
        GLES20.glGenTextures(1, textureObjectIds, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureObjectIds[0]);
        // External textures allow no mipmaps and no wrapping other than clamping.
        setLinearClampToEdge(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return textureObjectIds[0];
    }

    static void setLinearClampToEdge(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
