/*
 * Runs each camera frame through a chain of OpenGL ES 2.0 passes and draws the result on screen,
 * scaled to keep the source's aspect ratio. The frame's external texture is first copied into an
 * offscreen framebuffer. It then goes through the HistogramEqualizer, then through each
 * caller-given filter in its own framebuffer, and is finally drawn by the rotation filter into the
 * output viewport. updateScreenSize builds the state that onDraw reads: the target viewport,
 * projection matrix, vertex buffers, framebuffers and crop data. It must therefore run before
 * onDraw, and setSourceOrientation and setCropMode later recompute the orientation- and
 * crop-dependent parts of that state.
 */
package dk.melrenor.filmimageprocessing.runners;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import dk.melrenor.filmimageprocessing.Constants;
import dk.melrenor.filmimageprocessing.Size;
import dk.melrenor.filmimageprocessing.capture.CropMode;
import dk.melrenor.filmimageprocessing.capture.CropSize;
import dk.melrenor.filmimageprocessing.capture.SourceOrientation;
import dk.melrenor.filmimageprocessing.filters.Filter;
import dk.melrenor.filmimageprocessing.filters.NoOpFilter;
import dk.melrenor.filmimageprocessing.filters.RotationFilter;
import dk.melrenor.filmimageprocessing.filters.TextureExternalOesNoOpFilter;
import dk.melrenor.filmimageprocessing.histogram.HistogramEqualizer;
import dk.melrenor.filmimageprocessing.util.FrameBufferHelper;
import dk.melrenor.filmimageprocessing.util.MatrixHelper;
import dk.melrenor.filmimageprocessing.util.VertexDataHelper;
import dk.melrenor.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CaptureFilterRunner {

    /**
     * Field-of-view value handed to MatrixHelper.perspectiveM in updateScreenSize.
     */
    private static final int FRUSTUM_VIEWING_ANGLE = 90;

    protected FloatBuffer vertexBuffer;
    private FloatBuffer cropVertexBuffer;

    private int sourceWidth;
    private int sourceHeight;
    private int screenWidth;
    private int screenHeight;
    private int targetViewportWidth;
    private int targetViewportHeight;
    private int targetViewportXOffset;
    private int targetViewportYOffset;
    /**
     * After updateScreenSize this holds the perspective matrix multiplied by the model
     * translation, and every pass in onDraw uses it.
     */
    protected final float[] projectionMatrix = new float[16];
    private List<Filter> filters;
    private HistogramEqualizer histogramEqualizer;
    private TextureExternalOesNoOpFilter textureExternalOesNoOpFilter;
    private NoOpFilter noOpFilter;
    private RotationFilter rotationFilter;

    /**
     * One framebuffer and its colour texture per filter, index-aligned with filters; both are null
     * until the first updateScreenSize.
     */
    private int[] frameBuffers;
    private int[] frameBufferTextures;

    /**
     * Copy target for the camera texture, sized to the target viewport; it stays NOT_INITIALIZED
     * until the first updateScreenSize, and that value is what the first destroy call receives.
     */
    private int textureExternalOesNoOpFrameBuffer = FrameBufferHelper.NOT_INITIALIZED;
    private int textureExternalOesNoOpFrameBufferTexture = FrameBufferHelper.NOT_INITIALIZED;

    private SourceOrientation sourceOrientation = SourceOrientation._0;
    /**
     * The output* fields place the final rotation pass on screen; they match the target viewport
     * and vertexBuffer when the source is not rotated.
     */
    private FloatBuffer outputVertexBuffer;
    private int outputViewportWidth;
    private int outputViewportHeight;
    private int outputViewportXOffset;
    private int outputViewportYOffset;
    private CropMode cropMode;

    public CaptureFilterRunner(Context context, int width, int height, List<Filter> filters) {
        sourceWidth = width;
        sourceHeight = height;
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#() Source [%d x %d]", width, height));
        // Copying the list keeps later changes to the caller's list from altering the chain or the
        // framebuffer count.
        this.filters = new ArrayList<>(filters);
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#() Filters [%s]", filters.toString()));
        histogramEqualizer = new HistogramEqualizer(context, width, height);
        textureExternalOesNoOpFilter = new TextureExternalOesNoOpFilter(context);
        noOpFilter = new NoOpFilter(context);
        rotationFilter = new RotationFilter(context);
    }

    /**
     * Filters from the list are initialised first, then the equalizer and the three internal
     * filters.
     */
    public final void init() {
        Logger.i("CaptureFilterRunner#init");
        for (Filter filter : filters) {
            Logger.i(String.format(Locale.US, "CaptureFilterRunner#init Init filter [%s]", filter.toString()));
            filter.init();
        }
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#init Init histogram equalizer"));
        histogramEqualizer.init();
        textureExternalOesNoOpFilter.init();
        noOpFilter.init();
        rotationFilter.init();
    }

    public void updateScreenSize(int screenWidth, int screenHeight) {
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#updateScreenSize New screen size [%d x %d]", screenWidth, screenHeight));
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        //Calculate viewport
        if ((float) sourceWidth / sourceHeight > (float) screenWidth / screenHeight) {
            //Fit to width
            targetViewportWidth = screenWidth;
            // Example: a 1920x1080 source on a 1080x2340 screen has ratio 1.78 > 0.46, giving
            // width 1080, height 1080*1080/1920 = 607 by integer division, and y offset
            // (2340-607)/2 = 866.
            targetViewportHeight = screenWidth * sourceHeight / sourceWidth;
            targetViewportXOffset = 0;
            targetViewportYOffset = (screenHeight - targetViewportHeight) / 2;
        } else {
            //Fit to height
            targetViewportHeight = screenHeight;
            // Example: a 1080x1920 source on a 2340x1080 screen has ratio 0.56 < 2.17, giving
            // height 1080, width 607 and x offset (2340-607)/2 = 866.
            targetViewportWidth = screenHeight * sourceWidth / sourceHeight;
            targetViewportXOffset = (screenWidth - targetViewportWidth) / 2;
            targetViewportYOffset = 0;
        }
        for (Filter filter : filters) {
            filter.updateScreenSize();
        }
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#updateScreenSize Target viewport size [%d x %d], offset [x %d, y %d]", targetViewportWidth, targetViewportHeight, targetViewportXOffset, targetViewportYOffset));
        //create model and projection matrices
        float z = (float) targetViewportHeight / targetViewportWidth;
        // z = height/width is used both as the far plane and as the distance the model is moved
        // along -z; for a 1080x607 viewport z is about 0.56.
        MatrixHelper.perspectiveM(projectionMatrix, FRUSTUM_VIEWING_ANGLE, (float) targetViewportWidth / targetViewportHeight, 0.0f, z);
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, 0, 0, -z);
        float[] temp = new float[16];
        Matrix.multiplyMM(temp, 0, projectionMatrix, 0, modelMatrix, 0);
        // The product goes through temp because Matrix.multiplyMM gives undefined results when the
        // result array overlaps an input.
        System.arraycopy(temp, 0, projectionMatrix, 0, temp.length);
        // The quad that all offscreen passes draw with, built from the source size fitted to the
        // target viewport.
        float[] vertexData = VertexDataHelper.generateVertexData(sourceWidth, sourceHeight, targetViewportWidth, targetViewportHeight);
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#updateScreenSize Vertex data [%s]", Arrays.toString(vertexData)));
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * Constants.BYTES_PER_FLOAT).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer().
                put(vertexData);
        // The copy target of the last size is freed before one of the new size replaces it.
        FrameBufferHelper.destroyFrameBufferAndTexture(textureExternalOesNoOpFrameBuffer, textureExternalOesNoOpFrameBufferTexture);
        int[] textureExternalOesFrameBufferAndTexture = FrameBufferHelper.createFrameBufferAndTexture(targetViewportWidth, targetViewportHeight);
        textureExternalOesNoOpFrameBuffer = textureExternalOesFrameBufferAndTexture[0];
        textureExternalOesNoOpFrameBufferTexture = textureExternalOesFrameBufferAndTexture[1];
        // createFrameBuffers deletes the previous per-filter buffers before making new ones at the
        // new viewport size.
        createFrameBuffers();
        // Without a crop mode the equalizer gets only the view size; otherwise it also receives
        // the crop size and crop quad recomputed for the new viewport.
        if (cropMode == null) {
            histogramEqualizer.updateViewSize(targetViewportWidth, targetViewportHeight);
        } else {
            // As in setCropMode: a rotated source has its crop measured on swapped sides.
            CropSize cropSize = sourceOrientation.isRotated() ? cropMode.getCropSize(targetViewportHeight, targetViewportWidth) : cropMode.getCropSize(targetViewportWidth, targetViewportHeight);
            cropVertexBuffer = calculateCropVertexBuffer(cropSize);
            histogramEqualizer.updateViewSize(targetViewportWidth, targetViewportHeight, sourceOrientation.isRotated() ? cropSize.getRotated() : cropSize, cropVertexBuffer);
        }
        // Runs last because for an unrotated source it reuses the vertexBuffer and target viewport
        // computed above.
        updateOutputViewportAndVertexBuffer();
    }

    /**
     * Only stores the size; viewports, vertex data and buffers change at the next
     * updateScreenSize.
     */
    public void setSourceImageSize(int width, int height) {
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#setSourceImageSize [%d x %d]", width, height));
        this.sourceWidth = width;
        this.sourceHeight = height;
    }

    /**
     * Measures the crop against the current target viewport, which is 0x0 before the first
     * updateScreenSize. Passing null only clears the stored mode; the equalizer is not told here.
     */
    public void setCropMode(CropMode cropMode) {
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#setCropMode [%s]", cropMode));
        this.cropMode = cropMode;
        if (cropMode != null) {
            CropSize cropSize;
            if (sourceOrientation.isRotated()) {
                cropSize = cropMode.getCropSize(targetViewportHeight, targetViewportWidth);
            } else {
                cropSize = cropMode.getCropSize(targetViewportWidth, targetViewportHeight);
            }
            cropVertexBuffer = calculateCropVertexBuffer(cropSize);
            if (sourceOrientation.isRotated()) {
                histogramEqualizer.updateCropVertexBuffer(cropSize.getRotated(), cropVertexBuffer);
            } else {
                histogramEqualizer.updateCropVertexBuffer(cropSize, cropVertexBuffer);
            }
        }
    }

    /**
     * A null orientation is ignored. Otherwise the rotation angle is set, the stored crop mode is
     * reapplied under the new orientation, and the output viewport is recomputed.
     */
    public void setSourceOrientation(SourceOrientation sourceOrientation) {
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#setSourceOrientation [%s]", sourceOrientation));
        if (sourceOrientation != null) {
            this.sourceOrientation = sourceOrientation;
            rotationFilter.setAngle(sourceOrientation.getAngle());
            setCropMode(cropMode);
            updateOutputViewportAndVertexBuffer();
        }
    }

    /**
     * Each pass reads the texture the previous one wrote, so the order is copy, equalize, listed
     * filters, rotation. Framebuffers must already exist from updateScreenSize.
     */
    public void onDraw(final int textureId) {
        int previousFilterFrameBufferTexture = textureId;
        // Copies the camera's external texture into an ordinary 2D texture at target viewport
        // size, using the camera texture coordinates.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, textureExternalOesNoOpFrameBuffer);
        GLES20.glViewport(0, 0, targetViewportWidth, targetViewportHeight);
        textureExternalOesNoOpFilter.onDraw(previousFilterFrameBufferTexture, vertexBuffer, TextureBuffer.CAMERA.getTextureBuffer(), projectionMatrix);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        previousFilterFrameBufferTexture = textureExternalOesNoOpFrameBufferTexture;

        // The equalizer returns the id of the texture holding its result, which becomes the first
        // filter's input.
        previousFilterFrameBufferTexture = histogramEqualizer.equalize(previousFilterFrameBufferTexture, vertexBuffer, projectionMatrix);

        for (int i = 0; i < filters.size(); i++) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glViewport(0, 0, targetViewportWidth, targetViewportHeight);
            FloatBuffer textureBuffer;
            // With exactly one filter its pass samples vertically flipped coordinates; with two or
            // more every filter samples normal ones.
            if (filters.size() == 1) {
                textureBuffer = TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer();
            } else {
                textureBuffer = TextureBuffer.NORMAL.getTextureBuffer();
            }
            Filter filter = filters.get(i);
            filter.onDraw(previousFilterFrameBufferTexture, vertexBuffer, textureBuffer, projectionMatrix);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // The filter's output texture becomes the next pass's input.
            previousFilterFrameBufferTexture = frameBufferTextures[i];
        }
        // When the filter list is non-empty the loop leaves framebuffer 0 bound, so this final
        // pass draws into the output viewport on screen.
        GLES20.glViewport(outputViewportXOffset, outputViewportYOffset, outputViewportWidth, outputViewportHeight);
        rotationFilter.onDraw(previousFilterFrameBufferTexture, outputVertexBuffer, TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer(), projectionMatrix);

    }

    /**
     * Returns 0x0 until the output viewport has been computed by updateScreenSize.
     */
    public Size getPictureSizeOfPictureInOpenGLView() {
        return new Size(outputViewportWidth, outputViewportHeight);
    }

    /**
     * Gives every filter its own framebuffer and texture at target viewport size, so no pass reads
     * and writes the same texture.
     */
    private void createFrameBuffers() {
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#createFrameBuffers"));
        if (frameBuffers != null) {
            destroyFrameBuffers();
        }
        frameBuffers = new int[filters.size()];
        frameBufferTextures = new int[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            int frameBufferAndTexture[] = FrameBufferHelper.createFrameBufferAndTexture(targetViewportWidth, targetViewportHeight);
            frameBuffers[i] = frameBufferAndTexture[0];
            frameBufferTextures[i] = frameBufferAndTexture[1];
        }
    }

    /**
     * Textures are deleted before framebuffers, and both arrays are nulled so a repeated call does
     * nothing.
     */
    private void destroyFrameBuffers() {
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#destroyFrameBuffers"));
        if (frameBufferTextures != null) {
            GLES20.glDeleteTextures(frameBufferTextures.length, frameBufferTextures, 0);
            frameBufferTextures = null;
        }
        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            frameBuffers = null;
        }
    }

    /**
     * For a rotated source the crop size is rotated before the crop quad is generated against the
     * target viewport. The buffer is direct and in native byte order.
     */
    private FloatBuffer calculateCropVertexBuffer(CropSize cropSize) {
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#calculateCropVertexBuffer"));
        CropSize adjustedCropSize = sourceOrientation.isRotated() ? cropSize.getRotated() : cropSize;
        final float[] cropVertexData = VertexDataHelper.generateVertexDataForCropping(targetViewportWidth, targetViewportHeight, adjustedCropSize);
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#calculateCropVertexBuffer cropVertexData [%s]", Arrays.toString(cropVertexData)));
        return ByteBuffer.allocateDirect(cropVertexData.length * Constants.BYTES_PER_FLOAT).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer().
                put(cropVertexData);
    }

    private void updateOutputViewportAndVertexBuffer() {
        Logger.i(String.format(Locale.US, "CaptureFilterRunner#updateOutputViewportAndVertexBuffer"));
        // Skipped until updateScreenSize has produced a non-zero target viewport, so earlier
        // orientation changes leave the output fields untouched.
        if (targetViewportWidth != 0 && targetViewportHeight != 0) {
            if (!sourceOrientation.isRotated()) {
                outputVertexBuffer = this.vertexBuffer;
                outputViewportWidth = targetViewportWidth;
                outputViewportHeight = targetViewportHeight;
                outputViewportXOffset = targetViewportXOffset;
                outputViewportYOffset = targetViewportYOffset;
            } else if (sourceOrientation.isRotated()) {
                // The rotated image is sourceHeight wide and sourceWidth tall. Example: 1920x1080
                // on a 1080x2340 screen compares 0.82 > 1.0, which is false, so width 1080, height
                // 1080*1920/1080 = 1920, and y offset (2340-1920)/2 = 210.
                if ((float) sourceWidth / screenHeight > (float) sourceHeight / screenWidth) {
                    //Fit to height
                    outputViewportHeight = screenHeight;
                    outputViewportWidth = screenHeight * sourceHeight / sourceWidth;
                    outputViewportYOffset = 0;
                    outputViewportXOffset = (screenWidth - outputViewportWidth) / 2;
                } else {
                    //Fit to width
                    outputViewportWidth = screenWidth;
                    outputViewportHeight = screenWidth * sourceWidth / sourceHeight;
                    outputViewportXOffset = 0;
                    outputViewportYOffset = (screenHeight - outputViewportHeight) / 2;
                }
                // A quad of its own, generated with the orientation for the swapped output
                // viewport, since vertexBuffer fits the unrotated shape.
                final float[] outputVertexData = VertexDataHelper.generateVertexData(sourceWidth, sourceHeight, outputViewportWidth, outputViewportHeight, sourceOrientation);
                outputVertexBuffer = ByteBuffer.allocateDirect(outputVertexData.length * Constants.BYTES_PER_FLOAT).
                        order(ByteOrder.nativeOrder()).
                        asFloatBuffer().
                        put(outputVertexData);
            }

            Logger.i(String.format(Locale.US, "CaptureFilterRunner#updateOutputViewportAndVertexBuffer Output vertex buffer size [%d x %d] with offset [x %d, y %d]", outputViewportWidth, outputViewportHeight, outputViewportXOffset, outputViewportYOffset));
        }
    }

    /**
     * Forwarded unchanged to the histogram equalizer.
     */
    public void setLuminanceWeightingCoefficient(float newValue) {
        histogramEqualizer.setLuminanceWeightingCoefficient(newValue);
    }
}
