/*
 * Draws the input texture through the base vertex and fragment shaders, adding no uniforms.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;

import dk.melrenor.filmimageprocessing.R;

public class NoOpFilter extends SimpleFilter {
	
	public NoOpFilter(Context context) {
		super(context, R.raw.base_vertex_shader, R.raw.base_fragment_shader);
	}
	
}
