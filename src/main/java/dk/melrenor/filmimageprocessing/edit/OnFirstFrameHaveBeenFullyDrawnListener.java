/*
 * Callback with no arguments, handed through setFilm to the renderer's setData.
 */
package dk.melrenor.filmimageprocessing.edit;

public interface OnFirstFrameHaveBeenFullyDrawnListener {
    void onFirstFrameHasBeenFullyDrawn();
}
