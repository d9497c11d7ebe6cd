/*
 * Computes the pixel size and x/y offsets of a histogram overlay from a screen size and one of six
 * anchor locations. Width is 20% of the larger screen dimension and height is 40% of that width.
 * Margins are 20% of the histogram width. Y is larger for MIDDLE_* and TOP_* than for BOTTOM_*,
 * and the values are fixed at construction and exposed through getters.
 */
package dk.melrenor.filmimageprocessing.histogram;

public class HistogramPosition {

    private static final float WIDTH_FOR_BIGGEST_DIMENSION = 0.20f;
    private static final float HISTOGRAM_ASPECT_RATIO = 2f / 5;
    /**
     * Margin from the screen edge and between stacked positions, as a fraction of the histogram
     * width.
     */
    private static final float OFFSET_BASED_ON_WIDTH = WIDTH_FOR_BIGGEST_DIMENSION;

    private int histogramWidth;
    private int histogramHeight;
    private int histogramXOffset;
    private int histogramYOffset;

    private HistogramPosition(int histogramWidth, int histogramHeight, int histogramXOffset, int histogramYOffset) {
        this.histogramWidth = histogramWidth;
        this.histogramHeight = histogramHeight;
        this.histogramXOffset = histogramXOffset;
        this.histogramYOffset = histogramYOffset;
    }

    public HistogramPosition(int screenWidth, int screenHeight) {
        // Defaults to the BOTTOM_LEFT location.
        this(Location.BOTTOM_LEFT, screenWidth, screenHeight);
    }

    /**
     * For 1080x1920, width is 0.2*1920=384, height is (int)153.6=153 and the margin is 76.8.
     * BOTTOM_LEFT gives (76, 76), and BOTTOM_RIGHT x is (int)(1080-384-76.8)=619. If location is
     * null or matches no branch, both offsets stay 0.
     */
    public HistogramPosition(Location location, int screenWidth, int screenHeight) {
        if (screenWidth > screenHeight) {
            this.histogramWidth = (int) (WIDTH_FOR_BIGGEST_DIMENSION * screenWidth);
        } else {
            this.histogramWidth = (int) (WIDTH_FOR_BIGGEST_DIMENSION * screenHeight);
        }

        this.histogramHeight = (int) (HISTOGRAM_ASPECT_RATIO * this.histogramWidth);

        if(location == Location.BOTTOM_LEFT) {
            this.histogramXOffset = (int) (OFFSET_BASED_ON_WIDTH * this.histogramWidth);
            this.histogramYOffset = (int) (OFFSET_BASED_ON_WIDTH * this.histogramWidth);
        } else if(location == Location.BOTTOM_RIGHT) {
            if (screenWidth < screenHeight) {
                this.histogramXOffset = (int) (screenWidth - this.histogramWidth - WIDTH_FOR_BIGGEST_DIMENSION * this.histogramWidth);
                this.histogramYOffset = (int) (OFFSET_BASED_ON_WIDTH * this.histogramWidth);
            } else {
                this.histogramXOffset = (int) (screenWidth - this.histogramWidth - WIDTH_FOR_BIGGEST_DIMENSION * this.histogramWidth);
                this.histogramYOffset = (int) (OFFSET_BASED_ON_WIDTH * this.histogramWidth);
            }
        } else if(location == Location.MIDDLE_LEFT) {
            this.histogramXOffset = (int) (OFFSET_BASED_ON_WIDTH * this.histogramWidth);
            // One height plus one margin above the BOTTOM rows: (int)(76.8*2+153)=306 in the
            // portrait example.
            this.histogramYOffset = (int) (OFFSET_BASED_ON_WIDTH * this.histogramWidth * 2f + this.histogramHeight);
        } else if(location == Location.MIDDLE_RIGHT) {
            this.histogramXOffset = (int) (screenWidth - this.histogramWidth - WIDTH_FOR_BIGGEST_DIMENSION * this.histogramWidth);
            this.histogramYOffset = (int) (OFFSET_BASED_ON_WIDTH * this.histogramWidth * 2f + this.histogramHeight);
        } else if(location == Location.TOP_LEFT) {
            this.histogramXOffset = (int) (OFFSET_BASED_ON_WIDTH * this.histogramWidth);
            // Stacks above MIDDLE with three margins and two heights: (int)(230.4+306)=536 in the
            // portrait example.
            this.histogramYOffset = (int) (OFFSET_BASED_ON_WIDTH * this.histogramWidth * 3f + this.histogramHeight * 2);
        } else if(location == Location.TOP_RIGHT) {
            if (screenWidth < screenHeight) {
                this.histogramXOffset = (int) (screenWidth - this.histogramWidth - WIDTH_FOR_BIGGEST_DIMENSION * this.histogramWidth);
                // Measured down from screenHeight rather than stacked: 1920-(int)230.4 gives 1690
                // in the portrait example.
                this.histogramYOffset = screenHeight - (int) (OFFSET_BASED_ON_WIDTH * this.histogramWidth * 3f);
            } else {
                this.histogramXOffset = (int) (screenWidth - this.histogramWidth - WIDTH_FOR_BIGGEST_DIMENSION * this.histogramWidth);
                this.histogramYOffset = screenHeight - (int) (OFFSET_BASED_ON_WIDTH * this.histogramWidth * 3f);
            }
        }
    }

    public int getHistogramWidth() {
        return histogramWidth;
    }

    public int getHistogramHeight() {
        return histogramHeight;
    }

    public int getHistogramXOffset() {
        return histogramXOffset;
    }

    public int getHistogramYOffset() {
        return histogramYOffset;
    }

    public enum Location {
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        MIDDLE_LEFT,
        MIDDLE_RIGHT,
        TOP_LEFT,
        TOP_RIGHT
    }
}
