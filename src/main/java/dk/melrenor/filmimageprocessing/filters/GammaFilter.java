/*
 * Applies a gamma adjustment through one shader uniform, looked up in afterInit and then set to
 * 1.0 as its starting value.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.log.Logger;

import java.util.Locale;

public class GammaFilter extends SimpleFilter {
    private int uGamma;

    public GammaFilter(Context context) {
        super(context, R.raw.base_vertex_shader, R.raw.gamma_fragment_shader);
    }

    @Override
    protected void afterInit() {
        Logger.i(String.format(Locale.US, "GammaFilter#afterInit"));
        uGamma = GLES20.glGetUniformLocation(getProgramId(), "u_Gamma");
        setGamma(1.0f);
    }

    /**
     * Before afterInit has run, uGamma is still 0, so the value would go to location 0.
     */
    public void setGamma(final float newGamma) {
        Logger.i(String.format(Locale.US, "GammaFilter#setGamma Value [%.2f]", newGamma));

        setFloat(uGamma, newGamma);
    }
}
