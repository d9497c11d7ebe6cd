/*
 * Rotates the drawn quad about the z axis with a 4x4 matrix. setAngle rebuilds the matrix on the
 * CPU only, so the constructor can call it before any GL program exists. The matrix is uploaded on
 * every draw in onDrawBeforeDrawArrays, which SimpleFilter.onDraw runs after binding the texture
 * and before glDrawArrays.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.log.Logger;

import java.util.Locale;

public class RotationFilter extends SimpleFilter {
	
	private static final int DEFAULT_ANGLE = 0;
	
	private int uRotationMatrixLocation;
	private float[] rotationMatrix = new float[16];
	
	public RotationFilter(Context context) {
		super(context, R.raw.rotation_vertex_shader, R.raw.base_fragment_shader);
		setAngle(DEFAULT_ANGLE);
	}

	@Override
	protected void afterInit() {
		Logger.i(String.format(Locale.US, "RotationFilter#afterInit"));
		uRotationMatrixLocation = GLES20.glGetUniformLocation(getProgramId(), "u_rotation_matrix");
	}
	
	@Override
	protected void onDrawBeforeDrawArrays() {
		GLES20.glUniformMatrix4fv(uRotationMatrixLocation, 1, false, rotationMatrix, 0);
	}
	
	public void setAngle(int angle) {
		Logger.i(String.format(Locale.US, "RotationFilter#setAngle Value [%d]", angle));
		// Starting from identity makes each angle absolute rather than added to the last one;
		// rotateM takes degrees, so 90 gives a quarter turn about the axis (0, 0, 1).
		Matrix.setIdentityM(rotationMatrix, 0);
		
		float centerX = 0f;
		float centerY = 0f;
		float centerZ = 1f;
		Matrix.rotateM(rotationMatrix, 0, angle, centerX, centerY, centerZ);
	}
	
}
