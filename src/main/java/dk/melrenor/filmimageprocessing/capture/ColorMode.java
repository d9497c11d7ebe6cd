/*
 * Film colour modes, each with a display label and a flag for whether it is treated as colour;
 * only COLOR is.
 */
package dk.melrenor.filmimageprocessing.capture;

public enum ColorMode {
	COLOR		("Color C-41", true),
	BW			("Black & White", false),
	E6			("Positive", false);

	private final String colorModeName;
	private final boolean color;

	private ColorMode(String colorModeName, boolean color) {
		this.colorModeName = colorModeName;
		this.color = color;
	}

	public boolean isColor() {
		return color;
	}

	public String toString() {
		return colorModeName;
	}
}
