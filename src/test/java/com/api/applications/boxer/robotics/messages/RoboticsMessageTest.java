/*
 * Builds a SetWavelengths body by string concatenation from RoboticsMessage's tag constants,
 * unmarshals it with JaxbUtilities.fromXML, and checks the confocal laser power and aperture rows
 * of the first wavelength.
 */
package com.api.applications.boxer.robotics.messages;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.robotics.messages.jaxb.JaxbUtilities;
import com.api.applications.boxer.robotics.messages.jaxb.SetWavelengths;

import org.junit.Test;

/** A message body written with RoboticsMessage's tag names is read by the protocol creation extension. */
public class RoboticsMessageTest
{
	/**
	 * No escaping is done, so the content must already be well-formed XML.
	 */
	private static String _element(String tag, String content)
	{
		return "<" + tag + ">" + content + "</" + tag + ">";
	}

	@Test
	public void confocalLaserPowerTagIsRead() throws Exception
	{
		String confocal = _element(RoboticsMessage.SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_CONFOCAL,
				_element(RoboticsMessage.SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_CONFOCAL_LASERPOWER, "40")
				+ _element(RoboticsMessage.SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_CONFOCAL_APERTUREROWS, "3"));
		// The root declares the m prefix that the Wavelength element's tag uses.
		String body = "<" + RoboticsMessage.SOAP_MESSAGE_TAG_PCEXT_WAVELENGTHS + " xmlns:m=\"http://ge.com\">"
				+ _element(RoboticsMessage.SOAP_MESSAGE_TAG_PCEXT_PROTOCOLNAME, "P")
				+ _element("m:Wavelength", _element(RoboticsMessage.SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_MODE, "Confocal") + confocal)
				+ "</" + RoboticsMessage.SOAP_MESSAGE_TAG_PCEXT_WAVELENGTHS + ">";

		SetWavelengths read = (SetWavelengths) JaxbUtilities.fromXML(SetWavelengths.class, body);
		// Both values come back as Integer, so the expectations are boxed to match.
		assertEquals(Integer.valueOf(3), read.getWavelengths().get(0).getConfocal().getAperture_Rows());
		assertEquals(Integer.valueOf(40), read.getWavelengths().get(0).getConfocal().getLaserPower());
	}
}
