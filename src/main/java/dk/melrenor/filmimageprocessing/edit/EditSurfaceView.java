/*
 * Hosts an OpenGL ES 2.0 surface whose drawing is handed to an EditRenderer, and builds an
 * EditControls object on that same renderer, so the view, its renderer and its controls share one
 * renderer instance for the view's whole life.
 */
package dk.melrenor.filmimageprocessing.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import dk.melrenor.filmimageprocessing.FilmType;
import dk.melrenor.filmimageprocessing.capture.SourceOrientation;
import dk.melrenor.log.Logger;

import java.util.Locale;

public class EditSurfaceView extends GLSurfaceView {
    private EditRenderer editRenderer;
    private EditControls editControls;

    public EditSurfaceView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        Logger.i(String.format(Locale.US, "EditSurfaceView#()"));

        // Must come before setRenderer, which GLSurfaceView requires; it selects an OpenGL ES 2.0
        // context.
        setEGLContextClientVersion(2);

        editRenderer = new EditRenderer(context);
        setRenderer(editRenderer);

        editControls = new EditControls(editRenderer);
    }

    public void setFilm(OnFirstFrameHaveBeenFullyDrawnListener firstFrameHaveBeenFullyDrawnListener, Bitmap bitmap,
                        SourceOrientation sourceOrientation, boolean grayscale, FilmType filmType) {

        Logger.i(String.format(Locale.US, "EditSurfaceView#setFilm [%s]", sourceOrientation));

        // Only forwards the image and its settings to the renderer; the view itself stores none of
        // them.
        editRenderer.setData(firstFrameHaveBeenFullyDrawnListener, bitmap, sourceOrientation, grayscale, filmType);
    }

    public EditControls getEditControls() throws IllegalStateException {
        Logger.i(String.format(Locale.US, "EditSurfaceView#getEditControls"));

        return editControls;
    }
}
