/*
 * Checked exception thrown by the explorer pool when it is full; its message states the pool's
 * limit.
 */
package com.api.applications.boxer.managers;

/**
 * Thrown when every image explorer of the pool is in use.
 */
public class ImageExplorerNotAvailableException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ImageExplorerNotAvailableException(String message)
	{
		super(message);
	}
}
