package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.runners.FilterRunnerContext;
import dk.melrenor.filmimageprocessing.util.ResourceReader;
import dk.melrenor.filmimageprocessing.util.ShaderHelper;
import dk.melrenor.log.Logger;

import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * Generic filter used for <b>simple</b> filter implementations.
 */
public abstract class SimpleFilter extends Filter {
	
	/**
	 * A location is -1 when the shader does not declare or use that name. GL ignores uniform
	 * uploads to -1.
	 */
	protected int aPositionLocation;
	protected int aTextureCoordinatesLocation;
	protected int uMatrixLocation;
	protected int uTextureUnitLocation;
	
	private int programId;
	private String vertexShaderSource;
	private String fragmentShaderSource;
	
	/**
	 * Only the shader sources are read here. Compiling needs a current GL context, so it waits
	 * until init.
	 */
	protected SimpleFilter(Context context, int vertexShaderId, int fragmentShaderId) {
		Logger.i(String.format(Locale.US, "SimpleFilter#() [%s]", getClass().getSimpleName()));
		vertexShaderSource = ResourceReader.readContentsFromResource(context, vertexShaderId);
		fragmentShaderSource = ResourceReader.readContentsFromResource(context, fragmentShaderId);
	}
	
	@Override
	public final void init() {
		// Same as init(context) with a null context. This class does not use the context argument.
		init(null);
	}
	
	@Override
	public final void init(FilterRunnerContext context) {
		Logger.i(String.format(Locale.US, "SimpleFilter#init"));
		// A filter initialized again, as GaussianBlurFilter does with its NoOpFilter, frees the
		// program it replaces. GL ignores the 0 held before the first init.
		GLES20.glDeleteProgram(programId);
		programId = ShaderHelper.buildProgram(vertexShaderSource, fragmentShaderSource);
		
		aPositionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
		aTextureCoordinatesLocation = GLES20.glGetAttribLocation(programId, "a_TextureCoordinates");
		uMatrixLocation = GLES20.glGetUniformLocation(programId, "u_Matrix");
		uTextureUnitLocation = GLES20.glGetUniformLocation(programId, "u_TextureUnit");
		
		// Runs last, so subclasses can look up their own uniforms through getProgramId() and set
		// their starting values.
		afterInit();
	}
	
	protected void afterInit() {
		// no-op
	}
	
	@Override
	public void onDraw(int textureId, FloatBuffer vertexArrayBuffer, FloatBuffer textureBuffer, float[] projectionMatrix) {
		// Chooses program used by OpenGL
		GLES20.glUseProgram(programId);
		// Any uniform set by a pending task lands in this program only because glUseProgram ran
		// first.
		runPendingOnDrawTasks();
		
		// Sets vertex positions, texture coordinates and projection matrix
		vertexArrayBuffer.position(0);
		// Two floats per vertex, tightly packed (stride 0), read from the start of the buffer.
		GLES20.glVertexAttribPointer(aPositionLocation, POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT, false, 0, vertexArrayBuffer);
		GLES20.glEnableVertexAttribArray(aPositionLocation);
		textureBuffer.position(0);
		GLES20.glVertexAttribPointer(aTextureCoordinatesLocation, TEXTURE_COORDINATES_COMPONENT_COUNT, GLES20.GL_FLOAT, false, 0, textureBuffer);
		GLES20.glEnableVertexAttribArray(aTextureCoordinatesLocation);
		GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, projectionMatrix, 0);
		
		// Tell the texture uniform sampler to use this texture in the shader by
        // binding to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler gets the unit index 0, not the texture id. This matches GL_TEXTURE0 above.
        GLES20.glUniform1i(uTextureUnitLocation, 0);
		
        // Get additional data that needs to be sent to the shader
        onDrawBeforeDrawArrays();
        
		// Draws vertex array to screen
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		// Unbind variables
		GLES20.glDisableVertexAttribArray(aPositionLocation);
		GLES20.glDisableVertexAttribArray(aTextureCoordinatesLocation);
        // Leaves no 2D texture bound on unit 0 after the draw.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}
	
	@Override
	public void updateScreenSize() {
		// no-op
    }
	
	/**
	 * Hook for per-draw uniforms. It runs after the program, attributes and texture are set, just
	 * before the four-vertex strip is drawn.
	 */
	protected void onDrawBeforeDrawArrays() {
		// no-op
	}
	
	protected int getProgramId() {
		return programId;
	}
	
	protected String getVertexShaderSource() {
		return vertexShaderSource;
	}
	
	protected String getFragmentShaderSource() {
		return fragmentShaderSource;
	}
	
}
