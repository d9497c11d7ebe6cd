/*
 * Draws a film image on a GLSurfaceView through a fixed chain of filters, and can export the
 * filtered result as a Bitmap. The UI thread passes the source with setData and adjusts filters
 * through the package-level setters. The GL thread builds the filters in onSurfaceCreated and
 * loads the texture and runner on the first onDrawFrame that sees a source. It then applies
 * pending orientation and export requests, which the UI thread hands over under the object's lock.
 * Surface sizes that arrive before initialization are stored and passed on once the runner exists.
 */
package dk.melrenor.filmimageprocessing.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import dk.melrenor.filmimageprocessing.Color;
import dk.melrenor.filmimageprocessing.FilmType;
import dk.melrenor.filmimageprocessing.capture.SourceOrientation;
import dk.melrenor.filmimageprocessing.filters.AlphaBlendFilter;
import dk.melrenor.filmimageprocessing.filters.BrightnessFilter;
import dk.melrenor.filmimageprocessing.filters.ColorInvertFilter;
import dk.melrenor.filmimageprocessing.filters.ContrastFilter;
import dk.melrenor.filmimageprocessing.filters.Filter;
import dk.melrenor.filmimageprocessing.filters.GammaFilter;
import dk.melrenor.filmimageprocessing.filters.GaussianBlurFilter;
import dk.melrenor.filmimageprocessing.filters.GrayscaleFilter;
import dk.melrenor.filmimageprocessing.filters.HighlightShadowFilter;
import dk.melrenor.filmimageprocessing.filters.HueFilter;
import dk.melrenor.filmimageprocessing.filters.IndividualColorHueFilter;
import dk.melrenor.filmimageprocessing.filters.IndividualColorSaturationFilter;
import dk.melrenor.filmimageprocessing.filters.LevelsFilter;
import dk.melrenor.filmimageprocessing.filters.NoOpFilter;
import dk.melrenor.filmimageprocessing.filters.SaturationFilter;
import dk.melrenor.filmimageprocessing.filters.UnsharpMaskFilter;
import dk.melrenor.filmimageprocessing.runners.EditFilterRunner;
import dk.melrenor.filmimageprocessing.util.TextureHelper;
import dk.melrenor.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EditRenderer implements GLSurfaceView.Renderer {

    /**
     * Stays false until the first onDrawFrame that sees a non-null source. It goes back to false
     * when onSurfaceCreated runs again for a new GL context.
     */
    private boolean initialized = false;
    /**
     * Pending export request. exportFilm sets it under the lock and onDrawFrame takes it and
     * clears it, so each request is served once.
     */
    private OnExportReadyListener onExportReadyListener;

    private Context context;
    /**
     * Null until the first initialized frame, and built again after each new GL context. Calls
     * that reach it earlier fail.
     */
    private EditFilterRunner editFilterRunner;

    /**
     * These filters are created in onSurfaceCreated, and the setters below write to them from the
     * caller's thread without taking the lock.
     */
    private ColorInvertFilter colorInvertFilter;
    private GrayscaleFilter grayscaleFilter;
    /**
     * Two LevelsFilter instances: this one takes the per-channel red, green and blue setters, and
     * the next one takes the setters for all channels.
     */
    private LevelsFilter individualLevelsFilter;
    private LevelsFilter allLevelsFilter;
    private ContrastFilter contrastFilter;
    private BrightnessFilter brightnessFilter;
    private SaturationFilter saturationFilter;
    private IndividualColorSaturationFilter individualColorSaturationFilter;
    private HueFilter hueFilter;
    private IndividualColorHueFilter individualColorHueFilter;
    private GaussianBlurFilter gaussianBlurFilter;
    private UnsharpMaskFilter unsharpMaskFilter;
    private GammaFilter gammaFilter;
    private HighlightShadowFilter highlightShadowFilter;

    private AlphaBlendFilter alphaBlendFilter;
    private NoOpFilter noOpFilter;

    /**
     * Texture made from source in the current GL context. It is loaded again after
     * onSurfaceCreated resets initialization.
     */
    private int sourceTextureId;
    /**
     * Volatile because setData writes it last on the UI thread and the GL thread tests it. Once
     * the GL thread sees it non-null, it also sees the fields written before it.
     */
    private volatile Bitmap source;
    /**
     * Width and height are taken from the bitmap in setData and given to the runner when it is
     * constructed.
     */
    private int sourceWidth;
    private int sourceHeight;
    /**
     * Holds the pipeline in order. The list is filled anew in each onSurfaceCreated and handed to
     * the runner at initialization.
     */
    List<Filter> filters = new ArrayList<>();

    /**
     * Surface size from an onSurfaceChanged that came before initialization, passed on once the
     * runner exists. If onSurfaceChanged(1080, 1920) arrives before setData, the runner later
     * receives 1080 x 1920. With no such call, both stay 0.
     */
    private int lastWidthOnNotInitialized, lastHeightOnNotInitialized;

    // Set from the UI thread, applied on the GL thread
    private boolean updateSourceOrientation;

    /**
     * Starting states from setData. On initialization grayscale switches the grayscale filter, and
     * NEGATIVE switches color inversion on; any other film type switches it off.
     */
    private boolean grayscale;
    private FilmType filmType;

    /**
     * Only the context is kept; all GL objects wait for a GL context.
     */
    public EditRenderer(Context context) {
        Logger.i(String.format(Locale.US, "EditRenderer#()"));

        this.context = context;
    }


    /**
     * Read on every initialized frame for the clear color, without a null check.
     */
    private Color backgroundColor;
    /**
     * Written by setData without the lock and by setSourceOrientation under it. The GL thread
     * copies it into the runner.
     */
    private SourceOrientation sourceOrientation;

    // #section UI entrance

    private OnFirstFrameHaveBeenFullyDrawnListener onFirstFrameHaveBeenFullyDrawnListener;

    /**
     * source must be non-null, because its size is read before anything is stored.
     */
    public void setData(OnFirstFrameHaveBeenFullyDrawnListener onFirstFrameHaveBeenFullyDrawnListener, Bitmap source, SourceOrientation sourceOrientation, boolean grayscale, FilmType filmType) {

        Logger.i(String.format(Locale.US, "EditRenderer#setData"));

        this.onFirstFrameHaveBeenFullyDrawnListener = onFirstFrameHaveBeenFullyDrawnListener;
        this.sourceOrientation = sourceOrientation;
        this.sourceWidth = source.getWidth();
        this.sourceHeight = source.getHeight();
        this.grayscale = grayscale;
        this.filmType = filmType;
        // Set last: the GL thread initializes once it sees a source, and then reads the fields
        // above.
        this.source = source;
    }

    // #section lifecycle

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        Logger.i(String.format(Locale.US, "EditRenderer#onSurfaceCreated"));

        // Dithering is turned off once for each new GL context.
        GLES20.glDisable(GL10.GL_DITHER);

        // A new GL context, the first or one made again after the last was lost, holds none of
        // the earlier GL objects. The chain and the runner are built anew in it, and the next
        // frame loads the source texture again.
        filters.clear();
        initialized = false;

        noOpFilter = new NoOpFilter(context);
        colorInvertFilter = new ColorInvertFilter(context);
        grayscaleFilter = new GrayscaleFilter(context);
        individualLevelsFilter = new LevelsFilter(context);
        allLevelsFilter = new LevelsFilter(context);
        contrastFilter = new ContrastFilter(context);
        brightnessFilter = new BrightnessFilter(context);
        saturationFilter = new SaturationFilter(context);
        individualColorSaturationFilter = new IndividualColorSaturationFilter(context);
        hueFilter = new HueFilter(context);
        individualColorHueFilter = new IndividualColorHueFilter(context);
        gaussianBlurFilter = new GaussianBlurFilter(context);
        unsharpMaskFilter = new UnsharpMaskFilter(context);
        gammaFilter = new GammaFilter(context);
        highlightShadowFilter = new HighlightShadowFilter(context);

        // filter pipeline, applied in this order
        filters.add(colorInvertFilter);
        // Per-channel levels come before the levels for all channels.
        filters.add(individualLevelsFilter);
        filters.add(allLevelsFilter);
        filters.add(contrastFilter);
        filters.add(brightnessFilter);
        filters.add(saturationFilter);
        filters.add(individualColorSaturationFilter);
        filters.add(hueFilter);
        filters.add(individualColorHueFilter);
        // Grayscale comes after the saturation and hue steps in the list, so those steps receive
        // the colored image.
        filters.add(grayscaleFilter);
        // Blur runs before the unsharp mask, followed by gamma and highlights/shadows last.
        filters.add(gaussianBlurFilter);
        filters.add(unsharpMaskFilter);
        filters.add(gammaFilter);
        filters.add(highlightShadowFilter);
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {

        Logger.i(String.format(Locale.US, "EditRenderer#onSurfaceChanged Width and height [%d x %d]", width, height));

        // Before initialization there is no runner to resize, so the size is stored for
        // onDrawFrame to apply.
        if (initialized) {
            editFilterRunner.updateScreenSize(width, height);
        } else {
            lastWidthOnNotInitialized = width;
            lastHeightOnNotInitialized = height;
        }
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {

        // Initialization happens here, not in onSurfaceCreated, because setData may arrive after
        // the surface is created. The source texture is loaded once per GL context, so a later
        // change to source has no effect.
        if (!initialized && source != null) {

            // Loads the bitmap into a texture in this GL context.
            sourceTextureId = TextureHelper.loadTexture(source);
            // The runner receives the same list object filled in onSurfaceCreated.
            editFilterRunner = new EditFilterRunner(context, sourceWidth, sourceHeight, filters);

            Logger.i(String.format(Locale.US, "EditRenderer#onDrawFrame before initializing filter runner"));

            // The runner is initialized before the orientation and screen size are given to it.
            editFilterRunner.init();
            // If setSourceOrientation already ran, its flag is still set and the block below
            // applies the same value again on this frame.
            editFilterRunner.setSourceOrientation(sourceOrientation);

            // These calls replace any setGrayscale or setColorInvert made between onSurfaceCreated
            // and now with the values from setData.
            grayscaleFilter.turn(grayscale);
            colorInvertFilter.turn(filmType == FilmType.NEGATIVE);

            // Passes on the stored size, or 0 x 0 if onSurfaceChanged has not run yet.
            editFilterRunner.updateScreenSize(lastWidthOnNotInitialized, lastHeightOnNotInitialized);

            initialized = true;
        }

        if (initialized) {

            final OnExportReadyListener exportRequest;
            // part 1 (UI => GL thread)
            synchronized (this) {
                // A null orientation leaves the flag set, so it is applied once a non-null value
                // arrives.
                if (this.updateSourceOrientation && this.sourceOrientation != null) {
                    editFilterRunner.setSourceOrientation(this.sourceOrientation);
                    this.updateSourceOrientation = false;
                }
                // A request taken here exports on this frame. One made meanwhile waits for the next.
                exportRequest = this.onExportReadyListener;
                this.onExportReadyListener = null;
            }
            // part 2 (GL logic)
            // draw background
            GLES20.glClearColor(backgroundColor.getGlRed(), backgroundColor.getGlGreen(), backgroundColor.getGlBlue(), 1);
            // Clears to the background color; the filtered image is then drawn over it.
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

            // draw filtered source
            editFilterRunner.onDraw(sourceTextureId);


            if (exportRequest != null) {

                Logger.i(String.format(Locale.US, "EditRenderer#onDrawFrame Calling export"));

                // Runs after the on-screen draw, on the same texture, and the listener receives
                // the bitmap on this GL thread.
                Bitmap bitmap = editFilterRunner.export(sourceTextureId);
                exportRequest.onExportReady(bitmap);
            }

            // Called after every initialized frame, not only the first, so the listener from
            // setData must be non-null and must handle repeated calls.
            this.onFirstFrameHaveBeenFullyDrawnListener.onFirstFrameHasBeenFullyDrawn();
        }
    }

    /**
     * Read without the lock. rotate in EditControls builds its next value from this.
     */
    public SourceOrientation getSourceOrientation() {
        return sourceOrientation;
    }

    // #section filters controls

    void setBackgroundColor(Color backgroundColor) {
        // A plain write that the GL thread reads on its next frame.
        this.backgroundColor = backgroundColor;
    }

    /**
     * Synchronized with the handover block in onDrawFrame, so the value and its flag are seen
     * together.
     */
    synchronized void setSourceOrientation(SourceOrientation sourceOrientation) {
        this.sourceOrientation = sourceOrientation;
        this.updateSourceOrientation = true;
    }

    /**
     * Like the setters below, this goes straight to a filter object, which exists only after
     * onSurfaceCreated.
     */
    void setContrast(float contrast) {
        contrastFilter.setContrast(contrast);
    }

    void setBrightness(float brightness) {
        brightnessFilter.setBrightness(brightness);
    }

    void setColorInvert(boolean colorInvert) {
        colorInvertFilter.turn(colorInvert);
    }

    void setRedLevelsMinimum(float redLevelMin) {
        individualLevelsFilter.setRedLevelsMinimum(redLevelMin);
    }

    void setRedLevelsMiddle(float redLevelMiddle) {
        individualLevelsFilter.setRedLevelsMiddle(redLevelMiddle);
    }

    void setRedLevelsMaximum(float redLevelMax) {
        individualLevelsFilter.setRedLevelsMaximum(redLevelMax);
    }

    void setGreenLevelsMinimum(float greenLevelMin) {
        individualLevelsFilter.setGreenLevelsMinimum(greenLevelMin);
    }

    void setGreenLevelsMiddle(float greenLevelMiddle) {
        individualLevelsFilter.setGreenLevelsMiddle(greenLevelMiddle);
    }

    void setGreenLevelsMaximum(float greenLevelMax) {
        individualLevelsFilter.setGreenLevelsMaximum(greenLevelMax);
    }

    void setBlueLevelsMinimum(float blueLevelMin) {
        individualLevelsFilter.setBlueLevelsMinimum(blueLevelMin);
    }

    void setBlueLevelsMiddle(float blueLevelMiddle) {
        individualLevelsFilter.setBlueLevelsMiddle(blueLevelMiddle);
    }

    void setBlueLevelsMaximum(float blueLevelMax) {
        individualLevelsFilter.setBlueLevelsMaximum(blueLevelMax);
    }

    /**
     * The three setters for all channels go to the second levels filter.
     */
    void setLevelsMinimum(float levelMin) {
        allLevelsFilter.setLevelsMinimum(levelMin);
    }

    void setLevelsMiddle(float levelMiddle) {
        allLevelsFilter.setLevelsMiddle(levelMiddle);
    }

    void setLevelsMaximum(float levelMax) {
        allLevelsFilter.setLevelsMaximum(levelMax);
    }


    void setGrayscale(boolean grayscale) {
        grayscaleFilter.turn(grayscale);
    }

    void setSaturation(float saturation) {
        saturationFilter.setSaturation(saturation);
    }

    void setRedSaturation(float redSaturation) {
        individualColorSaturationFilter.setRedSaturation(redSaturation);
    }

    void setGreenSaturation(float greenSaturation) {
        individualColorSaturationFilter.setGreenSaturation(greenSaturation);
    }

    void setBlueSaturation(float blueSaturation) {
        individualColorSaturationFilter.setBlueSaturation(blueSaturation);
    }

    void setHue(int hue) {
        hueFilter.setHue(hue);
    }

    void setRedHue(int redHue) {
        individualColorHueFilter.setRedHue(redHue);
    }

    void setGreenHue(int greenHue) {
        individualColorHueFilter.setGreenHue(greenHue);
    }

    void setBlueHue(int blueHue) {
        individualColorHueFilter.setBlueHue(blueHue);
    }

    void setGaussianBlurRadius(int gaussianBlurRadius) {
        gaussianBlurFilter.setBlurRadius(gaussianBlurRadius);
    }


    void setUnsharpMaskIntensity(float unsharpMaskIntensity) {
        unsharpMaskFilter.setIntensity(unsharpMaskIntensity);
    }

    void setUnsharpMaskBlurRadius(int unsharpMaskBlurRadius) {
        unsharpMaskFilter.setBlurRadius(unsharpMaskBlurRadius);
    }

    void setGamma(float gamma) {
        gammaFilter.setGamma(gamma);
    }

    void setHighlights(float highlights) {
        highlightShadowFilter.setHighlights(highlights);
    }

    void setShadows(float shadows) {
        highlightShadowFilter.setShadows(shadows);
    }

    void setLuminanceWeightingCoefficient(float luminanceWeightingCoefficient) {
        // Needs the runner, which is null until the first frame drawn with a source.
        editFilterRunner.setLuminanceWeightingCoefficient(luminanceWeightingCoefficient);
    }


    // #section Graphical bitmap export

    synchronized void exportFilm(OnExportReadyListener onExportReadyListener) {

        Logger.i(String.format(Locale.US, "EditRenderer#exportFilm"));

        // A second call before the next frame replaces this listener, so only the latest one gets
        // the bitmap.
        this.onExportReadyListener = onExportReadyListener;
    }
}
