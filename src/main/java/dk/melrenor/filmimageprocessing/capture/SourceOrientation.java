/*
 * Four device rotations in 90-degree steps, each flagging whether width and height swap, which is
 * true for 90 and 270.
 */
package dk.melrenor.filmimageprocessing.capture;

public enum SourceOrientation {
    _0(0, false),
    _90(90, true),
    _180(180, false),
    _270(270, true);


    private int angle;
    private boolean rotated;

    SourceOrientation(int angle, boolean rotated) {
        this.angle = angle;
        this.rotated = rotated;
    }

    public int getAngle() {
        return angle;
    }

    public boolean isRotated() {
        return rotated;
    }

    /**
     * Steps clockwise through the cycle, wrapping 270 back to 0.
     */
    public SourceOrientation getRotatedBy90Clockwise() {
        return this == _0 ? _90 :
                this == _90 ? _180 :
                        this == _180 ? _270 : _0;
    }

    /**
     * Unmatched angles, such as 45 or -90, fall back to _0 rather than failing.
     */
    public static SourceOrientation getByAngle(int angle) {
        for ( SourceOrientation sourceOrientation : values() ) {
            if ( angle == sourceOrientation.getAngle() ) {
                return sourceOrientation;
            }
        }
        return _0;
    }
}
