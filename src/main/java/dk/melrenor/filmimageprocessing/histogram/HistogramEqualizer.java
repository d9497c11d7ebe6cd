/*
 * Equalizes the histogram of an input texture on the GPU. On each equalize call, a luminosity
 * HistogramGenerator returns 256 packed bins. The code builds a cumulative color map from them on
 * the CPU and uploads it as a 256x1 texture. It then draws the input through a shader that samples
 * both textures into an offscreen framebuffer, and returns that framebuffer's texture. init must
 * run first to allocate the map texture and build the program, and updateViewSize must run before
 * equalize to allocate the framebuffer. Uniform updates are queued and applied inside equalize
 * once the program is bound.
 */
package dk.melrenor.filmimageprocessing.histogram;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.filmimageprocessing.capture.CropSize;
import dk.melrenor.filmimageprocessing.runners.TextureBuffer;
import dk.melrenor.filmimageprocessing.util.FrameBufferHelper;
import dk.melrenor.filmimageprocessing.util.ResourceReader;
import dk.melrenor.filmimageprocessing.util.ShaderHelper;
import dk.melrenor.filmimageprocessing.util.TextureHelper;
import dk.melrenor.log.Logger;

import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Locale;

import static android.opengl.GLES20.*;

public class HistogramEqualizer {

    /**
     * Marks frameBuffer and frameBufferTexture as not yet allocated; updateViewSize checks it
     * before deleting them.
     */
    private static final int NOT_INITIALIZED = -1;
    private final String vertexShaderSource;
    private final String fragmentShaderSource;

    private int programId;
    private int aPositionLocation;
    private int aTextureCoordinatesLocation;

    private int uMatrixLocation;
    private int uTextureUnitLocation;
    private int uAnotherTextureUnitLocation;
    /**
     * Texture name generated once in init and refilled with a new 256x1 color map on every
     * equalize call.
     */
    private int colorMappingTexture;

    private HistogramGenerator histogramGenerator;
    private int frameBuffer = NOT_INITIALIZED;
    private int frameBufferTexture = NOT_INITIALIZED;
    /**
     * Size of the offscreen framebuffer, reused as the viewport in equalize.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Queue of GL calls replayed during equalize, guarded by synchronizing on the list itself.
     */
    private final LinkedList<Runnable> runOnDraw;
    private int uLuminanceWeighting;
    /**
     * The three weights sum to 1.0, so with coefficient 1.0 they reach the shader unchanged.
     */
    private final float RED_LUMINANCE_WEIGHT = 0.2125f; // 21.25%
    private final float GREEN_LUMINANCE_WEIGHT = 0.7154f; // 71.54%
    private final float BLUE_LUMINANCE_WEIGHT = 0.0721f; // 7.21%

    public HistogramEqualizer(Context context, int sourceTextureWidth, int sourceTextureHeight) {
        this.runOnDraw = new LinkedList<>();
        this.vertexShaderSource = ResourceReader.readContentsFromResource(context, R.raw.two_input_vertex_shader);
        this.fragmentShaderSource  = ResourceReader.readContentsFromResource(context, R.raw.histogram_equalization_luminocity_fragment_shader);
        this.histogramGenerator = new HistogramGenerator(context, sourceTextureWidth, sourceTextureHeight, HistogramType.LUMINOSITY);
    }

    public void init() {
        Logger.i(String.format(Locale.US, "HistogramEqualizer#init"));
        // allocate color mapping texture
        int[] colorMappingTextureObjects = new int[1];
        glGenTextures(1, colorMappingTextureObjects, 0);
        colorMappingTexture = colorMappingTextureObjects[0];

        this.programId = ShaderHelper.buildProgram(vertexShaderSource, fragmentShaderSource);
        aPositionLocation = glGetAttribLocation(programId, "a_Position");
        aTextureCoordinatesLocation = glGetAttribLocation(programId, "a_TextureCoordinates");
        uMatrixLocation = glGetUniformLocation(programId, "u_Matrix");
        uTextureUnitLocation = glGetUniformLocation(programId, "u_TextureUnit");
        uAnotherTextureUnitLocation = GLES20.glGetUniformLocation(programId, "u_AnotherTextureUnit");
        uLuminanceWeighting = glGetUniformLocation(programId, "u_LuminanceWeighting");

        setLuminanceWeightingCoefficient(1.0f);
        this.histogramGenerator.init();
    }

    /**
     * Resizes without a crop, passing null for both the crop and its vertex buffer.
     */
    public void updateViewSize(int viewWidth, int viewHeight) {
        Logger.i(String.format(Locale.US, "HistogramEqualizer#updateViewSize Size [%d x %d]", viewWidth, viewHeight));
        updateViewSize(viewWidth, viewHeight, null, null);
    }

    /**
     * Called inside equalize after glUseProgram, so queued uniform writes apply to this program.
     * The count is read once before the loop. A task that throws is logged, and the rest still
     * run.
     */
    protected void runPendingOnDrawTasks() {
        synchronized (runOnDraw) {
            // run all tasks in queue
            for (int i = 0, l = runOnDraw.size(); i < l; ++i) {
                try {
                    runOnDraw.removeFirst().run();
                } catch (Exception e) {
                   Logger.e("Cannot run 'run-on-draw' operation", e);
                }
            }
        }
    }

    /**
     * The queue is cleared first, so only the latest runnable is kept. For example, two
     * setLuminanceWeightingCoefficient calls before an equalize apply only the second value.
     */
    protected void runOnDraw(final Runnable runnable) {
        try {
            synchronized (runOnDraw) {
                runOnDraw.clear();
                runOnDraw.addLast(runnable);
            }
        } catch (Exception e) {
            Logger.e("#runOnDraw Cannot add runnable", e);
        }
    }

    /**
     * Replaces any existing framebuffer and texture with new ones sized viewWidth by viewHeight,
     * then passes the crop on to the generator.
     */
    public void updateViewSize(int viewWidth, int viewHeight, CropSize crop, FloatBuffer cropVertexBuffer) {
        Logger.i(String.format(Locale.US, "HistogramEqualizer#updateViewSize Size [%d x %d] [%s]", viewWidth, viewHeight, crop));
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        if (frameBufferTexture != NOT_INITIALIZED) {
            glDeleteTextures(1, new int[] {frameBufferTexture}, 0);
            frameBufferTexture = NOT_INITIALIZED;
        }
        if (frameBuffer != NOT_INITIALIZED) {
            glDeleteFramebuffers(1, new int[] {frameBuffer}, 0);
            frameBuffer = NOT_INITIALIZED;
        }
        int[] frameBufferObjects = FrameBufferHelper.createFrameBufferAndTexture(viewWidth, viewHeight);
        frameBuffer = frameBufferObjects[0];
        frameBufferTexture = frameBufferObjects[1];
        this.histogramGenerator.updateViewSize(crop, cropVertexBuffer);
    }

    /**
     * Changes only the generator's crop; the framebuffer and the stored view size stay as they
     * are.
     */
    public void updateCropVertexBuffer(CropSize crop, FloatBuffer cropVertexBuffer) {
        Logger.i(String.format(Locale.US, "HistogramEqualizer#updateCropVertexBuffer [%s]", crop));
        this.histogramGenerator.updateViewSize(crop, cropVertexBuffer);
    }

    /**
     * Requires init and updateViewSize first. The returned texture belongs to this object and is
     * overwritten by the next call.
     */
    public int equalize(int inputTexture, FloatBuffer vertexBuffer, float[] projectionMatrix) {
        // generate new color map 1d
        int[] packedHistogram = histogramGenerator.generateHistogramAsBytes(inputTexture, vertexBuffer, projectionMatrix);
        int[][] histograms = new int[256][3];
        for (int i = 0; i < 256; ++i) {
            // Example: 0x0A0305 unpacks to 10, 3 and 5 for channels 0, 1 and 2.
            histograms[i][0] = (packedHistogram[i] & 0xFF0000) >> 16;
            histograms[i][1] = (packedHistogram[i] & 0x00FF00) >> 8;
            histograms[i][2] = (packedHistogram[i] & 0x0000FF);
        }
        // Running totals per channel, so sumHistogram[255] is a channel's total count. Since each
        // bin is at most 255, a total is at most 65280, and multiplying it by 255 below stays
        // within int.
        int[][] sumHistogram = new int[256][3];
        sumHistogram[0][0] = histograms[0][0];
        sumHistogram[0][1] = histograms[0][1];
        sumHistogram[0][2] = histograms[0][2];
        for (int i = 1; i < 256; ++i) {
            sumHistogram[i][0] = sumHistogram[i - 1][0] + histograms[i][0];
            sumHistogram[i][1] = sumHistogram[i - 1][1] + histograms[i][1];
            sumHistogram[i][2] = sumHistogram[i - 1][2] + histograms[i][2];
        }
        int[][] colorMap = new int[256][3];
        for (int i = 0; i < 256; ++i) {
            // Subtracting bin 0 maps the lowest level to 0, and dividing by the total less bin 0
            // maps the highest to 255. With nothing above bin 0 it divides by 1, so such a channel
            // maps to all zeros. Example: counts 2, 6, 2 at bins 0, 128, 255 give totals 2, 8, 10
            // and map to 0, 191, 255. Results never exceed 255, so the 0xFF masks below keep them
            // whole.
            colorMap[i][0] = 255 * (sumHistogram[i][0]  - sumHistogram[0][0]) / (sumHistogram[255][0] == sumHistogram[0][0] ? 1 : sumHistogram[255][0] - sumHistogram[0][0]);
            colorMap[i][1] = 255 * (sumHistogram[i][1]  - sumHistogram[0][1]) / (sumHistogram[255][1] == sumHistogram[0][1] ? 1 : sumHistogram[255][1] - sumHistogram[0][1]);
            colorMap[i][2] = 255 * (sumHistogram[i][2]  - sumHistogram[0][2]) / (sumHistogram[255][2] == sumHistogram[0][2] ? 1 : sumHistogram[255][2] - sumHistogram[0][2]);
        }
        int[] pixels = new int[256 * 3];
        for (int i = 0; i < 256; ++i) {
            // Alpha is fully opaque, and channels 0, 1 and 2 go to red, green and blue, so map
            // entry i becomes pixel i of the row.
            pixels[i] = (0xFF << 24) |
                    (0xFF & (colorMap[i][0])) << 16 |
                    (0xFF & (colorMap[i][1])) << 8 |
                    (0xFF & (colorMap[i][2]));
        }
        // One map entry per input level fills a 256x1 ARGB bitmap, which is uploaded into the
        // texture allocated in init.
        Bitmap colorMappingBitmap = Bitmap.createBitmap(256, 1, Bitmap.Config.ARGB_8888);
        colorMappingBitmap.setPixels(pixels, 0, 256, 0, 0, 256, 1);
        TextureHelper.loadTexture(colorMappingBitmap, colorMappingTexture);

        // do the histogram equalization
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer);
        // The viewport matches the size the framebuffer was allocated with.
        glViewport(0, 0, viewWidth, viewHeight);

        glUseProgram(this.programId);
        runPendingOnDrawTasks();

        vertexBuffer.position(0);
        glVertexAttribPointer(aPositionLocation, 2, GL_FLOAT, false, 0, vertexBuffer);
        glEnableVertexAttribArray(aPositionLocation);

        // The input is sampled through the vertically flipped coordinate set.
        FloatBuffer textureBuffer = TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer();
        textureBuffer.position(0);
        glVertexAttribPointer(aTextureCoordinatesLocation, 2, GL_FLOAT, false, 0, textureBuffer);
        glEnableVertexAttribArray(aTextureCoordinatesLocation);

        glUniformMatrix4fv(uMatrixLocation, 1, false, projectionMatrix, 0);

        glActiveTexture(GLES20.GL_TEXTURE0);
        glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        glUniform1i(uTextureUnitLocation, 0);

        // The color map goes on unit 1, alongside the input on unit 0.
        glActiveTexture(GLES20.GL_TEXTURE1);
        glBindTexture(GLES20.GL_TEXTURE_2D, colorMappingTexture);
        glUniform1i(uAnotherTextureUnitLocation, 1);

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(aPositionLocation);
        glDisableVertexAttribArray(aTextureCoordinatesLocation);
        // Clears only unit 1's binding, since GL_TEXTURE1 is still active.
        glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        return frameBufferTexture; // <-- return equalized texture
    }


    /**
     * Scales all three weights by one factor; for example, 0.5 gives 0.10625, 0.3577 and 0.03605.
     * The uniform write is queued and takes effect on the next equalize call.
     */
    public void setLuminanceWeightingCoefficient(float luminanceWeight) {
        setVector(uLuminanceWeighting,
                RED_LUMINANCE_WEIGHT * luminanceWeight,
                GREEN_LUMINANCE_WEIGHT * luminanceWeight,
                BLUE_LUMINANCE_WEIGHT * luminanceWeight);
    }
    /**
     * Captures the location and values in a runnable, so glUniform3fv runs inside equalize with
     * this program bound.
     */
    private void setVector(final int location, final float x, final float y, final float z) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                glUniform3fv(location, 1, new float[] {x, y, z}, 0);
            }
        });
    }
}
