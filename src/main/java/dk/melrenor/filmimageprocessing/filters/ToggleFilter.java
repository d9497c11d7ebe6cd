/*
 * Switches a shader effect on or off through a u_TurnOn float uniform. The constructor stores the
 * starting mode, afterInit looks up the uniform and applies that mode, and turn, turnOn and
 * turnOff later send 1 or 0 through setFloat.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.opengl.GLES20;

import dk.melrenor.log.Logger;

import java.util.Locale;

public abstract class ToggleFilter extends SimpleFilter {
	
	/**
	 * Re-applied on each init, so rebuilding the program resets the effect to this mode, not to
	 * the last turn call.
	 */
	private TurnMode initialTurnMode;
	
	private int uTurnOnLocation;
	
	public ToggleFilter(Context context, int vertexShader, int fragmentShader, TurnMode initialTurnMode) {
		super(context, vertexShader, fragmentShader);
		this.initialTurnMode = initialTurnMode;
	}
	
	@Override
	public void afterInit() {
		Logger.i(String.format(Locale.US, "ToggleFilter#afterInit [%s]", getClass().getSimpleName()));
		uTurnOnLocation = GLES20.glGetUniformLocation(getProgramId(), "u_TurnOn");
		// Any mode other than ON, including null, falls through to turnOff.
		if (initialTurnMode == TurnMode.ON) {
			turnOn();
		} else {
			turnOff();
		}
	}
	
	public void turn(boolean turnOn) {
		Logger.i(String.format(Locale.US, "ToggleFilter#turn [%s] [%b]", getClass().getSimpleName(), turnOn));
		if (turnOn) {
			turnOn();
		} else {
			turnOff();
		}
	}
	
	public void turnOff() {
		Logger.i(String.format(Locale.US, "ToggleFilter#turnOff [%s]", getClass().getSimpleName()));
		setFloat(uTurnOnLocation, TurnMode.OFF.getValue());
	}
	
	public void turnOn() {
		Logger.i(String.format(Locale.US, "ToggleFilter#turnOn [%s]", getClass().getSimpleName()));
		setFloat(uTurnOnLocation, TurnMode.ON.getValue());
	}
	
	/**
	 * OFF and ON carry 0 and 1 as floats, the values the u_TurnOn uniform receives.
	 */
	protected enum TurnMode {
		
		OFF(0),
		ON(1);
		
		private float value;
		
		TurnMode(float value) {
			this.value = value;
		}
		
		public float getValue() {
			return value;
		}
		
	}

}
