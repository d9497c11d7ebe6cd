/*
 * Adjusts image contrast through one shader uniform, found in afterInit and then set to 1.0 as its
 * starting value.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.log.Logger;

import java.util.Locale;

public class ContrastFilter extends SimpleFilter {
    private int uContrastLocation;

    public ContrastFilter(Context context) {
        super(context, R.raw.base_vertex_shader, R.raw.contrast_fragment_shader);
    }

    @Override
    public void afterInit() {
        Logger.i(String.format(Locale.US, "ContrastFilter#afterInit"));
        uContrastLocation = GLES20.glGetUniformLocation(getProgramId(), "u_Contrast");
        setContrast(1.0f);
    }

    /**
     * Needs afterInit to have run first, since uContrastLocation is only assigned there and is 0
     * before that.
     */
    public void setContrast(final float newContrast) {
        Logger.i(String.format(Locale.US, "ContrastFilter#setContrast Value [%.2f]", newContrast));
        setFloat(uContrastLocation, newContrast);
    }
}
