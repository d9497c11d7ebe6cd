package dk.melrenor.filmimageprocessing.capture;

import dk.melrenor.filmimageprocessing.FilmType;
import dk.melrenor.log.Logger;

import java.util.Locale;

/**
 * Provides controls for setting parameters on upstream CaptureRenderer. Without exposing upstream
 * renderer. The idea is that this class can be passed around to presenting UI components, without
 * giving the UI access to the GL context.
 */
public class CaptureControls {

	/**
	 * Every setter forwards to this renderer, so calls need no GL context of their own.
	 */
	private CaptureRenderer captureRenderer;

	public CaptureControls(CaptureRenderer captureRenderer) {
		this.captureRenderer = captureRenderer;
	}
	
	/** A crop mode determines the ratio of the final picture. */
	public void setCropMode(CropMode cropMode) {
		Logger.i(String.format(Locale.US, "CaptureControls#setCropMode [%s]", cropMode));
		// Stored only; the runner receives it on the next drawn frame.
		captureRenderer.setCropMode(cropMode);
	}
	
	/** A source orientation defines what is "landscape right" in terms of the hardware device.
	 * Landscape is when the width is greater than the height. The device can be rotated in many ways
	 * so to make the UI correctly orient according to user preference the landscape width should always
	 * go along the longest side of the device.
	 */
	public void setSourceOrientation(SourceOrientation sourceOrientation) {
		Logger.i(String.format(Locale.US, "CaptureControls#setSourceOrientation [%s]", sourceOrientation));
		captureRenderer.setSourceOrientation(sourceOrientation);
	}
	
	/** Turn grayscale filter on or off */
	public void setGrayscale( boolean value ) {
		Logger.i(String.format(Locale.US, "CaptureControls#setGrayscale Value [%b]", value));
		// Goes straight to the grayscale filter, which exists only after the surface has been
		// created.
		captureRenderer.setGrayscale(value);
	}
	
	/** Do film type choice. Negative values should be inverted, positive values should not. */
	public void setFilmType( FilmType filmType ) {
		Logger.i(String.format(Locale.US, "CaptureControls#setFilmType Value [%s]", filmType));
		// Goes straight to the inversion filter, so the surface must have been created first.
		captureRenderer.setFilmType(filmType);
	}
	
	/** Setup luminance weighting */
	public void setLuminanceWeightingCoefficient( float coefficient ) {
		Logger.i(String.format(Locale.US, "CaptureControls#setLuminanceWeightingCoefficient [%.2f]", coefficient));
		// Goes straight to the filter runner, which is built in onSurfaceCreated.
		captureRenderer.setLuminanceWeightingCoefficient(coefficient);
	}
}
