/*
 * Blurs a texture with a separable Gaussian in two GL passes. A vertical pass renders into one
 * offscreen framebuffer, a horizontal pass over that result renders into a second, and a
 * NoOpFilter then copies the second texture into whichever framebuffer was bound on entry.
 * setBlurRadius queues a radius change that regenerates both shader sources from Gaussian weights
 * and recompiles both programs through init. init must receive a context before updateScreenSize
 * runs, and updateScreenSize must create the two framebuffers at the viewport size before any
 * blurred draw. A radius of zero or less skips the passes and only copies the input through the
 * NoOpFilter.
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Locale;

import static android.opengl.GLES20.*;

public class GaussianBlurFilter extends Filter {

    /**
     * Scales the distance between neighbouring samples: 1.0 makes one step equal one texel, e.g.
     * 1/1080 of the texture height for a 1080-pixel-tall viewport in the vertical pass.
     */
    private static final float TEXEL_SPACING_MULTIPLIER = 1.0f;

    /**
     * Set by init and read for the viewport size by onDraw and updateScreenSize; updateScreenSize
     * dereferences it, so init must have received a non-null context first.
     */
    private FilterRunnerContext filterRunnerContext;

    /**
     * Sources that init compiles into both programs; they start as the base shader resources and
     * are replaced with generated ones by switchToShaders.
     */
    private String vertexShaderSource;
    private String fragmentShaderSource;

    // shader_vertical parameters
    private int verticalPassProgramId;
    private int aVerticalPassPositionLocation;
    private int aVerticalPassTextureCoordinatesLocation;

    private int uVerticalPassMatrixLocation;
    private int uVerticalPassTextureUnitLocation;

    /**
     * Locations of the step-size uniforms of the generated shaders, looked up by init only while
     * the radius is positive.
     */
    private int uVerticalPassTexelWidthOffset;
    private int uVerticalPassTexelHeightOffset;

    // shader_horizontal parameters
    private int horizontalPassProgramId;

    private int aHorizontalPassPositionLocation;
    private int aHorizontalPassTextureCoordinatesLocation;

    private int uHorizontalPassMatrixLocation;
    private int uHorizontalPassTextureUnitLocation;

    private int uHorizontalPassTexelWidthOffset;
    private int uHorizontalPassTexelHeightOffset;

    /**
     * Offscreen targets for the two passes, NOT_INITIALIZED until updateScreenSize creates them at
     * the viewport size; the blurred path of onDraw renders into them.
     */
    private int verticalPassFrameBuffer = FrameBufferHelper.NOT_INITIALIZED;
    private int verticalPassFrameBufferTexture = FrameBufferHelper.NOT_INITIALIZED;
    private int horizontalPassFrameBuffer = FrameBufferHelper.NOT_INITIALIZED;
    private int horizontalPassFrameBufferTexture = FrameBufferHelper.NOT_INITIALIZED;

    /**
     * Starts at -1 so that the first setBlurRadius call, even with 0, differs from it and installs
     * shaders.
     */
    private int currentBlurRadius = -1;

    /**
     * Second copies of the base sources, read straight from the raw streams; the shader generators
     * return these when the sample radius is below 1.
     */
    private String baseVertexShader;
    private String baseFragmentShader;

    /**
     * Copies the final texture into the framebuffer bound on entry to onDraw, and is the whole
     * draw when there is no blur.
     */
    private NoOpFilter noOpFilter;

    /**
     * Reads the base shader resources twice: once through ResourceReader as the current sources
     * and once through raw streams as the fallback copies. A read failure is logged and leaves any
     * fallback field not yet read null.
     */
    public GaussianBlurFilter(Context context){
        Logger.i(String.format(Locale.US, "GaussianBlurFilter#()"));
        this.vertexShaderSource = ResourceReader.readContentsFromResource(context, R.raw.base_vertex_shader);
        this.fragmentShaderSource = ResourceReader.readContentsFromResource(context, R.raw.base_fragment_shader);
        this.noOpFilter = new NoOpFilter(context);

        InputStream is = null;

        try {
            is = context.getResources().openRawResource(R.raw.base_vertex_shader);
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            baseVertexShader = new String(bytes) ;
            is.close();
            is = null;

            is = context.getResources().openRawResource(R.raw.base_fragment_shader);
            bytes = new byte[is.available()];
            is.read(bytes);
            baseFragmentShader = new String(bytes);
            is.close();
            is = null;

        } catch (IOException ioe) {
            Logger.e("GaussianBlurFilter#() Cannot read base vertex shader", ioe);

        } finally {
            // The stream is nulled after each successful close, so this closes it only when an
            // exception left it open.
            if (null != is) {
                try {
                    is.close();
                    is = null;
                } catch (IOException ioe) {
                    Logger.e("GaussianBlurFilter#() Cannot close input stream", ioe);
                }
            }
        }
    }

    @Override
    public void init(FilterRunnerContext filterRunnerContext) {
        Logger.i(String.format(Locale.US, "GaussianBlurFilter#init"));
        this.filterRunnerContext = filterRunnerContext;

        // Programs of an earlier init are replaced below, so they go first. GL ignores the 0 that
        // both hold before the first init.
        glDeleteProgram(this.verticalPassProgramId);
        glDeleteProgram(this.horizontalPassProgramId);

        // VERTICAL SHADER SETUP
        this.verticalPassProgramId = ShaderHelper.buildProgram(vertexShaderSource, fragmentShaderSource);

        // Both programs compile the same sources; they differ only in the texel offsets onDraw
        // gives them.
        this.aVerticalPassPositionLocation = glGetAttribLocation(this.verticalPassProgramId, "a_Position");
        this.aVerticalPassTextureCoordinatesLocation = glGetAttribLocation(this.verticalPassProgramId, "a_TextureCoordinates");
        this.uVerticalPassMatrixLocation = glGetUniformLocation(this.verticalPassProgramId, "u_Matrix");
        this.uVerticalPassTextureUnitLocation = glGetUniformLocation(this.verticalPassProgramId, "u_TextureUnit");

        // HORIZONTAL SHADER SETUP
        this.horizontalPassProgramId = ShaderHelper.buildProgram(vertexShaderSource, fragmentShaderSource);
        this.aHorizontalPassPositionLocation = glGetAttribLocation(this.horizontalPassProgramId, "a_Position");
        this.aHorizontalPassTextureCoordinatesLocation = glGetAttribLocation(this.horizontalPassProgramId, "a_TextureCoordinates");
        this.uHorizontalPassMatrixLocation = glGetUniformLocation(this.horizontalPassProgramId, "u_Matrix");
        this.uHorizontalPassTextureUnitLocation = glGetUniformLocation(this.horizontalPassProgramId, "u_TextureUnit");

        // Only the generated shaders declare u_TexelWidthOffset and u_TexelHeightOffset, and those
        // are compiled only for a positive radius; otherwise these locations keep their earlier
        // values.
        if(this.currentBlurRadius > 0) {
            this.uVerticalPassTexelWidthOffset = glGetUniformLocation(this.verticalPassProgramId, "u_TexelWidthOffset");
            this.uVerticalPassTexelHeightOffset = glGetUniformLocation(this.verticalPassProgramId, "u_TexelHeightOffset");

            this.uHorizontalPassTexelWidthOffset = glGetUniformLocation(this.horizontalPassProgramId, "u_TexelWidthOffset");
            this.uHorizontalPassTexelHeightOffset = glGetUniformLocation(this.horizontalPassProgramId, "u_TexelHeightOffset");
        }

        // Re-initialised on every init call, including those from updateScreenSize and
        // switchToShaders.
        this.noOpFilter.init();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, float[] projectionMatrix) {
        // Requires updateScreenSize to have created both framebuffers; the radius is the only
        // switch between the two-pass blur and a plain copy.
        if(this.currentBlurRadius > 0) {

            // Saved so the last draw goes back to the caller's target instead of one of this
            // filter's offscreen framebuffers.
            int[] currentlyBoundFrameBuffer = new int[1];
            glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentlyBoundFrameBuffer, 0);

            // VERTICAL PASS
            glBindFramebuffer(GL_FRAMEBUFFER, this.verticalPassFrameBuffer);
            glUseProgram(this.verticalPassProgramId);

            // Runs tasks queued with runOnDraw, such as a radius change, after this program is
            // current; it runs again after the horizontal program is bound.
            runPendingOnDrawTasks();

            vertexBuffer.position(0);
            glVertexAttribPointer(this.aVerticalPassPositionLocation, POSITION_COMPONENT_COUNT, GL_FLOAT, false, 0, vertexBuffer);
            glEnableVertexAttribArray(this.aVerticalPassPositionLocation);

            // Both passes read with the flipped coordinates rather than the caller's
            // textureBuffer, which is used only for the final copy.
            FloatBuffer internalTextureBuffer = TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer();
            internalTextureBuffer.position(0);
            glVertexAttribPointer(this.aVerticalPassTextureCoordinatesLocation, TEXTURE_COORDINATES_COMPONENT_COUNT, GL_FLOAT, false, 0, internalTextureBuffer);
            glEnableVertexAttribArray(this.aVerticalPassTextureCoordinatesLocation);

            glUniformMatrix4fv(this.uVerticalPassMatrixLocation, 1, false, projectionMatrix, 0);

            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, textureId);
            glUniform1i(this.uVerticalPassTextureUnitLocation, 0);

            // Vertical step: zero across, one texel down. With a 1080-pixel-tall viewport the
            // height offset is 1.0 / 1080, about 0.000926 in texture space.
            if(this.currentBlurRadius > 0 && this.filterRunnerContext != null) {
                float fVerticalPassTexelWidthOffset = 0.0f;
                float fVerticalPassTexelHeightOffset = TEXEL_SPACING_MULTIPLIER / this.filterRunnerContext.getTargetViewportHeight();

                glUniform1f(this.uVerticalPassTexelWidthOffset, fVerticalPassTexelWidthOffset);
                glUniform1f(this.uVerticalPassTexelHeightOffset, fVerticalPassTexelHeightOffset);
            }

            // Four vertices as a triangle strip form the quad from vertexBuffer.
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

            glDisableVertexAttribArray(this.aVerticalPassPositionLocation);
            glDisableVertexAttribArray(this.aVerticalPassTextureCoordinatesLocation);
            glBindTexture(GL_TEXTURE_2D, 0);

            // HORIZONTAL PASS
            glBindFramebuffer(GL_FRAMEBUFFER, this.horizontalPassFrameBuffer);
            // Renders into the second framebuffer, so the vertical result it samples stays a
            // separate texture.
            glUseProgram(this.horizontalPassProgramId);

            runPendingOnDrawTasks();

            vertexBuffer.position(0);
            glVertexAttribPointer(this.aHorizontalPassPositionLocation, POSITION_COMPONENT_COUNT, GL_FLOAT, false, 0, vertexBuffer);
            glEnableVertexAttribArray(this.aHorizontalPassPositionLocation);

            internalTextureBuffer = TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer();
            internalTextureBuffer.position(0);
            glVertexAttribPointer(this.aHorizontalPassTextureCoordinatesLocation, TEXTURE_COORDINATES_COMPONENT_COUNT, GL_FLOAT, false, 0, internalTextureBuffer);
            glEnableVertexAttribArray(this.aHorizontalPassTextureCoordinatesLocation);

            glUniformMatrix4fv(this.uHorizontalPassMatrixLocation, 1, false, projectionMatrix, 0);

            glActiveTexture(GL_TEXTURE0);
            // Samples the vertical pass output, so the two one-dimensional blurs combine into a
            // two-dimensional one.
            glBindTexture(GL_TEXTURE_2D, this.verticalPassFrameBufferTexture);
            glUniform1i(this.uHorizontalPassTextureUnitLocation, 0);

            if(this.currentBlurRadius > 0 && this.filterRunnerContext != null) {
                // Horizontal step: one texel across and zero down, e.g. 1.0 / 1920 for a
                // 1920-pixel-wide viewport.
                float fHorizontalPassTexelWidthOffset = TEXEL_SPACING_MULTIPLIER / this.filterRunnerContext.getTargetViewportWidth();
                float fHorizontalPassTexelHeightOffset = 0.0f;

                glUniform1f(this.uHorizontalPassTexelWidthOffset, fHorizontalPassTexelWidthOffset);
                glUniform1f(this.uHorizontalPassTexelHeightOffset, fHorizontalPassTexelHeightOffset);
            }

            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

            glDisableVertexAttribArray(this.aHorizontalPassPositionLocation);
            glDisableVertexAttribArray(this.aHorizontalPassTextureCoordinatesLocation);
            glBindTexture(GL_TEXTURE_2D, 0);

            // PASS TO NEXT FRAME BUFFER
            glBindFramebuffer(GL_FRAMEBUFFER, currentlyBoundFrameBuffer[0]);
            // The binding is restored first, then the horizontal result is copied with the
            // caller's own texture coordinates.
            this.noOpFilter.onDraw(
                this.horizontalPassFrameBufferTexture,
                vertexBuffer,
                textureBuffer,
                projectionMatrix
            );

        } else {
            // Queued tasks still run without a blur, so a later setBlurRadius with a positive
            // value takes effect from this path.
            runPendingOnDrawTasks();
            this.noOpFilter.onDraw(
                textureId,
                vertexBuffer,
                textureBuffer,
                projectionMatrix
            );
        }
    }

    @Override
    public void updateScreenSize() {
        // Re-runs init with the stored context, so that context must already be non-null; the old
        // targets are then replaced with two new ones of the current viewport size.
        this.init(this.filterRunnerContext); // init shaders
        FrameBufferHelper.destroyFrameBufferAndTexture(this.verticalPassFrameBuffer, this.verticalPassFrameBufferTexture);
        FrameBufferHelper.destroyFrameBufferAndTexture(this.horizontalPassFrameBuffer, this.horizontalPassFrameBufferTexture);

        int[] verticalPassFrameUtils = FrameBufferHelper.createFrameBufferAndTexture(
                this.filterRunnerContext.getTargetViewportWidth(),
                this.filterRunnerContext.getTargetViewportHeight()

        );
        // Index 0 holds the framebuffer and index 1 its texture.
        this.verticalPassFrameBuffer = verticalPassFrameUtils[0];
        this.verticalPassFrameBufferTexture = verticalPassFrameUtils[1];

        int[] horizontalPassFrameUtils = FrameBufferHelper.createFrameBufferAndTexture(
                this.filterRunnerContext.getTargetViewportWidth(),
                this.filterRunnerContext.getTargetViewportHeight()

        );
        this.horizontalPassFrameBuffer = horizontalPassFrameUtils[0];
        this.horizontalPassFrameBufferTexture = horizontalPassFrameUtils[1];
    }

    /**
     * Stores the new sources and rebuilds both programs through init, which also deletes the
     * previous ones.
     */
    private void switchToShaders(String vertexShaderSource, String fragmentShaderSource) {
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;

        this.init(this.filterRunnerContext); // change shaders

        glUseProgram(this.horizontalPassProgramId);
    }

    /**
     * Defers the change to a task queued with runOnDraw instead of applying it here, because
     * applying it compiles GL programs and onDraw is where queued tasks run.
     */
    public void setBlurRadius(final int blurRadiusInPixels) {
        this.runOnDraw(new Runnable() {
            @Override
            public void run() {
                setBlurRadiusInternal(blurRadiusInPixels);
            }
        }, true);
    }

    private void setBlurRadiusInternal(int blurRadiusInPixels) {
        // Repeating the current radius does nothing, so no programs are rebuilt.
        if(blurRadiusInPixels != this.currentBlurRadius) {
            this.currentBlurRadius = blurRadiusInPixels;

            int calculatedSampleRadius = 0;
            if(blurRadiusInPixels >= 1) {
                // Calculate the number of pixels to sample from by setting a bottom limit for the contribution
                // of the outermost pixel.
                float minimumWeightToFindEdgeOfSamplingArea = 1.0f / 256.0f;
                // Distance at which the Gaussian density, with sigma equal to the radius, drops to
                // 1/256. For radius 2: sqrt(2π·4) ≈ 5.013, times 1/256 ≈ 0.01958, ln ≈ -3.933,
                // times -8 ≈ 31.46, sqrt ≈ 5.61, floor 5. From radius 103 on, the log argument
                // reaches 1 and the square root gets a negative value; the resulting NaN casts to
                // 0 and the base shaders are picked.
                calculatedSampleRadius = (int) Math.floor(Math.sqrt(-2.0 * Math.pow(blurRadiusInPixels, 2.0f) * Math.log(minimumWeightToFindEdgeOfSamplingArea * Math.sqrt(2.0 * Math.PI * Math.pow(blurRadiusInPixels, 2.0)))));

                // Now lets deal with the calculated blur radius.
                calculatedSampleRadius += calculatedSampleRadius % 2;
            }

            // The sample radius is even here (5 rounds up to 6), which the generators need in
            // order to pair weights; a sample radius of 0 makes them return the base sources.
            String vertexShader = this.getVertexShaderForOptimizedBlurOfRadius(calculatedSampleRadius, blurRadiusInPixels);
            String fragmentShader = this.getFragmentShaderForOptimizedBlurOfRadius(calculatedSampleRadius, blurRadiusInPixels);

            this.switchToShaders(
                vertexShader,
                fragmentShader
            );

        }
    }

    /**
     * Builds a vertex shader that computes the sample coordinates: the centre, plus a
     * plus-and-minus pair for each merged offset, up to four pairs. blurRadius must be even, as
     * setBlurRadiusInternal makes it; an odd value would read a weight at index blurRadius + 1,
     * past the array.
     */
    private String getVertexShaderForOptimizedBlurOfRadius(int blurRadius, int sigma) {
        if(blurRadius < 1) {
            return this.baseVertexShader;
        }

        // Gaussian weights for distances 0 to blurRadius from the centre, with sigma as the
        // standard deviation.
        double[] standardGaussianWeights = new double[blurRadius + 1];
        double sumOfWeights = 0.0f;

        int currentGaussianWeightIndex;

        for(currentGaussianWeightIndex = 0; currentGaussianWeightIndex < blurRadius + 1; currentGaussianWeightIndex++) {
            standardGaussianWeights[currentGaussianWeightIndex] = (1.0 / Math.sqrt(2.0 * Math.PI * Math.pow(sigma, 2.0))) * Math.exp(-Math.pow(currentGaussianWeightIndex, 2.0) / (2.0 * Math.pow(sigma, 2.0)));

            // Every distance above 0 occurs on both sides of the centre, so it counts twice in the
            // sum. For sigma 2 and radius 6, the raw values relative to the centre are 1, 0.8825,
            // 0.6065, 0.3247, 0.1353, 0.0439 and 0.0111, and the sum is 5.008 times the centre
            // value.
            if(currentGaussianWeightIndex == 0) {
                sumOfWeights += standardGaussianWeights[currentGaussianWeightIndex];
            } else {
                sumOfWeights += 2.0 * standardGaussianWeights[currentGaussianWeightIndex];
            }
        }

        // Next, we're going to divide the weights by the sum of the weights, so that we normalize
        // them and they will all add up to 1.0f.
        for(currentGaussianWeightIndex = 0; currentGaussianWeightIndex < blurRadius + 1; currentGaussianWeightIndex++) {
            standardGaussianWeights[currentGaussianWeightIndex] /= sumOfWeights;
        }

        // Adjacent weights merge in pairs, halving the taps; at most four pairs get their
        // coordinates here, and the fragment shader handles the rest.
        int numberOfOptimizedOffsets = Math.min(blurRadius / 2 + (blurRadius % 2), 4);
        double[] optimizedGaussianOffsets = new double[numberOfOptimizedOffsets];

        int currentOptimizedOffset;
        for(currentOptimizedOffset = 0; currentOptimizedOffset < numberOfOptimizedOffsets; currentOptimizedOffset++) {

            // Pairs start at distance 1, so offset i covers distances 2i+1 and 2i+2. The position
            // is their weighted mean, so with linear texture filtering one fetch there blends both
            // texels in those proportions. For sigma 2, the first pair gives (1·0.8825 + 2·0.6065)
            // / 1.489 ≈ 1.41, then 3.29 and 5.20.
            double firstWeight = standardGaussianWeights[currentOptimizedOffset * 2 + 1];
            double secondWeight = standardGaussianWeights[currentOptimizedOffset * 2 + 2];
            double optimizedWeight = firstWeight + secondWeight;

            optimizedGaussianOffsets[currentOptimizedOffset] = (((currentOptimizedOffset * 2 + 1) * firstWeight) + ((currentOptimizedOffset * 2 + 2) * secondWeight)) / optimizedWeight;
        }

        StringBuilder shaderString = new StringBuilder();
        shaderString.append("uniform mat4 u_Matrix;\n");
        shaderString.append("\n");
        shaderString.append("attribute vec4 a_Position;\n");
        shaderString.append("attribute vec4 a_TextureCoordinates;\n");
        shaderString.append("\n");
        shaderString.append("uniform float u_TexelWidthOffset;\n");
        shaderString.append("uniform float u_TexelHeightOffset;\n");
        shaderString.append("\n");
        // One varying for the centre plus two per merged offset: 7 for sample radius 6, at most 9.
        shaderString.append(String.format(Locale.US, "varying vec2 blurCoordinates[%d];\n", (numberOfOptimizedOffsets * 2) + 1));
        shaderString.append("\n");
        shaderString.append("void main()\n");
        shaderString.append("{\n");
        shaderString.append("    gl_Position = u_Matrix * a_Position;\n");
        shaderString.append("\n");
        shaderString.append("    vec2 singleStepOffset = vec2(u_TexelWidthOffset, u_TexelHeightOffset);\n");
        shaderString.append("    blurCoordinates[0] = a_TextureCoordinates.xy;\n");

        for(currentOptimizedOffset = 0; currentOptimizedOffset < numberOfOptimizedOffsets; currentOptimizedOffset++) {
            // Locale.US keeps the decimal point that GLSL requires, whatever the device locale.
            // singleStepOffset is one texel along the pass direction, so the offsets are counted
            // in texels.
            shaderString.append(String.format(Locale.US, "    blurCoordinates[%d] = a_TextureCoordinates.xy + singleStepOffset * %.5f;\n", currentOptimizedOffset * 2 + 1, optimizedGaussianOffsets[currentOptimizedOffset]));
            shaderString.append(String.format(Locale.US, "    blurCoordinates[%d] = a_TextureCoordinates.xy - singleStepOffset * %.5f;\n", currentOptimizedOffset * 2 + 2, optimizedGaussianOffsets[currentOptimizedOffset]));
        }

        shaderString.append("}\n");

        return shaderString.toString();
    }

    /**
     * Builds the matching fragment shader: it sums texture reads at the precomputed coordinates
     * times their weights, and computes the coordinates itself for pairs beyond the four in the
     * vertex shader. It repeats the vertex generator's weight computation so both agree for the
     * same arguments, and has the same even-radius requirement.
     */
    private String getFragmentShaderForOptimizedBlurOfRadius(int blurRadius, int sigma) {
        if(blurRadius < 1) {
            return baseFragmentShader;
        }

        double[] standardGaussianWeights = new double[blurRadius + 1];
        double sumOfWeights = 0.0;

        int currentGaussianWeightIndex;
        for(currentGaussianWeightIndex = 0; currentGaussianWeightIndex < blurRadius + 1; currentGaussianWeightIndex++) {
            standardGaussianWeights[currentGaussianWeightIndex] = (1.0 / Math.sqrt(2.0 * Math.PI * Math.pow(sigma, 2.0))) * Math.exp(-Math.pow(currentGaussianWeightIndex, 2.0) / (2.0 * Math.pow(sigma, 2.0)));

            if(currentGaussianWeightIndex == 0) {
                sumOfWeights += standardGaussianWeights[currentGaussianWeightIndex];
            } else {
                sumOfWeights += 2.0 * standardGaussianWeights[currentGaussianWeightIndex];
            }
        }

        for(currentGaussianWeightIndex = 0; currentGaussianWeightIndex < blurRadius + 1; currentGaussianWeightIndex++) {
            standardGaussianWeights[currentGaussianWeightIndex] /= sumOfWeights;
        }

        // The capped count must equal the vertex shader's so the varying array sizes match; the
        // true count includes pairs beyond the cap.
        int numberOfOptimizedOffsets = Math.min(blurRadius / 2 + (blurRadius % 2), 4);
        int trueNumberOfOptimizedOffsets = blurRadius / 2 + (blurRadius % 2);

        StringBuilder shaderString = new StringBuilder();

        shaderString.append("uniform sampler2D u_TextureUnit;\n");
        shaderString.append("uniform highp float u_TexelWidthOffset;\n");
        shaderString.append("uniform highp float u_TexelHeightOffset;\n");
        shaderString.append("\n");
        shaderString.append(String.format(Locale.US, "varying highp vec2 blurCoordinates[%d];\n", (numberOfOptimizedOffsets * 2) + 1));
        shaderString.append("\n");
        shaderString.append("void main()\n");
        shaderString.append("{\n");
        shaderString.append("    lowp vec4 sum = vec4(0.0);\n");
        // Centre weight after normalising; for sigma 2 and radius 6 it is 1 / 5.008 ≈ 0.19968.
        shaderString.append(String.format(Locale.US, "    sum += texture2D(u_TextureUnit, blurCoordinates[0]) * %.5f;\n", standardGaussianWeights[0]));

        for(int currentBlurCoordinateIndex = 0; currentBlurCoordinateIndex < numberOfOptimizedOffsets; currentBlurCoordinateIndex++) {
            double firstWeight = standardGaussianWeights[currentBlurCoordinateIndex * 2 + 1];
            double secondWeight = standardGaussianWeights[currentBlurCoordinateIndex * 2 + 2];
            // Each fetch at a merged offset carries both texels' weight, about 0.2973 for the
            // first pair at sigma 2, and the same weight goes on both sides; together with the
            // centre, the weights add up to 1.
            double optimizedWeight = firstWeight + secondWeight;

            shaderString.append(String.format(Locale.US, "    sum += texture2D(u_TextureUnit, blurCoordinates[%d]) * %.5f;\n", currentBlurCoordinateIndex * 2 + 1, optimizedWeight));
            shaderString.append(String.format(Locale.US, "    sum += texture2D(u_TextureUnit, blurCoordinates[%d]) * %.5f;\n", currentBlurCoordinateIndex * 2 + 2, optimizedWeight));
        }

        // Reached only when the sample radius exceeds 8, i.e. there are more than four pairs;
        // these taps compute their coordinates from the uniforms in the fragment shader instead of
        // reading varyings.
        if(trueNumberOfOptimizedOffsets > numberOfOptimizedOffsets) {
            shaderString.append("    highp vec2 singleStepOffset = vec2(u_TexelWidthOffset, u_TexelHeightOffset);\n");

            for(int currentOverflowTextureRead = numberOfOptimizedOffsets; currentOverflowTextureRead < trueNumberOfOptimizedOffsets; currentOverflowTextureRead++) {
                double firstWeight = standardGaussianWeights[currentOverflowTextureRead * 2 + 1];
                double secondWeight = standardGaussianWeights[currentOverflowTextureRead * 2 + 2];

                double optimizedWeight = firstWeight + secondWeight;
                double optimizedOffset = (((currentOverflowTextureRead * 2 + 1) * firstWeight) + ((currentOverflowTextureRead * 2 + 2) * secondWeight)) / optimizedWeight;

                shaderString.append(String.format(Locale.US, "    sum += texture2D(u_TextureUnit, blurCoordinates[0] + singleStepOffset * %.5f) * %.5f;\n", optimizedOffset, optimizedWeight));
                shaderString.append(String.format(Locale.US, "    sum += texture2D(u_TextureUnit, blurCoordinates[0] - singleStepOffset * %.5f) * %.5f;\n", optimizedOffset, optimizedWeight));
            }
        }

        shaderString.append("    gl_FragColor = sum;\n");
        shaderString.append("}\n");

        return shaderString.toString();
    }
}
