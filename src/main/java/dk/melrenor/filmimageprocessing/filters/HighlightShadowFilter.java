/*
 * Exposes two float uniforms, u_Highlights and u_Shadows, of a SimpleFilter program built from the
 * base vertex shader and highlight-shadow fragment shader resources.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.log.Logger;

import java.util.Locale;

import static android.opengl.GLES20.glGetUniformLocation;

public class HighlightShadowFilter extends SimpleFilter {

    private int uHighlights;
    private int uShadows;

    public HighlightShadowFilter(Context context){
        super(
            context,
            R.raw.base_vertex_shader,
            R.raw.highlight_shadow_fragment_shader
        );
    }

    /**
     * Looks up both locations and resets the uniforms to 1.0 and 0.0 on each call, so values set
     * earlier are replaced. Setters called before the first afterInit pass the field default 0 as
     * the location.
     */
    @Override
    protected void afterInit() {
        Logger.i(String.format(Locale.US, "HighlightShadowFilter#afterInit"));
        this.uHighlights = glGetUniformLocation(this.getProgramId(), "u_Highlights");
        this.uShadows = glGetUniformLocation(this.getProgramId(), "u_Shadows");

        this.setHighlights(1.0f);
        this.setShadows(0.0f);
    }

    public void setHighlights(float highlights) {
        Logger.i(String.format(Locale.US, "HighlightShadowFilter#setHighlights Value [%.2f]", highlights));
        this.setFloat(this.uHighlights, highlights);
    }

    public void setShadows(float shadows) {
        Logger.i(String.format(Locale.US, "HighlightShadowFilter#setShadows Value [%.2f]", shadows));
        this.setFloat(this.uShadows, shadows);
    }
}
