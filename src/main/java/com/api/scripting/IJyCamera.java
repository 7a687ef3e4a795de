/*
 * Gives scripts the width of the camera's sensor pixels and the objective the camera is used with.
 */
package com.api.scripting;

/**
 * The camera of a protocol, with the objective it images through.
 */
public interface IJyCamera
{
	/**
	 * The width of one camera pixel on the sensor, in micrometres.
	 */
	public double getPixelWidth();

	public IJyObjective getObjective();
}
