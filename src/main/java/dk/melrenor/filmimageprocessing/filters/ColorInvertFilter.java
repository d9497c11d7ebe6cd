/*
 * Color-inversion filter built on a toggle base with the invert fragment shader, starting in the
 * ON mode.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;

import dk.melrenor.filmimageprocessing.R;

public class ColorInvertFilter extends ToggleFilter {
    public ColorInvertFilter(Context context) {
        super(context, R.raw.base_vertex_shader, R.raw.color_invert_fragment_shader, TurnMode.ON);
    }
}
