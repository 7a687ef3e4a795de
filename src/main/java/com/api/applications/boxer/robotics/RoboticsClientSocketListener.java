package com.api.applications.boxer.robotics;

/**
 * An interface that must be used for anyone wanting to receive messages from the remote control client via the socket.
 */
public interface RoboticsClientSocketListener
{
	/**
	 * Called when a new character is received by the socket. 
	 * 
	 * @param character The received character.
	 */
	public void newCharacterReceived(char character);	
}
