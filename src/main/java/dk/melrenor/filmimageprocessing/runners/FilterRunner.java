package dk.melrenor.filmimageprocessing.runners;

import android.content.Context;
import android.graphics.Bitmap;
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
import dk.melrenor.filmimageprocessing.histogram.HistogramDrawer;
import dk.melrenor.filmimageprocessing.histogram.HistogramEqualizer;
import dk.melrenor.filmimageprocessing.histogram.HistogramPosition;
import dk.melrenor.filmimageprocessing.histogram.HistogramType;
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

/**
 * Runner that does the complete image processing setup and invokes single filters and does some texture magic
 * inbetween.
 * <p/>
 * This class takes care of crop modes and source orientation (for portrait/ landscape)
 */
@Deprecated
public class FilterRunner {

    /**
     * Field of view passed to the perspective projection.
     */
    private static final int FRUSTUM_VIEWING_ANGLE = 90;

    private int[] frameBuffers;
    private int[] frameBufferTextures;
    private HistogramEqualizer histogramEqualizer;
    private TextureExternalOesNoOpFilter textureExternalOesNoOpFilter;
    private NoOpFilter noOpFilter;
    private RotationFilter rotationFilter;
    private HistogramDrawer rgbHistogramDrawer;
    private FilterRunnerContext filterRunnerContext;
    /**
     * Used only for camera sources, to turn the external OES texture into a regular texture.
     */
    private int textureExternalOesNoOpFrameBuffer = FrameBufferHelper.NOT_INITIALIZED;
    private int textureExternalOesNoOpFrameBufferTexture = FrameBufferHelper.NOT_INITIALIZED;

    private CropMode cropMode;

    protected int sourceWidth;
    protected int sourceHeight;
    protected int targetViewportWidth;
    protected int targetViewportHeight;
    protected int targetViewportXOffset;
    protected int targetViewportYOffset;

    protected int screenWidth;
    protected int screenHeight;

    protected final float[] projectionMatrix = new float[16];
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer cropVertexBuffer;

    /**
     * Switches onDraw between drawing to the screen and drawing into exportFrameBufferId.
     */
    protected boolean inExportMode; // flag for signaling, if we're currently exporting.
    protected int exportFrameBufferId;
    private int exportFrameBufferTexture = FrameBufferHelper.NOT_INITIALIZED;
    protected FloatBuffer outputVertexBuffer;
    private int outputViewportHeight;
    private int outputViewportWidth;
    private int outputViewportYOffset;
    private int outputViewportXOffset;


    private HistogramPosition rgbHistogramPosition;

    private boolean doHistogramEqualization = true;

    private SourceOrientation sourceOrientation = SourceOrientation._0;

    private SourceType sourceType;

    private List<Filter> filters;

    public enum SourceType {
        STATIC_IMAGE,
        CAMERA
    }

    /**
     * Initialize the filter with the chain of filters to run. Also note
     * the type of source (image or camera).
     */
    public FilterRunner(final Context context, final int sourceWidth, final int sourceHeight, final List<Filter> filters, SourceType sourceType) {
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;

        Logger.i(String.format(Locale.US, "FilterRunner#() Source [%d x %d] with source type [%s]", sourceWidth, sourceHeight, sourceType));

        // Copied so the caller's list cannot change the chain. The frame buffer arrays are sized
        // from this list.
        this.filters = new ArrayList<Filter>(filters);
        Logger.i(String.format(Locale.US, "FilterRunner#() Filters [%s]", filters.toString()));

        this.sourceType = sourceType;

        // init various filters
        this.histogramEqualizer = new HistogramEqualizer(context, sourceWidth, sourceHeight);
        this.textureExternalOesNoOpFilter = new TextureExternalOesNoOpFilter(context);
        this.noOpFilter = new NoOpFilter(context);
        this.rotationFilter = new RotationFilter(context);

        // the rgb histogram is only drawn if the source is static images
        if (sourceType == SourceType.STATIC_IMAGE) {
            // Created only for static images. Every use is guarded by the same source type check.
            this.rgbHistogramDrawer = new HistogramDrawer(context, sourceWidth, sourceHeight, HistogramType.RGB);
        }

        this.filterRunnerContext = new FilterRunnerContext();
    }

    /**
     * Initialize all filters with GL chunks.
     */
    public final void init() {
        // GL objects are created here, so this has to run with the GL context current and before
        // updateScreenSize or onDraw.
        Logger.i("FilterRunner#init");

        // Sized to the source, and again by setSourceImageSize. export draws into it at the output
        // size.
        final int[] exportFrameBufferAndTexture = FrameBufferHelper.createFrameBufferAndTexture(this.sourceWidth, this.sourceHeight);
        this.exportFrameBufferId = exportFrameBufferAndTexture[0];
        this.exportFrameBufferTexture = exportFrameBufferAndTexture[1];

        this.inExportMode = false;

        // init all filters of the chain
        for (final Filter filter : filters) {
            Logger.i(String.format(Locale.US, "FilterRunner#init Init filter [%s]", filter.toString()));
            filter.init(filterRunnerContext);
        }

        Logger.i(String.format(Locale.US, "FilterRunner#init Init histogram equalizer"));

        this.histogramEqualizer.init();
        this.textureExternalOesNoOpFilter.init();
        this.noOpFilter.init();
        this.rotationFilter.init();

        // init rgbHistogramDrawer only for static images
        if (sourceType == SourceType.STATIC_IMAGE) {
            this.rgbHistogramDrawer.init();
        }
    }


    /**
     * Will be called when the size of the screen changes.
     */
    public void updateScreenSize(final int newSurfaceWidth, final int newSurfaceHeight) {
        Logger.i(String.format(Locale.US, "FilterRunner#updateScreenSize New screen size [%d x %d]",
                newSurfaceWidth, newSurfaceHeight));

        this.screenWidth = newSurfaceWidth;
        this.screenHeight = newSurfaceHeight;

        // fit the source aspect ratio into the screen, centering it along the other axis
        if ((float) this.sourceWidth / this.sourceHeight > (float) newSurfaceWidth / newSurfaceHeight) {
            this.targetViewportWidth = newSurfaceWidth;
            this.targetViewportHeight = this.targetViewportWidth * this.sourceHeight / this.sourceWidth;
            this.targetViewportXOffset = 0;
            this.targetViewportYOffset = (newSurfaceHeight - this.targetViewportHeight) / 2;
        } else {
            this.targetViewportHeight = newSurfaceHeight;
            this.targetViewportWidth = this.targetViewportHeight * this.sourceWidth / this.sourceHeight;
            this.targetViewportXOffset = (newSurfaceWidth - this.targetViewportWidth) / 2;
            this.targetViewportYOffset = 0;
        }

        // update the context
        this.filterRunnerContext.setTargetViewportWidth(this.targetViewportWidth);
        this.filterRunnerContext.setTargetViewportHeight(this.targetViewportHeight);

        // tell the filters, that a new screensize is available.
        for (final Filter filter : filters) {
            filter.updateScreenSize();
        }

        Logger.i(String.format(Locale.US,
                "FilterRunner#updateScreenSize Target viewport size [%d x %d], offset [x %d, y %d]",
                this.targetViewportWidth, this.targetViewportHeight, this.targetViewportXOffset,
                this.targetViewportYOffset));

        // position the rgb histogram, if the source of images are static
        if (sourceType == SourceType.STATIC_IMAGE) {
            this.rgbHistogramPosition = new HistogramPosition(HistogramPosition.Location.TOP_RIGHT, this.screenWidth, this.screenHeight);
        }

        // compute frustum projection
        float ratio = (float) this.targetViewportHeight / this.targetViewportWidth;
        // Projection and model translation are folded into one matrix, so every filter gets the
        // same single matrix.
        MatrixHelper.perspectiveM(projectionMatrix, FRUSTUM_VIEWING_ANGLE, (float) this.targetViewportWidth / this.targetViewportHeight, 0, ratio);

        // tweak the model and view matrix to position the texture in a better view
        final float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, 0f, 0f, -ratio);
        final float[] temp = new float[16];
        // Android's multiplyMM result must not overlap its inputs, so the product goes to temp and
        // is then copied back.
        Matrix.multiplyMM(temp, 0, projectionMatrix, 0, modelMatrix, 0);
        System.arraycopy(temp, 0, projectionMatrix, 0, temp.length);

        final float vertexData[] = VertexDataHelper.generateVertexData(
                this.sourceWidth,
                this.sourceHeight,
                this.targetViewportWidth,
                this.targetViewportHeight);

        Logger.i(String.format(Locale.US, "FilterRunner#updateScreenSize Vertex data [%s]",
                Arrays.toString(vertexData)));

        // create vertex buffer
        this.vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * Constants.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexData);

        // create external frame buffer to the texture, in place of the one for the last size.
        FrameBufferHelper.destroyFrameBufferAndTexture(this.textureExternalOesNoOpFrameBuffer, this.textureExternalOesNoOpFrameBufferTexture);
        final int[] textureExternalOesNoOpFrameBufferAndTexture = FrameBufferHelper.createFrameBufferAndTexture(this.targetViewportWidth, this.targetViewportHeight);
        this.textureExternalOesNoOpFrameBuffer = textureExternalOesNoOpFrameBufferAndTexture[0];
        this.textureExternalOesNoOpFrameBufferTexture = textureExternalOesNoOpFrameBufferAndTexture[1];

        // create the frame buffers used in this filter chain
        createFrameBuffers();

        // update view size in histogram equalizer (with crop size if any)
        if (this.cropMode == null) {
            this.histogramEqualizer.updateViewSize(targetViewportWidth, targetViewportHeight);
        } else {
            // As in setCropMode: a rotated source has its crop measured on swapped sides.
            final CropSize cropSize = sourceOrientation.isRotated() ? cropMode.getCropSize(targetViewportHeight, targetViewportWidth) : cropMode.getCropSize(targetViewportWidth, targetViewportHeight);
            this.cropVertexBuffer = calculateCropVertexBuffer(cropSize);
            this.histogramEqualizer.updateViewSize(targetViewportWidth, targetViewportHeight, sourceOrientation.isRotated() ? cropSize.getRotated() : cropSize, cropVertexBuffer);
        }

        // update the output viewport and vertex buffer
        updateOutputViewportAndVertexBuffer();
    }

    /**
     * Enable or disable the histogram equalization.
     */
    public void setHistogramEqualization(boolean doHistogramEqualization) {
        Logger.i(String.format(Locale.US, "FilterRunner#setHistogramEqualization [%b]", doHistogramEqualization));
        this.doHistogramEqualization = doHistogramEqualization;
    }

    /**
     * Set the size of the loaded source.
     */
    public void setSourceImageSize(final int sourceWidth, final int sourceHeight) {
        Logger.i(String.format(Locale.US, "FilterRunner#setSourceImageSize [%d x %d]", sourceWidth, sourceHeight));
        // The viewport, the chain's buffers and projection are only recomputed on the next
        // updateScreenSize.
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;

        // The export frame buffer is made again at once, if init has made it, since export draws
        // up to the source size into it.
        if (this.exportFrameBufferTexture != FrameBufferHelper.NOT_INITIALIZED) {
            FrameBufferHelper.destroyFrameBufferAndTexture(this.exportFrameBufferId, this.exportFrameBufferTexture);
            final int[] exportFrameBufferAndTexture = FrameBufferHelper.createFrameBufferAndTexture(sourceWidth, sourceHeight);
            this.exportFrameBufferId = exportFrameBufferAndTexture[0];
            this.exportFrameBufferTexture = exportFrameBufferAndTexture[1];
        }
    }

    /**
     * Set the crop mode.
     */
    public void setCropMode(final CropMode cropMode) {
        Logger.i(String.format(Locale.US, "FilterRunner#setCropMode [%s]", cropMode));
        // This does not refresh the output viewport itself. setSourceOrientation and
        // updateScreenSize do that.
        this.cropMode = cropMode;

        // A null mode only clears cropMode. The previous cropVertexBuffer stays in place but is no
        // longer used while cropMode is null.
        if (cropMode != null) {
            final CropSize cropSize;

            // For a rotated source the crop is requested with the viewport sides swapped.
            if (sourceOrientation.isRotated()) {
                cropSize = cropMode.getCropSize(targetViewportHeight, targetViewportWidth);
            } else {
                cropSize = cropMode.getCropSize(targetViewportWidth, targetViewportHeight);
            }

            this.cropVertexBuffer = calculateCropVertexBuffer(cropSize);

            if (sourceOrientation.isRotated()) {
                histogramEqualizer.updateCropVertexBuffer(cropSize.getRotated(), cropVertexBuffer);
            } else {
                histogramEqualizer.updateCropVertexBuffer(cropSize, cropVertexBuffer);
            }
        }
    }

    /**
     * Set the orientation of the source.
     */
    public void setSourceOrientation(final SourceOrientation sourceOrientation) {
        Logger.i(String.format(Locale.US, "FilterRunner#setSourceOrientation [%s]", sourceOrientation));

        // A null orientation is ignored and the current one is kept.
        if (sourceOrientation != null) {
            this.sourceOrientation = sourceOrientation;

            this.rotationFilter.setAngle(sourceOrientation.getAngle());
            // Crop vertices depend on the orientation, so they are recomputed before the output
            // viewport.
            setCropMode(this.cropMode);

            updateOutputViewportAndVertexBuffer();
        }
    }

    /**
     * Main call for executing the whole filter series.
     */
    public void onDraw(int texture) {
        int prev = texture;

        // camera frames arrive as an external OES texture, so copy them into a regular texture first
        if (this.sourceType == SourceType.CAMERA) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.textureExternalOesNoOpFrameBuffer);
            GLES20.glViewport(0, 0, this.targetViewportWidth, this.targetViewportHeight);
            this.textureExternalOesNoOpFilter.onDraw(prev, this.vertexBuffer, TextureBuffer.CAMERA.getTextureBuffer(), this.projectionMatrix);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // continue the texture chain with the copied texture.
            prev = this.textureExternalOesNoOpFrameBufferTexture;
        }

        // do histogram equalization if activated.
        if (doHistogramEqualization) {
            prev = histogramEqualizer.equalize(prev, this.vertexBuffer, this.projectionMatrix);
        }

        // we do "normal" filters
        for (int i = 0; i < this.filters.size(); i++) {
            // One frame buffer per filter, created by updateScreenSize, so that must have run
            // before the first draw.
            final int frameBuffer = this.frameBuffers[i];

            // bind the FBO
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            GLES20.glViewport(0, 0, this.targetViewportWidth, this.targetViewportHeight);

            FloatBuffer textureBuffer = null;

            // for static images the first filter reads the source as is,
            // later filters read from frame buffer textures and need flipping
            if (sourceType == SourceType.STATIC_IMAGE) {
                if (i == 0) {
                    textureBuffer = TextureBuffer.NORMAL.getTextureBuffer();
                } else {
                    textureBuffer = TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer();
                }
            }
            // for cameras the buffers needs to be the opposite - if only one filter.
            else if (sourceType == SourceType.CAMERA) {
                // we want to flip the image
                if (this.filters.size() == 1) {
                    textureBuffer = TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer();
                } else {
                    textureBuffer = TextureBuffer.NORMAL.getTextureBuffer();
                }
            }

            final Filter filter = this.filters.get(i);
            filter.onDraw(prev, this.vertexBuffer, textureBuffer, this.projectionMatrix);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // The next filter reads what this one wrote.
            prev = this.frameBufferTextures[i];
        }

        // draw the final output, either into the export frame buffer or to the OpenGL view
        if (inExportMode) { // draw into export frame buffer
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getExportFrameBufferId());
            GLES20.glViewport(0, 0, this.outputViewportWidth, this.outputViewportHeight);

            this.rotationFilter.onDraw(prev, this.outputVertexBuffer, TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer(), this.projectionMatrix);
        } else { // draw to OpenGL view
            GLES20.glViewport(this.outputViewportXOffset, this.outputViewportYOffset, this.outputViewportWidth, this.outputViewportHeight);

            this.rotationFilter.onDraw(prev, this.outputVertexBuffer, TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer(), this.projectionMatrix);

            // if we have a static image as input, then we draw the rgb-histogram
            if (sourceType == SourceType.STATIC_IMAGE) {
                // The histogram is taken from the filter chain's result before the output
                // rotation.
                rgbHistogramDrawer.drawHistogram(prev, vertexBuffer, this.projectionMatrix, 0, this.rgbHistogramPosition);
            }
        }

        // here we can draw the crop rect, if any - ONLY if we're not exporting
        if (!inExportMode && cropMode != null) {
            // just to test the crop mode
            if (sourceOrientation.isRotated()) {
                GLES20.glViewport(100, 300, 200, (int) (200 * cropMode.getAspectRatio()));
            } else {
                GLES20.glViewport(100, 300, (int) (200 * cropMode.getAspectRatio()), 200);
            }

            noOpFilter.onDraw(prev, this.cropVertexBuffer, TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer(), this.projectionMatrix);
        }
    }

    /**
     * Export the current filter chain into a Bitmap.
     */
    public Bitmap export(int texture) {
        Logger.i(String.format(Locale.US, "FilterRunner#export"));

        // signal to the other parts of the code that we're in export mode
        this.inExportMode = true;

        // get output dimension
        final int outputWidth = cropMode == null ? this.sourceWidth : cropMode.getCropSize(this.sourceWidth, this.sourceHeight).getWidth();
        final int outputHeight = cropMode == null ? this.sourceHeight : cropMode.getCropSize(this.sourceWidth, this.sourceHeight).getHeight();

        // create pixel buffer to store output bitmap
        final int size = outputWidth * outputHeight;
        ByteBuffer pixels;

        // bind to the export frame buffer instead of the default frame buffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.exportFrameBufferId);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // before we draw to the export frame buffer, we need to store some values (used for updating the surface)
        final int screenWidth = this.screenWidth;
        final int screenHeight = this.screenHeight;

        // set up the correct screen size for cropping a specific output dimension.
        updateScreenSize(outputWidth, outputHeight);

        // draw filters - we use the correct vertex buffer
        onDraw(texture);

        // read the pixel data from the export frame buffer.
        pixels = ByteBuffer.allocateDirect(size * 4);
        pixels.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

        // reset variable
        this.inExportMode = false;

        // bind to normal frame buffer (screen)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // restore the previous screen size
        updateScreenSize(screenWidth, screenHeight);

        // create output bitmap
        int pixelsBuffer[] = new int[size];
        pixels.asIntBuffer().get(pixelsBuffer);

        // glReadPixels fills RGBA bytes. Read as native-order ints on a little-endian device they
        // come out as 0xAABBGGRR, while Bitmap expects 0xAARRGGBB, so red and blue are swapped.
        // The masked value is never negative, so the right shift brings in no sign bits.
        for (int i = 0; i < size; i++) {
            // The alpha and green channels' positions are preserved while the red and blue are swapped
            pixelsBuffer[i] = ((pixelsBuffer[i] & 0xff00ff00)) | ((pixelsBuffer[i] & 0x000000ff) << 16) | ((pixelsBuffer[i] & 0x00ff0000) >> 16);
        }

        final Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        // GL returns rows bottom-up. Starting at the last row with a negative stride flips the
        // image. For example, 4x3 pixels give offset 8 and stride -4.
        bitmap.setPixels(pixelsBuffer, size - outputWidth, -outputWidth, 0, 0, outputWidth, outputHeight);

        // return the bitmap
        Logger.i(String.format(Locale.US, "FilterRunner#export Finished export, returning bitmap"));

        return bitmap;
    }

    /**
     * Get the export frame buffer id.
     */
    protected int getExportFrameBufferId() {
        return this.exportFrameBufferId;
    }

    public Size getPictureSizeOfPictureInOpenGLView() {
        // This is the size of the output rect as last computed, or 0x0 before any screen size is
        // known.
        return new Size(this.outputViewportWidth, this.outputViewportHeight);
    }

    /**
     * Creates a frame buffer and texture for every filter, destroying any previous ones.
     */
    private void createFrameBuffers() {
        Logger.i(String.format(Locale.US, "FilterRunner#createFrameBuffers"));

        // Delete the old GL objects before allocating new ones so a resize does not leave stale
        // textures behind.
        if (this.frameBuffers != null) {
            destroyFrameBuffers();
        }

        // we need a frame buffer, due to a single filter need to write to a texture - and not
        // to screen (the default frame buffer).
        this.frameBuffers = new int[this.filters.size()];
        this.frameBufferTextures = new int[this.filters.size()];

        for (int i = 0; i < this.filters.size(); i++) {
            // create the frame buffer and frame buffer texture
            final int frameBufferTextures[] = FrameBufferHelper.createFrameBufferAndTexture(this.targetViewportWidth, this.targetViewportHeight);
            this.frameBuffers[i] = frameBufferTextures[0];
            this.frameBufferTextures[i] = frameBufferTextures[1];
        }
    }

    /**
     * Destroy all frame buffers
     */
    private void destroyFrameBuffers() {
        Logger.i(String.format(Locale.US, "FilterRunner#destroyFrameBuffers"));

        if (this.frameBufferTextures != null) {
            GLES20.glDeleteTextures(this.frameBufferTextures.length, this.frameBufferTextures, 0);
            // Set to null so a repeated call does not delete the same ids again.
            this.frameBufferTextures = null;
        }

        if (this.frameBuffers != null) {
            GLES20.glDeleteFramebuffers(this.frameBuffers.length, this.frameBuffers, 0);
            this.frameBuffers = null;
        }
    }

    /**
     * Calculate vertex buffer to be used when drawing the crop rect.
     */
    private FloatBuffer calculateCropVertexBuffer(final CropSize cropSize) {
        Logger.i(String.format(Locale.US, "FilterRunner#calculateCropVertexBuffer"));

        // For a rotated source the crop is taken with its sides swapped before vertices are
        // generated for the unrotated viewport.
        final CropSize rotatedCropSize = this.sourceOrientation.isRotated() ? cropSize.getRotated() : cropSize;

        final float cropVertexData[] = VertexDataHelper.generateVertexDataForCropping(
                this.targetViewportWidth,
                this.targetViewportHeight,
                rotatedCropSize);

        Logger.i(String.format(Locale.US, "FilterRunner#calculateCropVertexBuffer cropVertexData [%s]",
                Arrays.toString(cropVertexData)));

        // create vertex buffer
        return ByteBuffer.allocateDirect(cropVertexData.length * Constants.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer().put(cropVertexData);
    }

    /**
     * Update the output viewport variables related to the final output rect.
     */
    private void updateOutputViewportAndVertexBuffer() {
        Logger.i(String.format(Locale.US, "FilterRunner#updateOutputViewportAndVertexBuffer"));

        // nothing to do until the screen is set up
        if (this.targetViewportWidth == 0 || this.targetViewportHeight == 0) {
            return;
        }

        // The crop-fitted output applies only to static images. The camera path ignores the crop
        // here.
        if (this.sourceType == SourceType.STATIC_IMAGE && this.cropMode != null) {
            final CropSize cropSize = cropMode.getCropSize(this.targetViewportWidth, this.targetViewportHeight);

            // This depends on cropVertexBuffer having been built by setCropMode or
            // updateScreenSize.
            this.outputVertexBuffer = this.cropVertexBuffer;

            // Fit the crop rectangle into the screen keeping its aspect ratio, using the full
            // height when the crop is relatively taller.
            if ((float) cropSize.getWidth() / this.screenWidth < (float) cropSize.getHeight() / this.screenHeight) {
                this.outputViewportHeight = this.screenHeight;
                this.outputViewportWidth = this.outputViewportHeight * cropSize.getWidth() / cropSize.getHeight();
                this.outputViewportYOffset = 0;
                this.outputViewportXOffset = (this.screenWidth - this.outputViewportWidth) / 2;
            } else {
                this.outputViewportWidth = this.screenWidth;
                this.outputViewportHeight = this.outputViewportWidth * cropSize.getHeight() / cropSize.getWidth();
                this.outputViewportXOffset = 0;
                this.outputViewportYOffset = (this.screenHeight - this.outputViewportHeight) / 2;
            }
        }
        // no rotation. Use view port from filter chain.
        else if (!this.sourceOrientation.isRotated()) {
            this.outputVertexBuffer = this.vertexBuffer;
            this.outputViewportWidth = this.targetViewportWidth;
            this.outputViewportHeight = this.targetViewportHeight;
            this.outputViewportXOffset = this.targetViewportXOffset;
            this.outputViewportYOffset = this.targetViewportYOffset;
        }
        // source is rotated: fit the rotated source into the screen
        else if (this.sourceOrientation.isRotated()) {
            // do we need horizontal or vertical viewport size
            if ((float) this.sourceWidth / this.screenHeight > (float) this.sourceHeight / this.screenWidth) {
                this.outputViewportHeight = this.screenHeight;
                this.outputViewportWidth = this.outputViewportHeight * this.sourceHeight / this.sourceWidth;
                this.outputViewportYOffset = 0;
                this.outputViewportXOffset = (this.screenWidth - this.outputViewportWidth) / 2;
            } else {
                this.outputViewportWidth = this.screenWidth;
                this.outputViewportHeight = this.outputViewportWidth * this.sourceWidth / this.sourceHeight;
                this.outputViewportXOffset = 0;
                this.outputViewportYOffset = (this.screenHeight - this.outputViewportHeight) / 2;
            }

            // generate vertex data for output
            final float outputVertexData[] = VertexDataHelper.generateVertexData(
                    this.sourceWidth,
                    this.sourceHeight,
                    this.outputViewportWidth,
                    this.outputViewportHeight,
                    this.sourceOrientation);

            this.outputVertexBuffer = ByteBuffer.allocateDirect(outputVertexData.length * Constants.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer().put(outputVertexData);
        }

        Logger.i(String.format(Locale.US,
                "FilterRunner#updateOutputViewportAndVertexBuffer Output vertex buffer size [%d x %d] with offset [x %d, y %d]",
                this.outputViewportWidth, this.outputViewportHeight, this.outputViewportXOffset, this.outputViewportYOffset));
    }

}
