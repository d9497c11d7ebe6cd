/*
 * Shifts hue separately for red, green and blue through three shader uniforms. afterInit, called
 * by SimpleFilter.init once the program exists, looks up each location and resets all three to 0
 * degrees. Each setter then converts its degree argument to radians and passes it to setFloat for
 * its own uniform only.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.log.Logger;

import java.util.Locale;

public class IndividualColorHueFilter extends SimpleFilter {

	/**
	 * These locations are filled in afterInit, so the setters rely on init having run against the
	 * current program.
	 */
	private int uRedHueAdjustLocation;
	private int uGreenHueAdjustLocation;
	private int uBlueHueAdjustLocation;
	
	public IndividualColorHueFilter(Context context) {
		super(context, R.raw.base_vertex_shader, R.raw.individual_color_hue_fragment_shader);
	}

	@Override
	public void afterInit() {
		Logger.i(String.format(Locale.US, "IndividualColorHueFilter#afterInit"));
		uRedHueAdjustLocation = GLES20.glGetUniformLocation(getProgramId(), "u_RedHueAdjust");
		uGreenHueAdjustLocation = GLES20.glGetUniformLocation(getProgramId(), "u_GreenHueAdjust");
		uBlueHueAdjustLocation = GLES20.glGetUniformLocation(getProgramId(), "u_BlueHueAdjust");
		setRedHue(0);
		setGreenHue(0);
		setBlueHue(0);
	}

	public void setRedHue(int hue) {
		Logger.i(String.format(Locale.US, "IndividualColorHueFilter#setRedHue Value [%d]", hue));
		// Takes degrees and sends radians, e.g. 90 becomes about 1.5708; the green and blue
		// setters convert the same way.
		float hueValue = (float) Math.toRadians(hue);
		setFloat(uRedHueAdjustLocation, hueValue);
	}

	public void setGreenHue(int hue) {
		Logger.i(String.format(Locale.US, "IndividualColorHueFilter#setGreenHue Value [%d]", hue));
		float hueValue = (float) Math.toRadians(hue);
		setFloat(uGreenHueAdjustLocation, hueValue);
	}

	public void setBlueHue(int hue) {
		Logger.i(String.format(Locale.US, "IndividualColorHueFilter#setBlueHue Value [%d]", hue));
		float hueValue = (float) Math.toRadians(hue);
		setFloat(uBlueHueAdjustLocation, hueValue);
	}
	
}
