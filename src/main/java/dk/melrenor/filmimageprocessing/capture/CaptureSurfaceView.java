/*
 * Builds a GLES 2.0 view around one CaptureRenderer, made from the given camera starter and size
 * listener, and hands out that renderer and controls over it.
 */
package dk.melrenor.filmimageprocessing.capture;

import android.content.Context;
import android.opengl.GLSurfaceView;

import dk.melrenor.log.Logger;

import java.util.Locale;

public class CaptureSurfaceView extends GLSurfaceView {
	
	private CaptureRenderer renderer;

	public CaptureSurfaceView(final Context context, final CameraStarter cameraStarter, final OnSizeOfPictureInOpenGLViewChangedListener onSizeOfPictureInOpenGLViewChangedListener) {
		super(context);
		Logger.i(String.format(Locale.US, "CaptureSurfaceView#()"));

		// This must come before setRenderer, because GLSurfaceView picks its EGL setup when the
		// renderer is attached.
		setEGLContextClientVersion(2);

		renderer = new CaptureRenderer(context, cameraStarter, onSizeOfPictureInOpenGLViewChangedListener);

		setRenderer(renderer);
		
		// Frames are drawn only on request or surface change, not continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	/** Needed for setting the surface texture to something that the renderer can draw. */
	public CaptureRenderer getRenderer() {
		return renderer;
	}

	/** For controlling the renderer. */
	public CaptureControls getPreviewControls() {
		return new CaptureControls(renderer);
	}

}
