/*
 * The robot's abort message: a ReasonMessage built on the abort tag.
 */
package com.api.applications.boxer.robotics.messages;

public class Abort extends ReasonMessage
{
	public Abort()
	{
		super(SOAP_MESSAGE_TAG_ABORT);
	}
}
