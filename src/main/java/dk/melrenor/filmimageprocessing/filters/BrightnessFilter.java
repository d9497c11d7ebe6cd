/*
 * Adjusts image brightness through a single shader uniform, looked up in afterInit and then set to
 * 0.0 as its starting value.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.log.Logger;

import java.util.Locale;

public class BrightnessFilter extends SimpleFilter {
    private int uBrightnessLocation;

    public BrightnessFilter(Context context) {
        super(context, R.raw.base_vertex_shader, R.raw.brightness_fragment_shader);
    }

    @Override
    public void afterInit() {
        Logger.i(String.format(Locale.US, "BrightnessFilter#afterInit"));
        uBrightnessLocation = GLES20.glGetUniformLocation(getProgramId(), "u_Brightness");
        setBrightness(0.0f);
    }

    /**
     * The value is logged to two decimals but passed to setFloat at full precision, so 0.257 logs
     * as 0.26.
     */
    public void setBrightness(float brightness) {
        Logger.i(String.format(Locale.US, "BrightnessFilter#setBrightness Value [%.2f]", brightness));
        setFloat(uBrightnessLocation, brightness);
    }
}
