/*
 * Draws a texture bound to the GL_TEXTURE_EXTERNAL_OES target without changing the image. It
 * reuses the program and the attribute and uniform locations that SimpleFilter.init sets up, and
 * overrides onDraw because the base draw binds GL_TEXTURE_2D, a target that does not match an
 * external texture.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;

import java.nio.FloatBuffer;

public class TextureExternalOesNoOpFilter extends SimpleFilter {
	
	public TextureExternalOesNoOpFilter(Context context) {
		super(context, R.raw.base_vertex_shader, R.raw.texture_external_oes_no_op_fragment_shader);
	}
	
    @Override
    public void onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, float[] mvpMatrix) {
        // Unlike SimpleFilter.onDraw, this path does not call runPendingOnDrawTasks after
        // selecting the program.
        GLES20.glUseProgram(getProgramId());

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(aPositionLocation, POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aPositionLocation);

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(aTextureCoordinatesLocation, TEXTURE_COORDINATES_COMPONENT_COUNT, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(aTextureCoordinatesLocation);

        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mvpMatrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The texture is bound to unit 0 on the external target, and the sampler uniform is
        // pointed at that same unit.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(uTextureUnitLocation, 0);
        
        onDrawBeforeDrawArrays();
        
        // Four vertices drawn as a triangle strip form the single quad described by the vertex
        // buffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPositionLocation);
        GLES20.glDisableVertexAttribArray(aTextureCoordinatesLocation);

        // Unbinding the external target leaves unit 0 clear for whatever filter draws next.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }
	
}
