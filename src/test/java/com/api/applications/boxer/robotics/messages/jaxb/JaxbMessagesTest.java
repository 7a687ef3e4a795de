/*
 * Checks that JaxbUtilities turns SOAP envelopes into robotics message objects and back. One test
 * unmarshals three protocol building bodies, one of them with CR LF line ends, and checks their
 * fields. The other writes a ProtocolStatus to XML, wraps it, parses it back, and checks that a
 * cut-off status becomes an ERROR status with one message.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JaxbMessagesTest
{
	/**
	 * The body is cut out of the envelope before it is read, so a body element declares the
	 * namespace of its prefix itself.
	 */
	private static String _envelope(String body)
	{
		// Line breaks separate the envelope's parts, so a test can turn them all into CR LF.
		return "<?xml version=\"1.0\"?>\n<soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelop\"\n"
				+ " xmlns:m=\"http://ge.com\">\n<soap:Body>\n" + body + "\n</soap:Body>\n</soap:Envelope>";
	}

	@Test
	public void protocolBuildingBodiesUnmarshalFromTheirEnvelope() throws Exception
	{
		CopyProtocol copy = (CopyProtocol) JaxbUtilities.fromXML(CopyProtocol.class,
				_envelope("<m:CopyProtocol xmlns:m=\"http://ge.com\"><m:ProtocolName>New</m:ProtocolName><m:Source>Old</m:Source></m:CopyProtocol>"));
		assertEquals("New", copy.getProtocolName());
		assertEquals("Old", copy.getSource());
		// a client on Windows ends its lines with CR LF
		copy = (CopyProtocol) JaxbUtilities.fromXML(CopyProtocol.class,
				_envelope("<m:CopyProtocol xmlns:m=\"http://ge.com\"><m:ProtocolName>New</m:ProtocolName><m:Source>Old</m:Source></m:CopyProtocol>").replace("\n", "\r\n"));
		assertEquals("Old", copy.getSource());

		SetAcquisitionMode mode = (SetAcquisitionMode) JaxbUtilities.fromXML(SetAcquisitionMode.class,
				_envelope("<m:SetAcquisitionMode xmlns:m=\"http://ge.com\"><m:ProtocolName>P</m:ProtocolName><m:Type>Pointlist</m:Type>"
						+ "<m:Point><m:x>1.5</m:x><m:y>-2</m:y></m:Point><m:Point><m:x>3</m:x><m:y>4</m:y></m:Point></m:SetAcquisitionMode>"));
		assertEquals(Type.POINTLIST, mode.getType());
		assertEquals(2, mode.getPoints().size());
		// The y written as -2 comes back as the double -2.0, compared with zero tolerance.
		assertEquals(-2.0, mode.getPoints().get(0).getY(), 0.0);

		SetAcquisitionMap map = (SetAcquisitionMap) JaxbUtilities.fromXML(SetAcquisitionMap.class,
				_envelope("<m:SetAcquisitionMap xmlns:m=\"http://ge.com\"><m:ProtocolName>P</m:ProtocolName><m:Exclude><m:Row>2</m:Row><m:Column>11</m:Column></m:Exclude></m:SetAcquisitionMap>"));
		assertEquals(Integer.valueOf(11), map.getExcludes().get(0).getColumn());
	}

	@Test
	public void protocolStatusRoundTripsAndBadRepliesBecomeErrors()
	{
		ProtocolStatus status = new ProtocolStatus();
		status.setCommandName("SetUserComment");
		status.setStatus("ERROR");
		Errors errors = new Errors();
		errors.getErrorMsgs().add("No such protocol");
		status.setErrors(errors);
		status.setUID("1234");

		// toXML's output is used as the body of an envelope, so the round trip goes through the
		// same parsing as a reply from the server.
		ProtocolStatus parsed = JaxbUtilities.parseStatusMsg(_envelope(JaxbUtilities.toXML(status)));
		assertEquals("SetUserComment", parsed.getCommandName());
		assertEquals("ERROR", parsed.getStatus());
		assertEquals("No such protocol", parsed.getErrors().getErrorMsgs().get(0));
		assertEquals("1234", parsed.getUID());

		// A body cut off after an open Status tag is not well-formed XML.
		ProtocolStatus broken = JaxbUtilities.parseStatusMsg(_envelope("<m:ProtocolStatus><m:Status>"));
		assertEquals("ERROR", broken.getStatus());
		assertEquals(1, broken.getErrors().getErrorMsgs().size());
	}
}
