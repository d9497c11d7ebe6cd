/*
 * Maps input levels to output ranges per color channel in the levels fragment shader. Five Vec3
 * fields keep the current minimum, middle, maximum, output minimum and output maximum, one
 * component per channel, and each is uploaded to its uniform with setVector. setLevels writes the
 * same five values into all three channels through the private per-channel helpers, then uploads
 * all five vectors. The public single-value setters change one component, or all three, of one
 * vector and upload only that vector. afterInit looks up the uniforms and applies defaults through
 * setLevels, so it must run before the other setters are used.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.log.Logger;

import java.util.Locale;

public class LevelsFilter extends SimpleFilter {
	
	/**
	 * Uniform locations, set in afterInit against the current program; until then they hold 0.
	 */
	private int uLevelMinimum;
	private int uLevelMiddle;
	private int uLevelMaximum;
	private int uMinOutput;
	private int uMaxOutput;
	
	/**
	 * These vectors persist between calls, so a change to one channel keeps the others: after
	 * setLevels(0, 1, 1, 0, 1) and then setGreenLevelsMinimum(0.2f), component two of minVector is
	 * 0.2 while components one and three stay 0.
	 */
	private Vec3 minVector = new Vec3();
	private Vec3 midVector = new Vec3();
	private Vec3 maxVector = new Vec3();
	/**
	 * The output vectors have no single-value setters, so only setLevels changes them.
	 */
	private Vec3 minOutputVector = new Vec3();
	private Vec3 maxOutputVector = new Vec3();
	
	public LevelsFilter(Context context) {
		super(context, R.raw.base_vertex_shader, R.raw.levels_fragment_shader);
	}

	@Override
	protected void afterInit() {
		Logger.i(String.format(Locale.US, "LevelsFilter#afterInit"));
		uLevelMinimum = GLES20.glGetUniformLocation(getProgramId(), "levelMinimum");
		uLevelMiddle = GLES20.glGetUniformLocation(getProgramId(), "levelMiddle");
		uLevelMaximum = GLES20.glGetUniformLocation(getProgramId(), "levelMaximum");
		uMinOutput = GLES20.glGetUniformLocation(getProgramId(), "minOutput");
		uMaxOutput = GLES20.glGetUniformLocation(getProgramId(), "maxOutput");
		// Defaults for every channel: minimum 0, middle 1, maximum 1, and an output range of 0 to
		// 1.
		setLevels(0f, 1f, 1f, 0f, 1f);
	}
	
	/**
	 * All five vectors are overwritten for every channel before any upload, then each is sent
	 * once; e.g. setLevels(0.1f, 1f, 0.9f, 0f, 1f) leaves minVector at 0.1 and maxVector at 0.9 in
	 * all three components.
	 */
	public void setLevels(float min, float mid, float max, float minOutput, float maxOutput) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setLevels Values [%.2f %.2f %.2f %.2f %.2f]", min, mid, max, minOutput, maxOutput));
		setRedLevels(min, mid, max, minOutput, maxOutput);
		setGreenLevels(min, mid, max, minOutput, maxOutput);
		setBlueLevels(min, mid, max, minOutput, maxOutput);
		setVector(uLevelMinimum, minVector);
		setVector(uLevelMiddle, midVector);
		setVector(uLevelMaximum, maxVector);
		setVector(uMinOutput, minOutputVector);
		setVector(uMaxOutput, maxOutputVector);
	}
	
	/**
	 * Only component one of minVector changes; the whole vector is re-sent, so the other two
	 * components go out with their stored values.
	 */
	public void setRedLevelsMinimum(float min) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setRedLevelsMinimum Value [%.2f]", min));
		minVector.setValueOne(min);
		setVector(uLevelMinimum, minVector);
	}
	
	public void setRedLevelsMiddle(float mid) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setRedLevelsMiddle Value [%.2f]", mid));
		midVector.setValueOne(mid);
		setVector(uLevelMiddle, midVector);
	}
	
	public void setRedLevelsMaximum(float max) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setRedLevelsMaximum Value [%.2f]", max));
		maxVector.setValueOne(max);
		setVector(uLevelMaximum, maxVector);
	}
	
	/**
	 * Green setters use component two, and the blue setters further down use component three.
	 */
	public void setGreenLevelsMinimum(float min) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setGreenLevelsMinimum Value [%.2f]", min));
		minVector.setValueTwo(min);
		setVector(uLevelMinimum, minVector);
	}
	
	public void setGreenLevelsMiddle(float mid) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setGreenLevelsMiddle Value [%.2f]", mid));
		midVector.setValueTwo(mid);
		setVector(uLevelMiddle, midVector);
	}
	
	public void setGreenLevelsMaximum(float max) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setGreenLevelsMaximum Value [%.2f]", max));
		maxVector.setValueTwo(max);
		setVector(uLevelMaximum, maxVector);
	}
	
	public void setBlueLevelsMinimum(float min) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setBlueLevelsMinimum Value [%.2f]", min));
		minVector.setValueThree(min);
		setVector(uLevelMinimum, minVector);
	}
	
	public void setBlueLevelsMiddle(float mid) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setBlueLevelsMiddle Value [%.2f]", mid));
		midVector.setValueThree(mid);
		setVector(uLevelMiddle, midVector);
	}
	
	public void setBlueLevelsMaximum(float max) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setBlueLevelsMaximum Value [%.2f]", max));
		maxVector.setValueThree(max);
		setVector(uLevelMaximum, maxVector);
	}
	
	/**
	 * Sets all three components of minVector to one value, leaving the middle, maximum and output
	 * vectors as they were.
	 */
	public void setLevelsMinimum(float min) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setLevelsMinimum Value [%.2f]", min));
		minVector.setAll(min);
		setVector(uLevelMinimum, minVector);
	}
	
	public void setLevelsMiddle(float mid) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setLevelsMiddle Value [%.2f]", mid));
		midVector.setAll(mid);
		setVector(uLevelMiddle, midVector);
	}
	
	public void setLevelsMaximum(float max) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setLevelsMaximum Value [%.2f]", max));
		maxVector.setAll(max);
		setVector(uLevelMaximum, maxVector);
	}
	
	/**
	 * These helpers only write the stored vectors and upload nothing; setLevels does the uploads
	 * after calling all three.
	 */
	private void setRedLevels(float min, float mid, float max, float minOutput, float maxOutput) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setRedLevels Values [%.2f %.2f %.2f %.2f %.2f]", min, mid, max, minOutput, maxOutput));
		minVector.setValueOne(min);
		midVector.setValueOne(mid);
		maxVector.setValueOne(max);
		minOutputVector.setValueOne(minOutput);
		maxOutputVector.setValueOne(maxOutput);
	}
	
	private void setGreenLevels(float min, float mid, float max, float minOutput, float maxOutput) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setGreenLevels Values [%.2f %.2f %.2f %.2f %.2f]", min, mid, max, minOutput, maxOutput));
		minVector.setValueTwo(min);
		midVector.setValueTwo(mid);
		maxVector.setValueTwo(max);
		minOutputVector.setValueTwo(minOutput);
		maxOutputVector.setValueTwo(maxOutput);
	}
	
	private void setBlueLevels(float min, float mid, float max, float minOutput, float maxOutput) {
		Logger.i(String.format(Locale.US, "LevelsFilter#setBlueLevels Values [%.2f %.2f %.2f %.2f %.2f]", min, mid, max, minOutput, maxOutput));
		minVector.setValueThree(min);
		midVector.setValueThree(mid);
		maxVector.setValueThree(max);
		minOutputVector.setValueThree(minOutput);
		maxOutputVector.setValueThree(maxOutput);
	}
	
}
