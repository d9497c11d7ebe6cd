/*
 * Computes a colour histogram of a GL texture on the GPU. The constructor loads shader sources and
 * sizes a downscaled image of about 22,500 pixels. init must then run with a current GL context to
 * build the framebuffers and programs. Each generate call draws the texture into the small
 * framebuffer, reads its RGBA bytes back, and feeds them as point vertices into a 256x3 target
 * with additive blending, so hits per bin accumulate. The result is returned either as that
 * target's texture id or as 256 ARGB ints read from its middle row.
 */
package dk.melrenor.filmimageprocessing.histogram;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.filmimageprocessing.capture.CropSize;
import dk.melrenor.filmimageprocessing.filters.NoOpFilter;
import dk.melrenor.filmimageprocessing.runners.TextureBuffer;
import dk.melrenor.filmimageprocessing.util.FrameBufferHelper;
import dk.melrenor.filmimageprocessing.util.ResourceReader;
import dk.melrenor.filmimageprocessing.util.ShaderHelper;
import dk.melrenor.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

public class HistogramGenerator {

    /**
     * Target pixel count of the downscaled image, and so the number of points drawn per pass,
     * whatever the source resolution.
     */
    private static final int HISTOGRAM_CALCULATION_DOTS = 150 * 150;

    private String vertexShaderSource;
    private String fragmentShaderSource;
    private int programId;
    private int positionLocation;

    private String redVertexShaderSource;
    private String greenVertexShaderSource;
    private String blueVertexShaderSource;

    private int redProgramId;
    private int redPositionLocation;

    private int greenProgramId;
    private int greenPositionLocation;

    private int blueProgramId;
    private int bluePositionLocation;

    private int scaledDownImageFrameBuffer;
    private int histogramFrameBuffer;
    private int histogramFrameBufferTexture;

    private NoOpFilter noOpFilter;

    private int scaledDownImageWidth;
    private int scaledDownImageHeight;

    private HistogramType histogramType;

    /**
     * When set by updateViewSize, these vertices are drawn instead of the vertex buffer passed to
     * the generate methods.
     */
    private FloatBuffer cropVertexBuffer;

    public HistogramGenerator(Context context, int width, int height, HistogramType histogramType) {
        Logger.i(String.format(Locale.US, "HistogramGenerator#() Source size [%d x %d] [%s]", width, height, histogramType));
        this.histogramType = histogramType;

        // create histogram calculation shader access.
        if (histogramType != HistogramType.RGB) {
            this.vertexShaderSource = ResourceReader.readContentsFromResource(context, histogramType.getSamplingVertexShader());
        } else {
            this.redVertexShaderSource = ResourceReader.readContentsFromResource(context, R.raw.histogram_red_sampling_vertex_shader);
            this.greenVertexShaderSource = ResourceReader.readContentsFromResource(context, R.raw.histogram_green_sampling_vertex_shader);
            this.blueVertexShaderSource = ResourceReader.readContentsFromResource(context, R.raw.histogram_blue_sampling_vertex_shader);
        }
        this.fragmentShaderSource = ResourceReader.readContentsFromResource(context, R.raw.histogram_accumulation_fragment_shader);

        float sourceAspectRatio = ((float) width) / height;

        // Chooses width and height so that their ratio matches the source and their product is
        // near HISTOGRAM_CALCULATION_DOTS. For 4000x3000, the ratio is 1.333 and
        // sqrt(1.333*22500)=173.2 gives 173. Then 173/1.333 gives 129, so the image has 22,317
        // pixels.
        this.scaledDownImageWidth = (int) Math.sqrt(sourceAspectRatio * HISTOGRAM_CALCULATION_DOTS);
        this.scaledDownImageHeight = (int) (this.scaledDownImageWidth / sourceAspectRatio);

        this.noOpFilter = new NoOpFilter(context);
    }

    /**
     * Must run after the constructor, with a current GL context and before any generate call,
     * because it creates the GL objects those calls bind. The scaled-down framebuffer is sized
     * from the dimensions known at this moment.
     */
    public void init() {
        Logger.i(String.format(Locale.US, "HistogramGenerator#init"));
        this.noOpFilter.init();

        // init sub pixel accumulation shader
        int[] scaledDownFrameBuffers = FrameBufferHelper.createFrameBufferAndTexture(this.scaledDownImageWidth, this.scaledDownImageHeight);
        this.scaledDownImageFrameBuffer = scaledDownFrameBuffers[0];

        // One texel per byte value (256 bins) horizontally, in three rows;
        // generateHistogramAsBytes reads back only row 1.
        int[] histogramFrameBuffers = FrameBufferHelper.createFrameBufferAndTexture(256, 3);
        this.histogramFrameBuffer = histogramFrameBuffers[0];
        this.histogramFrameBufferTexture = histogramFrameBuffers[1];

        // RGB builds three programs that share the accumulation fragment shader; every other type
        // builds one.
        if (this.histogramType != HistogramType.RGB) {
            this.programId = ShaderHelper.buildProgram(this.vertexShaderSource, this.fragmentShaderSource);
            this.positionLocation = GLES20.glGetAttribLocation(this.programId, "position");
        } else {
            this.redProgramId = ShaderHelper.buildProgram(this.redVertexShaderSource, this.fragmentShaderSource);
            this.redPositionLocation = GLES20.glGetAttribLocation(this.redProgramId, "position");

            this.greenProgramId = ShaderHelper.buildProgram(this.greenVertexShaderSource, this.fragmentShaderSource);
            this.greenPositionLocation = GLES20.glGetAttribLocation(this.greenProgramId, "position");

            this.blueProgramId = ShaderHelper.buildProgram(this.blueVertexShaderSource, this.fragmentShaderSource);
            this.bluePositionLocation = GLES20.glGetAttribLocation(this.blueProgramId, "position");
        }
    }

    /**
     * Stores the crop vertices, where null clears them. When both arguments are non-null, it
     * recomputes the downscaled size from the crop's ratio the same way the constructor does. That
     * size then drives the viewport and readback in later generate calls.
     */
    public void updateViewSize(CropSize cropSize, FloatBuffer cropVertexBuffer) {
        Logger.i(String.format(Locale.US, "HistogramGenerator#updateViewSize [%s]", cropSize));
        this.cropVertexBuffer = cropVertexBuffer;

        if(cropSize != null && cropVertexBuffer != null) {
            float sourceAspectRatio = ((float) cropSize.getWidth()) / cropSize.getHeight();

            this.scaledDownImageWidth = (int) Math.sqrt(sourceAspectRatio * HISTOGRAM_CALCULATION_DOTS);
            this.scaledDownImageHeight = (int) (this.scaledDownImageWidth / sourceAspectRatio);
        }
    }

    /**
     * Leaves histogramFrameBuffer bound, so the public callers can either read from it or unbind
     * it.
     */
    private void generateHistogramInternal(int textureId, FloatBuffer vertexBuffer, float[] projectionMatrix) {
        // bind downscale frame buffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.scaledDownImageFrameBuffer);
        GLES20.glViewport(0, 0, this.scaledDownImageWidth, this.scaledDownImageHeight);

        // draw
        if(this.cropVertexBuffer != null) {
            // Uses vertically flipped texture coordinates; the stored crop vertices take priority
            // over the caller's buffer.
            this.noOpFilter.onDraw(textureId, this.cropVertexBuffer, TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer(), projectionMatrix);
        } else {
            this.noOpFilter.onDraw(textureId, vertexBuffer, TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer(), projectionMatrix);
        }

        // unbind scaled down frame buffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // bind scaledDownImageFrameBuffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.scaledDownImageFrameBuffer);

        // glReadPixels reads from whichever framebuffer is bound, so the downscaled one must be
        // bound again before the read below.
        GLES20.glViewport(0, 0, this.scaledDownImageWidth, scaledDownImageHeight);

        // read pixels from scaled down image
        int pixelCount = this.scaledDownImageWidth * this.scaledDownImageHeight;
        // Four bytes per pixel for GL_RGBA with GL_UNSIGNED_BYTE; 173x129 pixels need 89,268
        // bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(pixelCount * 4);
        bb.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, this.scaledDownImageWidth, this.scaledDownImageHeight, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, bb);

        // unbind scaledDownImageFrameBuffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // bind histogramFrameBuffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.histogramFrameBuffer);

        // clear fbo image
        {
            GLES20.glViewport(0, 0, 256, 3);
            // Cleared to black so every bin starts at zero before the additive passes.
            GLES20.glClearColor(0f, 0f, 0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        // calculate histogram
        final int dimensions = 4;
        final int stride = 0;
        final boolean normalized = false;

        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        // ONE/ONE additive blending makes each point add its fragment colour to the texel it lands
        // on, so points landing on the same texel sum into one bin.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glEnable(GLES20.GL_BLEND);
        // The attribute pointer starts at the buffer's position, so it is set to 0 to make vertex
        // i match pixel i.
        bb.position(0);

        if (this.histogramType != HistogramType.RGB) {
            GLES20.glUseProgram(programId);

            // Each pixel's four raw bytes become one unnormalized 4-component vertex with values
            // 0-255. The sampling vertex shader derives the point's position from it.
            GLES20.glVertexAttribPointer(positionLocation, dimensions, GLES20.GL_UNSIGNED_BYTE, normalized, stride, bb);
            GLES20.glEnableVertexAttribArray(positionLocation);

            int count = pixelCount;
            int first = 0;

            // One point per downscaled pixel.
            GLES20.glDrawArrays(GLES20.GL_POINTS, first, count);
        } else {
            // draw RED
            GLES20.glUseProgram(redProgramId);

            // All three passes read the same bb and blending stays enabled, so each channel's
            // points accumulate into the same cleared target.
            GLES20.glVertexAttribPointer(redPositionLocation, dimensions, GLES20.GL_UNSIGNED_BYTE, normalized, stride, bb);
            GLES20.glEnableVertexAttribArray(redPositionLocation);

            int count = pixelCount;
            int first = 0;

            GLES20.glDrawArrays(GLES20.GL_POINTS, first, count);

            // draw GREEN
            GLES20.glUseProgram(greenProgramId);

            GLES20.glVertexAttribPointer(greenPositionLocation, dimensions, GLES20.GL_UNSIGNED_BYTE, normalized, stride, bb);
            GLES20.glEnableVertexAttribArray(greenPositionLocation);

            GLES20.glDrawArrays(GLES20.GL_POINTS, first, count);

            // draw BLUE
            GLES20.glUseProgram(blueProgramId);

            GLES20.glVertexAttribPointer(bluePositionLocation, dimensions, GLES20.GL_UNSIGNED_BYTE, normalized, stride, bb);
            GLES20.glEnableVertexAttribArray(bluePositionLocation);

            GLES20.glDrawArrays(GLES20.GL_POINTS, first, count);
        }

        // Turned off again so later draws on this context are not additive.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Unbinds the histogram framebuffer left bound by generateHistogramInternal and returns its
     * 256x3 texture id.
     */
    public int generateHistogramAsTexture(int textureId, FloatBuffer vertexBuffer, float[] projectionMatrix) {
        generateHistogramInternal(textureId, vertexBuffer, projectionMatrix);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return this.histogramFrameBufferTexture;
    }

    /**
     * Returns 256 ints, one per bin, taken from row 1 of the histogram target.
     */
    public int[] generateHistogramAsBytes(int textureId, FloatBuffer vertexBuffer, float[] projectionMatrix) {
        generateHistogramInternal(textureId, vertexBuffer, projectionMatrix);

        // translate histogram frame buffer to bytes
        ByteBuffer bb = ByteBuffer.allocateDirect(256 * 3 * 4);
        bb.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, 256, 3, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, bb);

        // unbind histogramFrameBuffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        int[] completeBuffer = new int[3 * 256];
        int[] finalBuffer = new int[256];
        // Each RGBA texel becomes one int in native byte order; with little-endian order the bytes
        // R,G,B,A read as 0xAABBGGRR.
        bb.asIntBuffer().get(completeBuffer);

        // ABGR ---> ARGB
        int indexInFinalBuffer = 0;
        // Copies only indices 256..511, which are row 1 of the three rows.
        for (int i = 256; i < 256 + 256; i++) {
            // Swaps the lowest and third bytes to give 0xAARRGGBB. For example, bytes R=0x10,
            // G=0x20, B=0x30, A=0xFF read as 0xFF302010 and become 0xFF102030. The 0x00FF0000 mask
            // clears the sign bit, so >> 16 shifts in no ones.
            finalBuffer[indexInFinalBuffer] =
                    (completeBuffer[i] & 0X0000FF) << 16 |
                            (completeBuffer[i] & 0X00FF0000) >> 16 |
                            (completeBuffer[i] & 0X0000FF00) |
                            (completeBuffer[i] & 0XFF000000);
            indexInFinalBuffer++;
        }

        return finalBuffer;
    }

}
