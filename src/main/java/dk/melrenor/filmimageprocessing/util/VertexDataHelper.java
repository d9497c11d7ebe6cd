package dk.melrenor.filmimageprocessing.util;

import dk.melrenor.filmimageprocessing.capture.CropSize;
import dk.melrenor.filmimageprocessing.capture.SourceOrientation;

/**
 * Vertex positions (X, Y) of the picture's quad, four vertices for a triangle strip in the order
 * top left, bottom left, top right, bottom right, as TextureBuffer's coordinates expect.
 * <p/>
 * The positions are in the runners' view space: their projection, made for a target of
 * width x height pixels, shows x from -1 to 1 across the width and y from -height / width to
 * height / width across the height, so one pixel is 2 / width along both axes.
 */
public class VertexDataHelper {

    /**
     * The source fitted into the target, keeping its aspect ratio and centred. A source wider than
     * the target fills its width, any other fills its height.
     */
    public static float[] generateVertexData(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        float halfWidth;
        float halfHeight;
        if ((float) sourceWidth / sourceHeight > (float) targetWidth / targetHeight) {
            halfWidth = 1f;
            halfHeight = (float) sourceHeight / sourceWidth;
        } else {
            halfHeight = (float) targetHeight / targetWidth;
            halfWidth = halfHeight * sourceWidth / sourceHeight;
        }
        return quad(-halfWidth, halfWidth, halfHeight, -halfHeight);
    }

    /**
     * For _0 and _180 the same as without orientation. For the quarter turns the target is the
     * output of the turned source, and the rotation filter turns this quad afterwards, so the quad
     * is built unturned: the source is fitted into the target with its sides swapped (targetHeight
     * wide, targetWidth tall). The runners draw it with the projection made for the unturned
     * picture, whose view spans x from -1 to 1 across the target's width and y from
     * -targetWidth / targetHeight to targetWidth / targetHeight across its height. The source's
     * width, which the turn lays along the target's height, is scaled to that y span.
     * Example: 4000x3000 turned into 1080x1440 gives half sizes 0.75 wide and 1 high, which the
     * turn makes 1 wide and 0.75 high, the whole view.
     */
    public static float[] generateVertexData(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, SourceOrientation sourceOrientation) {
        if (!sourceOrientation.isRotated()) {
            return generateVertexData(sourceWidth, sourceHeight, targetWidth, targetHeight);
        }
        // fitted size in pixels, in the target with its sides swapped
        float fittedWidth;
        float fittedHeight;
        if ((float) sourceWidth / sourceHeight > (float) targetHeight / targetWidth) {
            fittedWidth = targetHeight;
            fittedHeight = (float) targetHeight * sourceHeight / sourceWidth;
        } else {
            fittedHeight = targetWidth;
            fittedWidth = (float) targetWidth * sourceWidth / sourceHeight;
        }
        float halfWidth = fittedWidth * targetWidth / ((float) targetHeight * targetHeight);
        float halfHeight = fittedHeight / targetWidth;
        return quad(-halfWidth, halfWidth, halfHeight, -halfHeight);
    }

    /**
     * The picture's quad placed so that the crop, whose offsets count from the picture's left and
     * top edges, fills the whole target. The rest of the picture lies outside the view. Example:
     * a 918x918 crop at (501, 81) of 1920x1080 spans x from -1920 / 918 to 1920 / 918.
     */
    public static float[] generateVertexDataForCropping(int targetWidth, int targetHeight, CropSize cropSize) {
        float viewHalfHeight = (float) targetHeight / targetWidth;
        float left = -1f - 2f * cropSize.getxOffset() / cropSize.getWidth();
        float right = -1f + 2f * (targetWidth - cropSize.getxOffset()) / cropSize.getWidth();
        float top = viewHalfHeight * (1f + 2f * cropSize.getyOffset() / cropSize.getHeight());
        float bottom = viewHalfHeight * (1f - 2f * (targetHeight - cropSize.getyOffset()) / cropSize.getHeight());
        return quad(left, right, top, bottom);
    }

    private static float[] quad(float left, float right, float top, float bottom) {
        return new float[] {
                left, top,
                left, bottom,
                right, top,
                right, bottom
        };
    }
}
