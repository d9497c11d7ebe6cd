/*
 * Controls overall saturation through one float uniform: afterInit, run from SimpleFilter.init
 * after the program is built, finds u_Saturation and sets it to 1, and setSaturation then forwards
 * any value unchanged to setFloat.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.log.Logger;

import java.util.Locale;

public class SaturationFilter extends SimpleFilter {
	
	private int uSaturationLocation;
	
	public SaturationFilter(Context context) {
		super(context, R.raw.base_vertex_shader, R.raw.saturation_fragment_shader);
	}

	@Override
	public void afterInit() {
		Logger.i(String.format(Locale.US, "SaturationFilter#afterInit"));
		uSaturationLocation = GLES20.glGetUniformLocation(getProgramId(), "u_Saturation");
		// Runs on every init, so a rebuilt program returns to 1 rather than to the last value set.
		setSaturation(1f);
	}
	
	public void setSaturation(float saturation) {
		Logger.i(String.format(Locale.US, "SaturationFilter#setSaturation Value [%.2f]", saturation));
		setFloat(uSaturationLocation, saturation);
	}
	
}
