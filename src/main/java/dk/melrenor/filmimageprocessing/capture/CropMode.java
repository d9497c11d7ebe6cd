/*
 * Film-format crop modes, each holding an aspect ratio, a label and a minimum border fraction, and
 * computing a centred crop rectangle that fits inside a given screen size.
 */
package dk.melrenor.filmimageprocessing.capture;

public enum CropMode {
    _35 (3f, 2f, "35mm", 0.30f),
    _66 (1f, 1f, "MF 6x6", 0.15f),
    _67 (7f, 6.0f, "MF 6x7", 0.15f),
    _69 (9f, 6.0f, "MF 6x9", 0.15f),
    _45 (5.0f, 4.0f, "LF 4x5", 0.15f),
    _58 (8f, 5f, "LF 5x8", 0.15f);

    private final String aspectName;
    private float aspectWidth, aspectHeight;
    private final float minSafetyZoneSize;

    CropMode(float aspectWidth, float aspectHeight, String aspectName, float minSafetyZoneSize) {
        this.aspectWidth = aspectWidth;
        this.aspectHeight = aspectHeight;
        this.aspectName = aspectName;
        this.minSafetyZoneSize = minSafetyZoneSize;
    }

    /**
     * A format wider than the screen is limited by width, otherwise by height; that side is shrunk
     * by the safety fraction, the other side follows from the aspect, and the result is centred.
     * Example: _35 on 1000x1000 gives 1.5 > 1.0, so width 700, height 466, offsets 150 and 267.
     */
    public CropSize getCropSize(int width, int height) {
        int cropWidth, cropHeight;
        float screenAspectRatio = (float)width / height;
        float modeAspectRatio = aspectWidth / aspectHeight;

        if ( modeAspectRatio > screenAspectRatio ) {
            // fit width
            cropWidth = (int)(width * (1f - minSafetyZoneSize));
            cropHeight = (int)( (cropWidth * aspectHeight) / aspectWidth );
        } else {
            // fit height
            cropHeight = (int)(height * (1f - minSafetyZoneSize));
            cropWidth = (int)( (cropHeight * aspectWidth) / aspectHeight );
        }

        int xOffset = (width - cropWidth) / 2;
        int yOffset = (height - cropHeight) / 2;

        return new CropSize(cropWidth, cropHeight, xOffset, yOffset);
    }

    public float getAspectRatio() {
        return aspectWidth / aspectHeight;
    }

    @Override
    public String toString() {
        return aspectName;
    }

}
