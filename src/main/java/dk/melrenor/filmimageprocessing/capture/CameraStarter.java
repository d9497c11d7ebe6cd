/*
 * Called once the GL surface exists, with the external texture the camera should feed.
 */
package dk.melrenor.filmimageprocessing.capture;

public interface CameraStarter {

	void initAndStartCamera(int cameraTexture);
}
