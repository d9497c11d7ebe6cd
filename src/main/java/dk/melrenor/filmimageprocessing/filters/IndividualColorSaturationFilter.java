/*
 * Sets saturation per color channel through three float uniforms. afterInit, called by
 * SimpleFilter.init after the program is built, looks up u_RedSaturation, u_GreenSaturation and
 * u_BlueSaturation and sets each to 1. Each setter afterwards passes its value unchanged to
 * setFloat, touching only its own channel.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.log.Logger;

import java.util.Locale;

public class IndividualColorSaturationFilter extends SimpleFilter {

	/**
	 * Locations are only meaningful after afterInit has run against the current program.
	 */
	private int uRedSaturationLocation;
	private int uGreenSaturationLocation;
	private int uBlueSaturationLocation;
	
	public IndividualColorSaturationFilter(Context context) {
		super(context, R.raw.base_vertex_shader, R.raw.individual_color_saturation_fragment_shader);
	}

	@Override
	public void afterInit() {
		Logger.i(String.format(Locale.US, "IndividualColorSaturationFilter#afterInit"));
		uRedSaturationLocation = GLES20.glGetUniformLocation(getProgramId(), "u_RedSaturation");
		uGreenSaturationLocation = GLES20.glGetUniformLocation(getProgramId(), "u_GreenSaturation");
		uBlueSaturationLocation = GLES20.glGetUniformLocation(getProgramId(), "u_BlueSaturation");
		// These resets run after every init, so a rebuilt program starts from 1 on all channels
		// rather than from values set earlier.
		setRedSaturation(1);
		setGreenSaturation(1);
		setBlueSaturation(1);
	}
	
	public void setRedSaturation(float redSaturation) {
		Logger.i(String.format(Locale.US, "IndividualColorSaturationFilter#setRedSaturation Value [%.2f]", redSaturation));
		setFloat(uRedSaturationLocation, redSaturation);
	}

	public void setGreenSaturation(float greenSaturation) {
		Logger.i(String.format(Locale.US, "IndividualColorSaturationFilter#setGreenSaturation Value [%.2f]", greenSaturation));
		setFloat(uGreenSaturationLocation, greenSaturation);
	}

	public void setBlueSaturation(float blueSaturation) {
		Logger.i(String.format(Locale.US, "IndividualColorSaturationFilter#setBlueSaturation Value [%.2f]", blueSaturation));
		setFloat(uBlueSaturationLocation, blueSaturation);
	}
	
}
