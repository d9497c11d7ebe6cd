/*
 * Marks whether a capture is colour-inverted (NEGATIVE) or shown unchanged (POSITIVE).
 */
package dk.melrenor.filmimageprocessing;

public enum FilmType {
	NEGATIVE,
	POSITIVE
}
