package dk.melrenor.helmut.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the device's camera: one back-facing camera mounted at 90 degrees, with
 * Robolectric's parameters (preview 640x480, picture sizes 320x240, 640x480 and 800x600, focus mode
 * auto). takePicture hands the JPEG callback the bytes of the image file named by the system
 * property helmut.camera.scene, the scene before the lens. Robolectric runs only, registered in
 * robolectric.properties.
 */
@Implements(Camera.class)
public class ShadowSceneCamera extends ShadowCamera {
    public static final String SCENE = "helmut.camera.scene";

    @RealObject
    private Camera camera;

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraInfo.orientation = 90;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        String scene = System.getProperty(SCENE, "");
        try {
            jpeg.onPictureTaken(Files.readAllBytes(Paths.get(scene)), camera);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the camera scene " + SCENE + "=" + scene, e);
        }
    }
}
