package dk.melrenor.filmimageprocessing.runners;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import dk.melrenor.filmimageprocessing.Constants;
import dk.melrenor.filmimageprocessing.Size;
import dk.melrenor.filmimageprocessing.capture.SourceOrientation;
import dk.melrenor.filmimageprocessing.filters.Filter;
import dk.melrenor.filmimageprocessing.filters.NoOpFilter;
import dk.melrenor.filmimageprocessing.filters.RotationFilter;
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
 * Filter runner which handles all filters after capture and the HistogramEqualizer.
 */
public class EditFilterRunner {

    /**
     * Field of view in degrees passed to the perspective projection.
     */
    private static final int FRUSTUM_VIEWING_ANGLE = 90;

    private List<Filter> filters;
    protected int screenWidth, screenHeight;
    protected FloatBuffer vertexBuffer;

    protected final float[] projectionMatrix = new float[16];

    protected int sourceWidth, sourceHeight;
    private SourceOrientation sourceOrientation = SourceOrientation._0;

    protected int targetViewportWidth, targetViewportHeight;
    protected int targetViewportXOffset, targetViewportYOffset;

    private int[] frameBuffers;
    private int[] frameBufferTextures;
    protected int exportFrameBufferId;
    private int exportFrameBufferTexture = FrameBufferHelper.NOT_INITIALIZED;
    protected boolean inExportMode;

    protected FloatBuffer outputVertexBuffer;
    private int outputViewportWidth;
    private int outputViewportHeight;
    private int outputViewportXOffset;
    private int outputViewportYOffset;

    private HistogramEqualizer histogramEqualizer;
    private HistogramDrawer rgbHistogramDrawer;
    private HistogramPosition rgbHistogramPosition;

    private NoOpFilter noOpFilter;
    private RotationFilter rotationFilter;

    private FilterRunnerContext filterRunnerContext;

    protected FloatBuffer histogramVertexBuffer;

    public EditFilterRunner(final Context context, final int sourceWidth, final int sourceHeight, final List<Filter> filters) {
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        Logger.i(String.format(Locale.US, "EditFilterRunner#() Source [%d x %d]", sourceWidth, sourceHeight));

        // The list is copied, so later changes to the caller's list don't affect the pipeline.
        // List order is the draw order.
        this.filters = new ArrayList<>(filters);
        Logger.i(String.format(Locale.US, "EditFilterRunner#() Filters [%s]", filters.toString()));

        this.histogramEqualizer = new HistogramEqualizer(context, sourceWidth, sourceHeight);
        this.noOpFilter = new NoOpFilter(context);
        this.rotationFilter = new RotationFilter(context);

        this.rgbHistogramDrawer = new HistogramDrawer(context, sourceWidth, sourceHeight, HistogramType.RGB);

        this.filterRunnerContext = new FilterRunnerContext();

        // A quad spanning all of clip space; the histogram position chooses where it lands.
        float[] histogramVertexData = new float[] {
                // X, Y
                -1.0f,  1.0f,
                -1.0f, -1.0f,
                1.0f,   1.0f,
                1.0f,  -1.0f,
        };

        // Four bytes per float, in native order, as GL reads client buffers.
        histogramVertexBuffer = ByteBuffer.allocateDirect(histogramVertexData.length * Constants.BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(histogramVertexData);
    }

    /**
     * Initialize the filter runner and all filters.
     */
    public final void init() {
        Logger.i("EditFilterRunner#init");
        // Create frame buffer which is only used during export.
        final int[] exportFrameBufferAndTexture = FrameBufferHelper.createFrameBufferAndTexture(this.sourceWidth, this.sourceHeight);
        this.exportFrameBufferId = exportFrameBufferAndTexture[0];
        this.exportFrameBufferTexture = exportFrameBufferAndTexture[1];

        // We'll start in preview mode.
        this.inExportMode = false;

        // Filters get the shared context here, but its viewport size is only set in
        // updateScreenSize.
        for (Filter filter : this.filters) {
            Logger.i(String.format(Locale.US, "EditFilterRunner#init Init filter [%s]", filter.toString()));
            filter.init(this.filterRunnerContext);
        }

        Logger.i(String.format(Locale.US, "EditFilterRunner#init Init histogram equalizer"));
        this.histogramEqualizer.init();
        this.noOpFilter.init();
        this.rotationFilter.init();
        this.rgbHistogramDrawer.init();
    }


    /**
     * Update filter runner and all filters with the screen size. We also generate vertex buffers, matrices and frame
     * buffers which depends on the viewport.
     *
     * @param width the new screen width
     * @param height the new screen height
     */
    public void updateScreenSize(final int width, final int height) {
        Logger.i(String.format(Locale.US, "EditFilterRunner#updateScreenSize New screen size [%d x %d]", width, height));

        this.screenWidth = width;
        this.screenHeight = height;

        int targetHeight = height;
        int targetWidth = width;
        // This fits the source inside the screen, keeping its aspect ratio, and centers it.
        // Example: source 4000x3000 on screen 1080x1920 gives a target of 1080x810 with Y offset
        // (1920-810)/2 = 555. Multiplying before dividing keeps integer precision. Source sizes
        // must be nonzero, or the integer division throws.
        if (((float) sourceWidth / sourceHeight) > ((float) screenWidth / screenHeight)) {
            // input ratio higher than output ratio
            targetWidth = screenWidth;
            targetHeight = (targetWidth * sourceHeight) / sourceWidth;
            targetViewportXOffset = 0;
            targetViewportYOffset = (screenHeight - targetHeight) / 2;
        } else {
            // input ratio lower than output ratio
            targetHeight = screenHeight;
            targetWidth = (targetHeight * sourceWidth) / sourceHeight;
            targetViewportXOffset = (screenWidth - targetWidth) / 2;
            targetViewportYOffset = 0;
        }

        this.targetViewportWidth = targetWidth;
        this.targetViewportHeight = targetHeight;

        // Filters read the target size from the shared context in updateScreenSize below, so it is
        // set first.
        this.filterRunnerContext.setTargetViewportWidth(this.targetViewportWidth);
        this.filterRunnerContext.setTargetViewportHeight(this.targetViewportHeight);


        for (Filter filter : this.filters) {
            filter.updateScreenSize();
        }

        Logger.i(String.format(Locale.US, "EditFilterRunner#updateScreenSize " +
                        "Target viewport size [%d x %d], offset [x %d, y %d]",
                targetWidth, targetHeight, targetViewportXOffset, targetViewportYOffset));

        this.rgbHistogramPosition = new HistogramPosition(
                HistogramPosition.Location.BOTTOM_RIGHT, width, height);

        float zNear = (float) targetHeight / targetWidth;
        float zFar = 0;
        float aspectRatio = (float) this.targetViewportWidth / this.targetViewportHeight;

        MatrixHelper.perspectiveM(this.projectionMatrix, FRUSTUM_VIEWING_ANGLE, aspectRatio, zFar, zNear);

        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, 0f, 0f, -zNear);
        float[] temp = new float[16];
        Matrix.multiplyMM(temp, 0, this.projectionMatrix, 0, modelMatrix, 0);
        // Matrix.multiplyMM must not write into one of its inputs, so the product goes through
        // temp.
        System.arraycopy(temp, 0, this.projectionMatrix, 0, temp.length);

        final float[] vertexData = VertexDataHelper.generateVertexData(
                sourceWidth, sourceHeight, targetWidth, targetHeight);


        Logger.i(String.format(Locale.US, "EditFilterRunner#updateScreenSize Vertex data [%s]", Arrays.toString(vertexData)));

        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * Constants.BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertexData);

        // The filter frame buffers match the target viewport, so they are recreated, and the old
        // ones freed, on every size change.
        createFrameBuffers();

        // The equalizer works at the target viewport size, not the source size.
        histogramEqualizer.updateViewSize(targetWidth, targetHeight);

        updateOutputViewportAndVertexBuffer();
    }

    /**
     * Sets the size of the input image size (e.g. image from the capture process).
     *
     * @param width width of the input image
     * @param height height of the input image
     */
    public void setSourceImageSize(final int width, final int height) {
        Logger.i(String.format(Locale.US, "EditFilterRunner#setSourceImageSize [%d x %d]", width, height));
        this.sourceWidth = width;
        this.sourceHeight = height;

        // export draws and reads the source size in the export frame buffer, so once init has
        // made it, it is made again at the new size.
        if (this.exportFrameBufferTexture != FrameBufferHelper.NOT_INITIALIZED) {
            FrameBufferHelper.destroyFrameBufferAndTexture(this.exportFrameBufferId, this.exportFrameBufferTexture);
            final int[] exportFrameBufferAndTexture = FrameBufferHelper.createFrameBufferAndTexture(width, height);
            this.exportFrameBufferId = exportFrameBufferAndTexture[0];
            this.exportFrameBufferTexture = exportFrameBufferAndTexture[1];
        }
    }

    /**
     * Set the source orientation. This is used to rotate the input image (e.g. to show the image in portrait mode).
     *
     * @param sourceOrientation the source image orientation.
     */
    public void setSourceOrientation(final SourceOrientation sourceOrientation) {
        Logger.i(String.format(Locale.US, "EditFilterRunner#setSourceOrientation [%s]", sourceOrientation));
        // null is ignored and the previous orientation is kept.
        if (sourceOrientation != null) {
            this.sourceOrientation = sourceOrientation;
            rotationFilter.setAngle(sourceOrientation.getAngle());

            updateOutputViewportAndVertexBuffer();

        }
    }

    /**
     * Execute the filter pipeline. Runs an OpenGLES texture ID through each filter and draws the processed result.
     *
     * @param textureId the input OpenGLES texture ID
     */
    public void onDraw(final int textureId) {
        // starting with the texture ID
        int curTextureId = textureId;

        // histogram equalization first
        curTextureId = histogramEqualizer.equalize(curTextureId, vertexBuffer, this.projectionMatrix);

        int index = 0;
        for (Filter filter : filters) {
            // Each filter renders into its own frame buffer, and the next filter reads that
            // buffer's texture. Both arrays hold one entry per filter.
            int buffer = frameBuffers[index];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffer);
            GLES20.glViewport(0, 0, targetViewportWidth, targetViewportHeight);

            // Only the first filter reads the equalizer output with normal texture coordinates.
            // Later filters read frame buffer textures and use flipped ones.
            FloatBuffer textureBuffer = index == 0 ?
                    TextureBuffer.NORMAL.getTextureBuffer() :
                    TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer();

            filter.onDraw(curTextureId, vertexBuffer, textureBuffer, this.projectionMatrix);

            // Preview output after the loop is drawn without binding, so the default frame buffer
            // has to be bound again here.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            curTextureId = frameBufferTextures[index];

            index++;
        }

        if (inExportMode) {
            // determining if we're in export mode. In that case, we render to another framebuffer with the size
            // depending on the source orientation.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getExportFrameBufferId());
            GLES20.glViewport(0, 0, outputViewportWidth, outputViewportHeight);

            rotationFilter.onDraw(curTextureId, outputVertexBuffer,
                    TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer(), this.projectionMatrix);
        } else {
            GLES20.glViewport(outputViewportXOffset, outputViewportYOffset, outputViewportWidth, outputViewportHeight);
            rotationFilter.onDraw(curTextureId, outputVertexBuffer,
                    TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer(), this.projectionMatrix);

            // The histogram is drawn only in preview, on top of the image and after it.
            rgbHistogramDrawer.drawHistogram(curTextureId, histogramVertexBuffer,
                    this.projectionMatrix, 0, this.rgbHistogramPosition);
        }


    }

    /**
     * Export the current pipeline. This renders the filter pipeline result into the prepared export frame buffer
     * with the size of the source image, and returns the exported image as a Bitmap.
     *
     * @param textureId the input texture ID
     * @return the exported image as a Bitmap in original size.
     */
    public Bitmap export(final int textureId) {
        Logger.i(String.format(Locale.US, "EditFilterRunner#export"));
        // This must be set before onDraw so the final pass renders into the export frame buffer
        // with no offset and draws no histogram.
        inExportMode = true;

        // Size of the source image
        int w = sourceWidth;
        int h = sourceHeight;
        int size = w * h;

        // Bind the prepared frame buffer used for the export.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, exportFrameBufferId);
        // Clear the buffer.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Remember current state
        int lastWidth = screenWidth;
        int lastHeight = screenHeight;
        SourceOrientation lastSourceOrientation = this.sourceOrientation;

        // set the source orientation to 0 degrees and simulate screen size update to size of the source image.
        setSourceOrientation(SourceOrientation._0);
        // The orientation is reset first so the last output viewport update in updateScreenSize
        // takes the unrotated path. With screen size equal to source size, the else branch gives a
        // target of exactly w x h with zero offsets, which matches the export frame buffer.
        updateScreenSize(w, h);

        // draw with off-screen rendering
        onDraw(textureId);


        // Four bytes per pixel for RGBA, one int per pixel below.
        ByteBuffer ib = ByteBuffer.allocateDirect(size * 4);

        ib.order(ByteOrder.nativeOrder());

        // read pixels into a buffer
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        inExportMode = false;

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Size is restored before orientation so the final output viewport is computed with the
        // restored orientation. Both calls rebuild state, and the filter frame buffers go back to
        // screen size.
        updateScreenSize(lastWidth, lastHeight);
        setSourceOrientation(lastSourceOrientation);

        // create int array and get image by reading from pixel buffer
        int[] pixelsBuffer = new int[size];
        // asIntBuffer takes the byte order set on ib above, so that order must be set before this
        // line for the channel swap to hold.
        ib.asIntBuffer().get(pixelsBuffer);


        // swap red and blue
        for (int i = 0; i < size; i++) {
            // glReadPixels writes R, G, B, A bytes. With native little-endian order each int reads
            // as 0xAABBGGRR, but ARGB_8888 expects 0xAARRGGBB, so bytes 0 and 2 are swapped. For
            // example, R=0x11, G=0x22, B=0x33, A=0x44 reads as 0x44332211 and becomes 0x44112233.
            pixelsBuffer[i] = pixelsBuffer[i] & 0xFF00FF00
                    | ((pixelsBuffer[i] & 0x000000FF) << 16)
                    | ((pixelsBuffer[i] & 0x00FF0000) >> 16);
        }

        // create bitmap
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // GL rows start at the bottom. Starting at the last row (offset size - w) with stride -w
        // writes them top-down. With w=4 and h=3, rows are taken from offsets 8, 4 and 0.
        bitmap.setPixels(pixelsBuffer, size - w, -w, 0, 0, w, h);

        // rotating if needed
        if (lastSourceOrientation != SourceOrientation._0) {
            android.graphics.Matrix matrix = new android.graphics.Matrix();

            if (lastSourceOrientation == SourceOrientation._90) {
                // The pipeline ran at _0, so the preview's rotation is applied here on the CPU
                // instead. Note that 90 and 270 map to each other's angle.
                matrix.postRotate(270);
            } else if (lastSourceOrientation == SourceOrientation._180) {
                matrix.postRotate(180);
            } else if (lastSourceOrientation == SourceOrientation._270) {
                matrix.postRotate(90);
            }


            // This returns a new bitmap; filter=true gives smooth sampling.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        Logger.i(String.format(Locale.US, "EditFilterRunner#export Finished export, returning bitmap"));

        return bitmap;
    }

    protected int getExportFrameBufferId() {
        return exportFrameBufferId;
    }

    /**
     * This is the displayed picture size without offsets. It is 0x0 before the first size update.
     */
    public Size getPictureSizeOfPictureInOpenGLView() {
        return new Size(this.outputViewportWidth, this.outputViewportHeight);
    }



    private void createFrameBuffers() {
        Logger.i(String.format(Locale.US, "EditFilterRunner#createFrameBuffers"));
        // This frees the GL objects from the previous size before allocating new ones.
        if (frameBuffers != null) {
            destroyFrameBuffers();
        }

        frameBuffers = new int[filters.size()];
        frameBufferTextures = new int[filters.size()];

        for (int i = 0; i < filters.size(); i++) {
            int[] buffers = FrameBufferHelper
                    .createFrameBufferAndTexture(
                            targetViewportWidth,
                            targetViewportHeight
                    );
            frameBuffers[i] = buffers[0];
            frameBufferTextures[i] = buffers[1];
        }
    }

    private void destroyFrameBuffers() {
        Logger.i(String.format(Locale.US, "EditFilterRunner#destroyFrameBuffers"));
        if (frameBufferTextures != null) {
            GLES20.glDeleteTextures(frameBufferTextures.length, frameBufferTextures, 0);
            frameBufferTextures = null;
        }
        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            frameBuffers = null;
        }

    }

    private void updateOutputViewportAndVertexBuffer() {
        Logger.i(String.format(Locale.US, "EditFilterRunner#updateOutputViewportAndVertexBuffer"));

        // Before the first updateScreenSize the target size is 0. Orientation changes are then
        // only stored, and the output is computed once the size is known.
        if (targetViewportWidth == 0 || targetViewportHeight == 0) {
            return;
        }

        if (!sourceOrientation.isRotated()) {
            // Unrotated output shares the preview vertex buffer and viewport.
            this.outputVertexBuffer = vertexBuffer;
            this.outputViewportWidth = targetViewportWidth;
            this.outputViewportHeight = targetViewportHeight;
            this.outputViewportXOffset = targetViewportXOffset;
            this.outputViewportYOffset = targetViewportYOffset;
        } else if (sourceOrientation.isRotated()) {
            // calculate new outputViewportWidth and outputViewportHeight by respecting ratio.
            int targetWidth;
            int targetHeight;
            // When rotated, source width and height swap roles against the screen. Example: source
            // 4000x3000 on 1080x1920 gives 2.08 < 2.78, so the width fills 1080, height is
            // 1080*4000/3000 = 1440, and Y offset is 240.
            if (((float) sourceWidth / screenHeight) > ((float) sourceHeight / screenWidth))  {
                // input ratio higher than output ratio
                targetHeight = screenHeight;
                targetWidth = (targetHeight * sourceHeight) / sourceWidth;
                outputViewportYOffset = 0;
                outputViewportXOffset = (screenWidth - targetWidth) / 2;
            } else {
                // input ratio lower than output ratio
                targetWidth = screenWidth;
                targetHeight = (targetWidth * sourceWidth) / sourceHeight;
                outputViewportXOffset = 0;
                outputViewportYOffset = (screenHeight - targetHeight) / 2;
            }

            this.outputViewportWidth = targetWidth;
            this.outputViewportHeight = targetHeight;

            final float[] vertexData = VertexDataHelper.generateVertexData(
                    sourceWidth, sourceHeight, outputViewportWidth, outputViewportHeight, sourceOrientation);

            this.outputVertexBuffer = ByteBuffer.allocateDirect(vertexData.length * Constants.BYTES_PER_FLOAT)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                    .put(vertexData);
        }

        Logger.i(String.format(Locale.US, "EditFilterRunner#updateOutputViewportAndVertexBuffer Output vertex buffer size [%d x %d] " +
                        "with offset [x %d, y %d]",
                this.outputViewportWidth, this.outputViewportHeight, outputViewportXOffset, outputViewportYOffset));

    }

    /**
     * Sets the luminance weighting coefficient
     *
     * @param luminanceWeightingCoefficient Luminance weighting coefficient
     */
    public void setLuminanceWeightingCoefficient(final float luminanceWeightingCoefficient) {
        this.histogramEqualizer.setLuminanceWeightingCoefficient(luminanceWeightingCoefficient);
    }

}
