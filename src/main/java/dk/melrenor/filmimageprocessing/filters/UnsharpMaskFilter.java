/*
 * Sharpens an image on the GPU in two passes: the input is first drawn through a Gaussian blur
 * filter into an offscreen framebuffer, then a two-input shader samples the original texture
 * together with that blurred texture and an intensity uniform. The constructor loads shader
 * sources and creates the blur filter. init compiles the program, looks up its locations and sets
 * intensity 1.0 and blur radius 0. updateScreenSize must run after init and before onDraw to
 * allocate the blur framebuffer at the viewport size. onDraw restores the caller's framebuffer
 * binding before the combining draw.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.filmimageprocessing.runners.FilterRunnerContext;
import dk.melrenor.filmimageprocessing.runners.TextureBuffer;
import dk.melrenor.filmimageprocessing.util.FrameBufferHelper;
import dk.melrenor.filmimageprocessing.util.ResourceReader;
import dk.melrenor.filmimageprocessing.util.ShaderHelper;
import dk.melrenor.log.Logger;

import java.nio.FloatBuffer;
import java.util.Locale;

import static android.opengl.GLES20.*;

public class UnsharpMaskFilter extends Filter {

    private String vertexShaderSource;
    private String fragmentShaderSource;
    /**
     * Private and created here, so its init, updateScreenSize and onDraw run only from this
     * filter's matching methods.
     */
    private GaussianBlurFilter gaussianBlurFilter;

    private int programId;
    protected int aPositionLocation;
    protected int aTextureCoordinatesLocation;
    protected int aAnotherTextureCoordinatesLocation;

    protected int uMatrixLocation;
    protected int uTextureUnitLocation;
    protected int uAnotherTextureUnitLocation;

    protected int uIntensity;

    /**
     * Offscreen target for the blur pass. It holds FrameBufferHelper.NOT_INITIALIZED until
     * updateScreenSize allocates it, and it is replaced on every later resize.
     */
    private int gaussianBlurFrameBuffer = FrameBufferHelper.NOT_INITIALIZED;
    private int gaussianBlurFrameBufferTexture = FrameBufferHelper.NOT_INITIALIZED;

    /**
     * Stored by init and read by updateScreenSize for the viewport size, so updateScreenSize
     * before init has no context to read.
     */
    private FilterRunnerContext filterRunnerContext;

    public UnsharpMaskFilter(Context context) {
        Logger.i(String.format(Locale.US, "UnsharpMaskFilter#()"));
        this.vertexShaderSource  = ResourceReader.readContentsFromResource(context, R.raw.two_input_vertex_shader);
        this.fragmentShaderSource  = ResourceReader.readContentsFromResource(context, R.raw.unsharp_mask_fragment_shader);
        gaussianBlurFilter = new GaussianBlurFilter(context);
    }

    @Override
    public void init(FilterRunnerContext filterRunnerContext) {
        Logger.i(String.format(Locale.US, "UnsharpMaskFilter#init"));
        this.filterRunnerContext = filterRunnerContext;
        programId = ShaderHelper.buildProgram(vertexShaderSource, fragmentShaderSource);
        aPositionLocation = glGetAttribLocation(programId, "a_Position");
        aTextureCoordinatesLocation = glGetAttribLocation(programId, "a_TextureCoordinates");
        aAnotherTextureCoordinatesLocation = GLES20.glGetAttribLocation(programId, "a_AnotherTextureCoordinates");
        uMatrixLocation = glGetUniformLocation(programId, "u_Matrix");
        uTextureUnitLocation = glGetUniformLocation(programId, "u_TextureUnit");
        uAnotherTextureUnitLocation = GLES20.glGetUniformLocation(programId, "u_AnotherTextureUnit");
        uIntensity = glGetUniformLocation(programId, "u_Intensity");
        gaussianBlurFilter.init(filterRunnerContext);
        // Defaults are intensity 1.0 and blur radius 0. This follows the location queries because
        // setIntensity needs uIntensity already looked up.
        setIntensity(1.0f);
        setBlurRadius(0); // initial no blur set
    }

    @Override
    public void onDraw(
            final int textureId,
            final FloatBuffer vertexBuffer,
            final FloatBuffer textureBuffer,
            float[] projectionMatrix) {

        // remember current frame buffer binding
        final int[] currentFrameBufferBinding = new int[1];
        // Saves whatever framebuffer the caller had bound, so the final draw goes there and not to
        // the blur target.
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, currentFrameBufferBinding, 0);

        // switch to gaussianBlur frame buffer and draw gaussian blur into it to store it as a texture
        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, gaussianBlurFrameBuffer);
        // The blurred input lands in gaussianBlurFrameBufferTexture, which is sampled below on
        // texture unit 1.
        this.gaussianBlurFilter.onDraw(textureId, vertexBuffer, textureBuffer, projectionMatrix);
        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // switch to old frame buffer
        glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFrameBufferBinding[0]);

        // do unsharp mask
        glUseProgram(programId);
        // Pending tasks run after glUseProgram, so any uniform they set applies to this program.
        runPendingOnDrawTasks();

        vertexBuffer.position(0);
        glVertexAttribPointer(aPositionLocation, POSITION_COMPONENT_COUNT, GL_FLOAT, false, 0, vertexBuffer);
        glEnableVertexAttribArray(aPositionLocation);

        textureBuffer.position(0);
        glVertexAttribPointer(aTextureCoordinatesLocation, TEXTURE_COORDINATES_COMPONENT_COUNT, GL_FLOAT, false, 0, textureBuffer);
        glEnableVertexAttribArray(aTextureCoordinatesLocation);

        glUniformMatrix4fv(uMatrixLocation, 1, false, projectionMatrix, 0);

        // texture unit 0 original image
        glActiveTexture(GLES20.GL_TEXTURE0);
        glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        glUniform1i(uTextureUnitLocation, 0);

        // The second coordinate set, used for the blurred texture, is always the vertically
        // flipped buffer and never the caller's textureBuffer.
        glVertexAttribPointer(aAnotherTextureCoordinatesLocation, TEXTURE_COORDINATES_COMPONENT_COUNT, GL_FLOAT, false, 0, TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer());
        glEnableVertexAttribArray(aAnotherTextureCoordinatesLocation);

        // texture unit 1 blurred image
        glActiveTexture(GLES20.GL_TEXTURE1);
        glBindTexture(GLES20.GL_TEXTURE_2D, gaussianBlurFrameBufferTexture);
        glUniform1i(uAnotherTextureUnitLocation, 1);

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        glDisableVertexAttribArray(aPositionLocation);
        glDisableVertexAttribArray(aTextureCoordinatesLocation);
        glDisableVertexAttribArray(aAnotherTextureCoordinatesLocation);
        // Only unit 1's binding is cleared here because GL_TEXTURE1 is still active; unit 0 keeps
        // textureId bound.
        glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }


    /**
     * Must run after init, which stores filterRunnerContext, and before onDraw, which draws into
     * the framebuffer allocated here. The blur filter's own updateScreenSize is called as well.
     */
    @Override
    public void updateScreenSize() {
        // delete previous frame buffer if we already allocated it
        FrameBufferHelper.destroyFrameBufferAndTexture(gaussianBlurFrameBuffer, gaussianBlurFrameBufferTexture);

        // allocate new frame buffer
        int[] frameBufferObjects = FrameBufferHelper.createFrameBufferAndTexture(filterRunnerContext.getTargetViewportWidth(), filterRunnerContext.getTargetViewportHeight());
        gaussianBlurFrameBuffer = frameBufferObjects[0];
        gaussianBlurFrameBufferTexture = frameBufferObjects[1];

        this.gaussianBlurFilter.updateScreenSize();
    }
    public void setIntensity(float intensity) {
        setFloat(uIntensity, intensity);
    }

    /**
     * Delegates to the blur filter; init sets the radius to 0.
     */
    public void setBlurRadius(int blurRadius) {
        this.gaussianBlurFilter.setBlurRadius(blurRadius);
    }
}
