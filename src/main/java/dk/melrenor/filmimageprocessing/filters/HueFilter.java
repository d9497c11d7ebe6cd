/*
 * Adjusts image hue with one shader uniform: afterInit, run by SimpleFilter.init after the program
 * is built, looks up u_HueAdjust and resets it to 0, then setHue turns degrees into radians and
 * hands the value to setFloat.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.log.Logger;

import java.util.Locale;

public class HueFilter extends SimpleFilter {
	
	private int uHueAdjustLocation;
	
	public HueFilter(Context context) {
		super(context, R.raw.base_vertex_shader, R.raw.hue_fragment_shader);
	}

	@Override
	public void afterInit() {
		Logger.i(String.format(Locale.US, "HueFilter#afterInit"));
		uHueAdjustLocation = GLES20.glGetUniformLocation(getProgramId(), "u_HueAdjust");
		setHue(0);
	}
	
	public void setHue(int hue) {
		Logger.i(String.format(Locale.US, "HueFilter#setHue Value [%d]", hue));
		// Degrees become radians here, so a hue of 180 is sent as about 3.1416.
		float hueValue = (float) Math.toRadians(hue);
		setFloat(uHueAdjustLocation, hueValue);
	}
	
}
