/*
 * Builds a fixed, empty PlateNotDetected element as its message, set once in the constructor and
 * carrying no data.
 */
package com.api.applications.boxer.robotics.messages;

public class PlateNotDetected extends RoboticsMessage {

    public PlateNotDetected() {
        _createMessage();
    }

    @Override
    public String toString() {
        return getMessageNameFromTag("m:PlateNotDetected");
    }

    private void _createMessage() {
        m_SoapMessage = "<m:PlateNotDetected/>";
    }
}
