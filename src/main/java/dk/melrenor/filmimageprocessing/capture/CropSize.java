package dk.melrenor.filmimageprocessing.capture;

import java.util.Locale;

/**
 * A crop rectangle as CropMode computes it: its size and its offset from the left and top edges
 * of the picture, all in pixels.
 */
public class CropSize {

    private final int width;
    private final int height;
    private final int xOffset;
    private final int yOffset;

    public CropSize(int width, int height, int xOffset, int yOffset) {
        this.width = width;
        this.height = height;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getxOffset() {
        return xOffset;
    }

    public int getyOffset() {
        return yOffset;
    }

    /**
     * The same crop on the picture turned by a quarter: width and height swap, and so do the
     * offsets. Example: 1134x756 at (393, 162) gives 756x1134 at (162, 393).
     */
    public CropSize getRotated() {
        return new CropSize(height, width, yOffset, xOffset);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%d x %d at x %d, y %d", width, height, xOffset, yOffset);
    }
}
