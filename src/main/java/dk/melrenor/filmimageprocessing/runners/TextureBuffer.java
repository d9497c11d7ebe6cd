package dk.melrenor.filmimageprocessing.runners;

import dk.melrenor.filmimageprocessing.Constants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Texture coordinates (S, T) for the four vertices of the triangle strip that VertexDataHelper
 * builds, in its order: top left, bottom left, top right, bottom right.
 */
public enum TextureBuffer {
    /**
     * T = 0 at the top, for a texture loaded from a Bitmap, whose first row is its top.
     */
    NORMAL(new float[] {
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f
    }),
    /**
     * T = 1 at the top, for a frame buffer texture, whose first row is the bottom of what was
     * drawn into it.
     */
    VERTICALLY_FLIPPED(new float[] {
            0f, 1f,
            0f, 0f,
            1f, 1f,
            1f, 0f
    }),
    /**
     * The camera's external texture holds the frame top row first, which is why its
     * SurfaceTexture's transform matrix flips T. Sampling it with T = 0 at the top draws the frame
     * upright.
     */
    CAMERA(new float[] {
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f
    });

    private final FloatBuffer textureBuffer;

    TextureBuffer(float[] textureCoordinates) {
        // GL reads client arrays from direct buffers in native byte order, from their position.
        textureBuffer = ByteBuffer.allocateDirect(textureCoordinates.length * Constants.BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(textureCoordinates);
        textureBuffer.position(0);
    }

    public FloatBuffer getTextureBuffer() {
        return textureBuffer;
    }
}
