/*
 * Takes edit requests from the user interface, logs each one with its value, and hands it to the
 * EditRenderer given at construction. It holds no edit state itself; every value lives in the
 * renderer and its filters. Integer overloads of the levels setters scale a 0 to 255 value to the
 * 0 to 1 float range and then run through the float overload, so each such call is logged twice.
 * Because the filter setters reach objects the renderer builds in onSurfaceCreated, the surface
 * has to exist before they are called.
 */
package dk.melrenor.filmimageprocessing.edit;

import dk.melrenor.filmimageprocessing.Color;
import dk.melrenor.filmimageprocessing.capture.SourceOrientation;
import dk.melrenor.log.Logger;

import java.util.Locale;

/**
 * Controls for edit of film
 */
public class EditControls {

    /**
     * The only collaborator. Every method here ends in a call on it, so it must be non-null.
     */
    private EditRenderer editRenderer;

    /**
     * Stores the renderer as given. Nothing is forwarded until a setter is called.
     */
    public EditControls(EditRenderer editRenderer) {
        this.editRenderer = editRenderer;
    }

    /**
     * The renderer reads this color on every initialized frame without a null check, so a value
     * must be set before the first frame with a source is drawn.
     */
    public void setBackgroundColor(Color backgroundColor) {
        Logger.i(String.format(Locale.US, "EditControls#setBackgroundColor Value [%s]", backgroundColor));
        editRenderer.setBackgroundColor(backgroundColor);
    }

    /**
     * Goes through the renderer's synchronized setter, which also marks the orientation for the GL
     * thread to apply on its next frame.
     */
    public void setSourceOrientation(SourceOrientation sourceOrientation) {
        Logger.i(String.format(Locale.US, "EditControls#setSourceOrientation [%s]", sourceOrientation));
        editRenderer.setSourceOrientation(sourceOrientation);
    }

    /**
     * Turns the current orientation one step clockwise by reading it back from the renderer and
     * storing the rotated value.
     */
    public void rotate() {
        Logger.i(String.format(Locale.US, "EditControls#rotate"));
        // This is read without the renderer's lock, so two quick calls from different threads
        // could both rotate from the same starting value.
        SourceOrientation sourceOrientation = editRenderer.getSourceOrientation();
        // With no orientation yet, for example before setData, the call does nothing rather than
        // failing.
        if (sourceOrientation != null) {
            // Four calls in a row go through four steps of getRotatedBy90Clockwise.
            SourceOrientation rotatedSourceOrientation = sourceOrientation.getRotatedBy90Clockwise();
            editRenderer.setSourceOrientation(rotatedSourceOrientation);
        }
    }

    public void setContrast(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setContrast Value [%.2f]", value));
        editRenderer.setContrast(value);
    }

    public void setBrightness(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setBrightness Value [%.2f]", value));
        editRenderer.setBrightness(value);
    }

    public void setColorInvert(boolean value) {
        Logger.i(String.format(Locale.US, "EditControls#setColorInvert Value [%b]", value));
        editRenderer.setColorInvert(value);
    }

    public void setRedLevelsMinimum(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setRedLevelsMinimum Value [%.2f]", value));
        editRenderer.setRedLevelsMinimum(value);
    }

    /**
     * Slider form of the red minimum. For example 128 becomes 128 / 255f, about 0.502, and 255
     * becomes 1.0. The float division keeps the fraction; integer division would give 0 for every
     * value below 255.
     */
    public void setRedLevelsMinimum(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setRedLevelsMinimum Value [%d]", value));
        // Goes through the float overload, so the scaled value is logged and forwarded there.
        setRedLevelsMinimum(value / 255f);
    }

    /**
     * The middle setters have no integer overload, so callers pass a float directly in whatever
     * range the levels filter expects.
     */
    public void setRedLevelsMiddle(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setRedLevelsMiddle Value [%.2f]", value));
        editRenderer.setRedLevelsMiddle(value);
    }

    public void setRedLevelsMaximum(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setRedLevelsMaximum Value [%.2f]", value));
        editRenderer.setRedLevelsMaximum(value);
    }

    /**
     * Same scaling as the red minimum. For example 0 gives 0.0 and 255 gives 1.0.
     */
    public void setRedLevelsMaximum(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setRedLevelsMaximum Value [%d]", value));
        setRedLevelsMaximum(value / 255f);
    }

    public void setGreenLevelsMinimum(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setGreenLevelsMinimum Value [%.2f]", value));
        editRenderer.setGreenLevelsMinimum(value);
    }

    /**
     * Scales with / 255f like the red overloads, for example 64 becomes about 0.251.
     */
    public void setGreenLevelsMinimum(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setGreenLevelsMinimum Value [%d]", value));
        setGreenLevelsMinimum(value / 255f);
    }

    public void setGreenLevelsMiddle(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setGreenLevelsMiddle Value [%.2f]", value));
        editRenderer.setGreenLevelsMiddle(value);
    }

    public void setGreenLevelsMaximum(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setGreenLevelsMaximum Value [%.2f]", value));
        editRenderer.setGreenLevelsMaximum(value);
    }

    public void setGreenLevelsMaximum(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setGreenLevelsMaximum Value [%d]", value));
        setGreenLevelsMaximum(value / 255f);
    }

    public void setBlueLevelsMinimum(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setBlueLevelsMinimum Value [%.2f]", value));
        editRenderer.setBlueLevelsMinimum(value);
    }

    /**
     * Scales with / 255f before forwarding, like the other channel overloads.
     */
    public void setBlueLevelsMinimum(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setBlueLevelsMinimum Value [%d]", value));
        setBlueLevelsMinimum(value / 255f);
    }

    public void setBlueLevelsMiddle(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setBlueLevelsMiddle Value [%.2f]", value));
        editRenderer.setBlueLevelsMiddle(value);
    }

    public void setBlueLevelsMaximum(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setBlueLevelsMaximum Value [%.2f]", value));
        editRenderer.setBlueLevelsMaximum(value);
    }

    public void setBlueLevelsMaximum(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setBlueLevelsMaximum Value [%d]", value));
        setBlueLevelsMaximum(value / 255f);
    }

    /**
     * Applies to all channels together, through a second levels filter that comes after the
     * per-channel one in the pipeline.
     */
    public void setLevelsMinimum(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setLevelsMinimum Value [%.2f]", value));
        editRenderer.setLevelsMinimum(value);
    }

    /**
     * Same 0 to 255 scaling as the per-channel overloads, for example 51 becomes 0.2.
     */
    public void setLevelsMinimum(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setLevelsMinimum Value [%d]", value));
        setLevelsMinimum(value / 255f);
    }

    public void setLevelsMiddle(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setLevelsMiddle Value [%.2f]", value));
        editRenderer.setLevelsMiddle(value);
    }

    public void setLevelsMaximum(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setLevelsMaximum Value [%.2f]", value));
        editRenderer.setLevelsMaximum(value);
    }

    public void setLevelsMaximum(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setLevelsMaximum Value [%d]", value));
        setLevelsMaximum(value / 255f);
    }

    /**
     * Overrides the grayscale flag given to setData. That flag is applied again when the renderer
     * first initializes, so a call made before then is replaced by it.
     */
    public void setGrayscale(boolean value) {
        Logger.i(String.format(Locale.US, "EditControls#setGrayscale Value [%b]", value));
        editRenderer.setGrayscale(value);
    }

    public void setSaturation(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setSaturation Value [%.2f]", value));
        editRenderer.setSaturation(value);
    }

    public void setRedSaturation(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setRedSaturation Value [%.2f]", value));
        editRenderer.setRedSaturation(value);
    }

    public void setGreenSaturation(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setGreenSaturation Value [%.2f]", value));
        editRenderer.setGreenSaturation(value);
    }

    public void setBlueSaturation(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setBlueSaturation Value [%.2f]", value));
        editRenderer.setBlueSaturation(value);
    }

    /**
     * Hue values are passed on unscaled as integers, unlike the levels overloads.
     */
    public void setHue(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setHue Value [%d]", value));
        editRenderer.setHue(value);
    }

    public void setRedHue(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setRedHue Value [%d]", value));
        editRenderer.setRedHue(value);
    }

    public void setGreenHue(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setGreenHue Value [%d]", value));
        editRenderer.setGreenHue(value);
    }

    public void setBlueHue(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setBlueHue Value [%d]", value));
        editRenderer.setBlueHue(value);
    }

    /**
     * The radius is an integer passed as is. Any limits on it come from the blur filter.
     */
    public void setGaussianBlurRadius(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setGaussianBlurRadius Value [%d]", value));
        editRenderer.setGaussianBlurRadius(value);
    }

    public void setUnsharpMaskIntensity(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setUnsharpMaskIntensity Value [%.2f]", value));
        editRenderer.setUnsharpMaskIntensity(value);
    }

    /**
     * Sets only the blur radius inside the unsharp mask, separate from the standalone Gaussian
     * blur radius.
     */
    public void setUnsharpMaskBlurRadius(int value) {
        Logger.i(String.format(Locale.US, "EditControls#setUnsharpMaskBlurRadius Value [%d]", value));
        editRenderer.setUnsharpMaskBlurRadius(value);
    }

    public void setGamma(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setGamma Value [%.2f]", value));
        editRenderer.setGamma(value);
    }

    public void setHighlights(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setHighlights Value [%.2f]", value));
        editRenderer.setHighlights(value);
    }

    public void setShadows(float value) {
        Logger.i(String.format(Locale.US, "EditControls#setShadows Value [%.2f]", value));
        editRenderer.setShadows(value);
    }


    /**
     * Sets both values of the highlight/shadow filter with one log entry. Each value is forwarded
     * straight to the renderer without the single-value setters' own logging.
     */
    public void setHighlightsShadows(float highlights, float shadows) {
        Logger.i(String.format(Locale.US, "EditControls#setHighlightsShadows Value [%.2f, %.2f]", highlights, shadows));
        editRenderer.setHighlights(highlights);
        editRenderer.setShadows(shadows);
    }

    /**
     * Unlike the filter setters, this reaches the renderer's filter runner, which exists only
     * after the first frame with a source has been drawn.
     */
    public void setLuminanceWeightingCoefficient(float luminanceWeightingCoefficient) {
        Logger.i(String.format(Locale.US, "EditControls#setLuminanceWeightingCoefficient [%.2f]", luminanceWeightingCoefficient));
        editRenderer.setLuminanceWeightingCoefficient(luminanceWeightingCoefficient);
    }

    /**
     * Callback will be called on GL thread!!!
     */
    public void export(OnExportReadyListener onExportReadyListener) {
        // The request is only stored here; the bitmap is produced during the renderer's next
        // initialized frame.
        Logger.i(String.format(Locale.US, "EditControls#export"));
        editRenderer.exportFilm(onExportReadyListener);
    }
}
