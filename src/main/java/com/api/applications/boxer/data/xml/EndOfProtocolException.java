/*
 * As a SAXException with a fixed message, it passes out of the handler methods and stops the
 * parser like any SAX error; callers tell it apart by its type.
 */
package com.api.applications.boxer.data.xml;

import org.xml.sax.SAXException;

/**
 * Thrown by AcquisitionProtocolSAXContentHandler at the end element of the protocol, so that the
 * SAX parser stops there and the caller takes the protocol read so far.
 */
public class EndOfProtocolException extends SAXException
{
	private static final long serialVersionUID = 1L;

	public EndOfProtocolException()
	{
		super("End of protocol");
	}
}
