package dk.melrenor.filmimageprocessing.util;

import dk.melrenor.filmimageprocessing.capture.CropSize;
import dk.melrenor.filmimageprocessing.capture.SourceOrientation;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Quads are top left, bottom left, top right, bottom right; the view of a w x h target spans
 * x -1..1 and y -h/w..h/w.
 */
public class VertexDataHelperTest {

    private static final float DELTA = 1e-5f;

    private static float[] quad(float halfWidth, float halfHeight) {
        return new float[] {-halfWidth, halfHeight, -halfWidth, -halfHeight, halfWidth, halfHeight, halfWidth, -halfHeight};
    }

    @Test
    public void fitsWiderSourceByWidthAndTallerSourceByHeight() {
        // 4:3 source in a portrait target: full width, height 3/4 of it
        assertArrayEquals(quad(1f, 0.75f), VertexDataHelper.generateVertexData(4000, 3000, 1080, 1920), DELTA);
        // 3:4 source in a landscape target: full height 1080/1920, width 3/4 of it
        assertArrayEquals(quad(0.421875f, 0.5625f), VertexDataHelper.generateVertexData(3000, 4000, 1920, 1080), DELTA);
    }

    @Test
    public void quarterTurnsSwapTheSidesAndHalfTurnsDoNot() {
        float[] unturned = VertexDataHelper.generateVertexData(4000, 3000, 1080, 810);
        assertArrayEquals(unturned, VertexDataHelper.generateVertexData(4000, 3000, 1080, 810, SourceOrientation._0), DELTA);
        assertArrayEquals(unturned, VertexDataHelper.generateVertexData(4000, 3000, 1080, 810, SourceOrientation._180), DELTA);

        // 4000x3000 turned into 1080x1440: 0.75 x 1 before the turn, the whole view after it
        assertArrayEquals(quad(0.75f, 1f), VertexDataHelper.generateVertexData(4000, 3000, 1080, 1440, SourceOrientation._90), DELTA);
        assertArrayEquals(quad(0.75f, 1f), VertexDataHelper.generateVertexData(4000, 3000, 1080, 1440, SourceOrientation._270), DELTA);
        // turned into a square: 1440 px along the target's height, 1080 along its width
        assertArrayEquals(quad(1f, 0.75f), VertexDataHelper.generateVertexData(4000, 3000, 1440, 1440, SourceOrientation._90), DELTA);
    }

    @Test
    public void croppingQuadPutsTheCropOnTheWholeView() {
        // centred 918x918 crop of 1920x1080 (CropMode._66)
        assertArrayEquals(quad(1920f / 918, 0.5625f * 1080 / 918),
                VertexDataHelper.generateVertexDataForCropping(1920, 1080, new CropSize(918, 918, 501, 81)), DELTA);
        // top left quarter of 200x100: the picture reaches past the right and bottom edges
        assertArrayEquals(new float[] {-1f, 0.5f, -1f, -1.5f, 3f, 0.5f, 3f, -1.5f},
                VertexDataHelper.generateVertexDataForCropping(200, 100, new CropSize(100, 50, 0, 0)), DELTA);
    }

    @Test
    public void rotatedCropSwapsSizeAndOffsets() {
        CropSize rotated = new CropSize(1134, 756, 393, 162).getRotated();
        assertEquals(756, rotated.getWidth());
        assertEquals(1134, rotated.getHeight());
        assertEquals(162, rotated.getxOffset());
        assertEquals(393, rotated.getyOffset());
    }
}
