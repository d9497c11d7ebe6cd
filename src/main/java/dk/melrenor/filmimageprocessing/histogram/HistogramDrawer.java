/*
 * Renders a histogram of an input texture into a rectangle of a target framebuffer. A
 * HistogramGenerator built with the source size and histogram type turns the input into a
 * histogram texture. This class then draws a textured quad that samples that texture with its own
 * shader program. init must run before drawHistogram, since it builds the program, looks up its
 * locations and initialises the generator.
 */
package dk.melrenor.filmimageprocessing.histogram;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.filmimageprocessing.runners.TextureBuffer;
import dk.melrenor.filmimageprocessing.util.ResourceReader;
import dk.melrenor.filmimageprocessing.util.ShaderHelper;
import dk.melrenor.log.Logger;

import java.nio.FloatBuffer;
import java.util.Locale;

import static android.opengl.GLES20.*;

public class HistogramDrawer {

    private final String vertexShaderSource;
    private final String fragmentShaderSource;

    private int programId;
    private int positionLocation;
    private int inputImageTextureLocation;
    private int inputTextureCoordinateLocation;
    private int backgroundColorUniform;
    /**
     * Created in the constructor and initialised by init. drawHistogram asks it for a fresh
     * histogram texture on each call.
     */
    private HistogramGenerator histogramGenerator;

    public HistogramDrawer(Context context, int sourceTextureWidth, int sourceTextureHeight, HistogramType histogramType) {
        this.vertexShaderSource = ResourceReader.readContentsFromResource(context, R.raw.histogram_drawing_vertex_shader);
        this.fragmentShaderSource  = ResourceReader.readContentsFromResource(context, R.raw.histogram_drawing_fragment_shader);
        this.histogramGenerator = new HistogramGenerator(context, sourceTextureWidth, sourceTextureHeight, histogramType);
    }

    public void init() {
        Logger.i(String.format(Locale.US, "HistogramDrawer#init"));
        this.programId = ShaderHelper.buildProgram(vertexShaderSource, fragmentShaderSource);
        positionLocation = glGetAttribLocation(programId, "position");
        inputTextureCoordinateLocation = glGetAttribLocation(programId, "inputTextureCoordinate");
        inputImageTextureLocation = glGetUniformLocation(programId, "inputImageTexture");
        backgroundColorUniform = glGetUniformLocation(programId, "backgroundColor");
        this.histogramGenerator.init();
    }

    /**
     * Draws into targetFrameBuffer with the viewport set to the offset and size from
     * histogramPosition. The viewport stays that way afterwards, and the default framebuffer is
     * bound at the end.
     */
    public void drawHistogram(int inputTexture, FloatBuffer vertexBuffer, float[] projectionMatrix, int targetFrameBuffer, HistogramPosition histogramPosition) {

        // The histogram is generated before this program and the target framebuffer are bound, so
        // the state set below is what the draw uses. projectionMatrix is passed only to the
        // generator.
        int generatedHistogramPointsFrameBufferTexture = histogramGenerator.generateHistogramAsTexture(inputTexture, vertexBuffer, projectionMatrix);

        glUseProgram(this.programId);

        glBindFramebuffer(GL_FRAMEBUFFER, targetFrameBuffer);
        glViewport(histogramPosition.getHistogramXOffset(), histogramPosition.getHistogramYOffset(), histogramPosition.getHistogramWidth(), histogramPosition.getHistogramHeight());
        // The background color uniform gets the same four components on every call.
        glUniform4fv(backgroundColorUniform, 1, new float[]{0.1f, 0.2f, 0.3f, 0.4f}, 0);

        vertexBuffer.position(0);
        // Positions are read as two floats per vertex, and four vertices make the strip.
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, vertexBuffer);
        glEnableVertexAttribArray(positionLocation);

        // Texture coordinates come from the unflipped NORMAL buffer, not from the caller.
        FloatBuffer textureBuffer = TextureBuffer.NORMAL.getTextureBuffer();
        textureBuffer.position(0);
        glVertexAttribPointer(inputTextureCoordinateLocation, 2, GL_FLOAT, false, 0, textureBuffer);
        glEnableVertexAttribArray(inputTextureCoordinateLocation);

        glActiveTexture(GLES20.GL_TEXTURE0);
        glBindTexture(GLES20.GL_TEXTURE_2D, generatedHistogramPointsFrameBufferTexture);
        glUniform1i(inputImageTextureLocation, 0);

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }
}
