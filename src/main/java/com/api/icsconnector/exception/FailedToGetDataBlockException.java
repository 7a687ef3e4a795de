/*
 * A checked exception carrying only a message. ScanManager.recoverFromException treats it like a
 * lost socket and takes the application offline.
 */
package com.api.icsconnector.exception;

/**
 * Thrown when the binary data block (image or trace) that follows a data reply of the instrument control server cannot be read in full.
 */
public class FailedToGetDataBlockException extends Exception
{
	public FailedToGetDataBlockException(String message)
	{
		super(message);
	}
}
