/*
 * Builds a fixed VersionNumber message with a constant Id and Build; it takes no inputs, so its
 * body is set once in the constructor.
 */
package com.api.applications.boxer.robotics.messages;

public class VersionNumber extends RoboticsMessage {

	public VersionNumber() {
        _createMessage();
	}
	
    public String toString() {
        return getMessageNameFromTag("m:VersionNumber");
    }

    private void _createMessage() {

        m_SoapMessage = _createVersionNumberMessage();
    }

    private String _createVersionNumberMessage()  {

        return "<m:VersionNumber><m:Id>7.4</m:Id><m:Build>17241</m:Build></m:VersionNumber>";
    }
}
