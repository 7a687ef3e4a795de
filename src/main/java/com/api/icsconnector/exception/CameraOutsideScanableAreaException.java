/*
 * A checked exception carrying only a message. The snapshot and focus methods throw it before any
 * image is taken.
 */
package com.api.icsconnector.exception;

/**
 * Thrown when an acquisition is asked for while the camera is outside the scannable area of the loaded plate or slide.
 */
public class CameraOutsideScanableAreaException extends Exception
{
	public CameraOutsideScanableAreaException(String message)
	{
		super(message);
	}
}
