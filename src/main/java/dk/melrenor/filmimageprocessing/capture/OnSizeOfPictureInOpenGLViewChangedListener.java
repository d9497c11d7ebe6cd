/*
 * Receives the new picture size after a surface or orientation change.
 */
package dk.melrenor.filmimageprocessing.capture;

import dk.melrenor.filmimageprocessing.Size;

public interface OnSizeOfPictureInOpenGLViewChangedListener {
	void onPictureSizeUpdated(Size size);
}
