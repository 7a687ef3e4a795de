/*
 * A checked exception carrying only a message. recoverFromException takes the application offline
 * when it receives one.
 */
package com.api.icsconnector.exception;

/**
 * Thrown when the socket to a server is closed while a reply is awaited.
 */
public class SocketConnectionLostException extends Exception
{
	public SocketConnectionLostException(String message)
	{
		super(message);
	}
}
