/*
 * Builds the SetPlateID message, whose XML body holds the XML-encoded plate ID; the body is
 * rebuilt on every setPlateID call so it never goes stale.
 */
package com.api.applications.boxer.robotics.messages;

public class SetPlateID extends RoboticsMessage {
	private String m_PlateID = "";

	public SetPlateID() {
		_createMessage();
	}
	
	public void setPlateID(String plateID) {
		m_PlateID = plateID;
		_createMessage();
	}
	
	public String getPlateID() {
		return m_PlateID;
	}
	public String toString() { 
		return getMessageNameFromTag("m:SetPlateID");
	}

	private void _createMessage() {
        m_SoapMessage = "<m:SetPlateID>" + _xmlEncode(m_PlateID) + "</" + "m:SetPlateID" + ">";
	}
}
