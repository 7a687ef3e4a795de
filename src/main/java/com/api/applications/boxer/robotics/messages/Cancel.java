/*
 * The robot's cancel message: a ReasonMessage built on the cancel tag.
 */
package com.api.applications.boxer.robotics.messages;

public class Cancel extends ReasonMessage
{
	public Cancel()
	{
		super(SOAP_MESSAGE_TAG_CANCEL);
	}
}
