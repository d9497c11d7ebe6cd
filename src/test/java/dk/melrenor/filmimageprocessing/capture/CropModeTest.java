package dk.melrenor.filmimageprocessing.capture;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CropModeTest {
    private static void assertCrop(CropSize crop, int width, int height, int xOffset, int yOffset) {
        assertEquals(width, crop.getWidth());
        assertEquals(height, crop.getHeight());
        assertEquals(xOffset, crop.getxOffset());
        assertEquals(yOffset, crop.getyOffset());
    }

    @Test
    public void aModeWiderThanThePictureFitsTheWidthOtherwiseTheHeight() {
        // 3:2 in a portrait picture: 70% of the width, centred
        assertCrop(CropMode._35.getCropSize(1080, 1920), 756, 504, 162, 708);
        // 6x6 in a landscape picture: 85% of the height, centred
        assertCrop(CropMode._66.getCropSize(1920, 1080), 918, 918, 501, 81);
    }
}
