package dk.melrenor.filmimageprocessing.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import dk.melrenor.filmimageprocessing.FilmType;
import dk.melrenor.filmimageprocessing.filters.ColorInvertFilter;
import dk.melrenor.filmimageprocessing.filters.Filter;
import dk.melrenor.filmimageprocessing.filters.GrayscaleFilter;
import dk.melrenor.filmimageprocessing.runners.CaptureFilterRunner;
import dk.melrenor.filmimageprocessing.util.TextureHelper;
import dk.melrenor.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the external camera texture through the inversion and grayscale filters on the GL thread.
 */
public class CaptureRenderer implements GLSurfaceView.Renderer {
	
	private Context context;
	private CaptureFilterRunner captureFilterRunner;
	private int cameraTexture;
	private CameraStarter cameraStarter;
	private SurfaceTexture surfaceTexture;
	
	// filters used by renderer
	private ColorInvertFilter colorInvertFilter;
	private GrayscaleFilter grayscaleFilter;
	
	// modes
	private boolean updateCropMode;
	private boolean updateSourceOrientation;
	private CropMode cropMode;
	private SourceOrientation sourceOrientation;
	
	private OnSizeOfPictureInOpenGLViewChangedListener onSizeOfPictureInOpenGLViewChangedListener;
	
	public CaptureRenderer(Context context, CameraStarter cameraStarter, OnSizeOfPictureInOpenGLViewChangedListener onSizeOfPictureInOpenGLViewChangedListener) {
		Logger.i(String.format(Locale.US, "CaptureRenderer#()"));
		this.context = context;
		this.cameraStarter = cameraStarter;
		this.onSizeOfPictureInOpenGLViewChangedListener = onSizeOfPictureInOpenGLViewChangedListener;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Logger.i(String.format(Locale.US, "CaptureRenderer#onSurfaceCreated"));

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// Created before the camera starts because its id is handed to initAndStartCamera below.
		cameraTexture = TextureHelper.createExternalOESTexture();
		
		// First create a list of filters
		List<Filter> filters = new ArrayList<>();
		
		// Create color inversion filter (negative -> positive)
		colorInvertFilter = new ColorInvertFilter(context); 
		// Inversion is added to the list before grayscale.
		filters.add(colorInvertFilter);
		
		// Add grayscale filter
		grayscaleFilter = new GrayscaleFilter(context);
		filters.add(grayscaleFilter);
		
		// Create the capture filter runner and send the list of filters with it
		captureFilterRunner = new CaptureFilterRunner(context, 1, 1, filters);
		captureFilterRunner.init();

		Logger.i(String.format(Locale.US, "CaptureRenderer#onSurfaceCreated Before calling camera starter to init and start camera"));
		// Started last so the runner and both filters exist before any frame arrives.
		cameraStarter.initAndStartCamera(cameraTexture);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Logger.i(String.format(Locale.US, "CaptureRenderer#onSurfaceChanged Size [%d x %d]", width, height));
		GLES20.glViewport(0, 0, width, height);
		
		// The runner needs the new screen size before the picture size is read below.
		captureFilterRunner.updateScreenSize(width, height);
		
		// The screen size changed, so the next frame re-applies orientation and crop to the
		// runner.
		updateSourceOrientation = true;
		updateCropMode = true;
		
		if ( onSizeOfPictureInOpenGLViewChangedListener != null ) {
			Logger.i(String.format(Locale.US, "CaptureRenderer#onSurfaceChanged Informing size listener about new size"));
			onSizeOfPictureInOpenGLViewChangedListener.onPictureSizeUpdated(captureFilterRunner.getPictureSizeOfPictureInOpenGLView());
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// apply pending mode changes to the capture runner; synchronized because they may be set from another thread
		synchronized (this) {
			// The flag stays set until a mode has been chosen, so a late setter is still applied.
			if ( updateSourceOrientation && sourceOrientation != null ) {
				captureFilterRunner.setSourceOrientation(sourceOrientation);
				// when source orientation changes, the size listener is informed about the new picture size
				if ( onSizeOfPictureInOpenGLViewChangedListener != null ) {
					// Orientation can swap the picture's sides, so listeners get the size again
					// here.
					onSizeOfPictureInOpenGLViewChangedListener.onPictureSizeUpdated(captureFilterRunner.getPictureSizeOfPictureInOpenGLView());
				}
				updateSourceOrientation = false;
			}
			
			if ( updateCropMode && cropMode != null ) {
				captureFilterRunner.setCropMode(cropMode);
				updateCropMode = false;
			}
		}
		
		float[] mtx = new float[16];

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// The surface texture must be set before the first frame, or this call fails.
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(mtx);
		
		captureFilterRunner.onDraw(cameraTexture);
	}
	
	/**
	 * Must be called before the first onDrawFrame.
	 */
	public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
		this.surfaceTexture = surfaceTexture;
	}
	
	public void updateCameraPreviewSize(int cameraPreviewWidth, int cameraPreviewHeight) {
		Logger.i(String.format(Locale.US, "CaptureRenderer#updateCameraPreviewSize Camera preview size [%d x %d]", cameraPreviewWidth, cameraPreviewHeight));
		// Needs the runner, so only valid after onSurfaceCreated.
		captureFilterRunner.setSourceImageSize(cameraPreviewWidth, cameraPreviewHeight);
	}
	
	/** A crop mode determines the ratio of the final picture. */
	synchronized void setCropMode(CropMode cropMode) {
		Logger.i(String.format(Locale.US, "CaptureRenderer#setCropMode [%s]", cropMode));
		this.cropMode = cropMode;
		updateCropMode = true;
	}
	
	/** A source orientation defines what is "landscape right" in terms of the hardware device.
	 * Landscape is when the width is greater than the height. The device can be rotated in many ways
	 * so to make the UI correctly orient according to user preference the landscape width should always
	 * go along the longest side of the device.
	 */
	synchronized void setSourceOrientation(SourceOrientation sourceOrientation) {
		Logger.i(String.format(Locale.US, "CaptureRenderer#setSourceOrientation [%s]", sourceOrientation));
		this.sourceOrientation = sourceOrientation;
		updateSourceOrientation = true;
	}
	
	/** Setup grayscale transformation */
	void setGrayscale( boolean value ) {
		Logger.i(String.format(Locale.US, "CaptureRenderer#setGrayscale [%b]", value));
		// Applied at once rather than deferred to the next frame like crop and orientation.
		grayscaleFilter.turn(value);
	}
	
	/** Do negative(value == NEGATIVE) or positive (value == POSITIVE) film type choice */
	void setFilmType( FilmType filmType ) {
		Logger.i(String.format(Locale.US, "CaptureRenderer#setFilmType [%s]", filmType));
		colorInvertFilter.turn(filmType == FilmType.NEGATIVE);
	}
	
	/** Setup luminance coefficients */
	void setLuminanceWeightingCoefficient( float coefficient ) {
		// Passed through as given; no range check is made here.
		captureFilterRunner.setLuminanceWeightingCoefficient(coefficient);
	}
}
