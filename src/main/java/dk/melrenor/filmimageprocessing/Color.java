package dk.melrenor.filmimageprocessing;

import java.util.Locale;

/**
 * An opaque colour given as 0..255 red, green and blue. The GL getters give the same channels as
 * 0..1, as glClearColor takes them.
 */
public class Color {

    private final int red;
    private final int green;
    private final int blue;

    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public float getGlRed() {
        return red / 255f;
    }

    public float getGlGreen() {
        return green / 255f;
    }

    public float getGlBlue() {
        return blue / 255f;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "rgb(%d, %d, %d)", red, green, blue);
    }
}
