/*
 * Pairs the base vertex shader resource with the grayscale fragment shader resource and hands both
 * to ToggleFilter, starting in TurnMode.OFF.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;

import dk.melrenor.filmimageprocessing.R;

public class GrayscaleFilter extends ToggleFilter {

    public GrayscaleFilter(Context context){
        super(
            context,
            R.raw.base_vertex_shader,
            R.raw.grayscale_fragment_shader,
            TurnMode.OFF
        );
    }


}
