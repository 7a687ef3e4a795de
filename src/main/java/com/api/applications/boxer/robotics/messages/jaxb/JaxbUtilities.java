package com.api.applications.boxer.robotics.messages.jaxb;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class JaxbUtilities {

    public static  String toXML(RCPCExtBase rcpcExt) {
        StringWriter writer = new StringWriter();
        try {
            JAXBContext context = JAXBContext.newInstance((RCPCExtBase.class));
            Marshaller m = context.createMarshaller();
            // Fragment mode omits the XML declaration so the result can sit inside a larger
            // message.
            m.setProperty(Marshaller.JAXB_FRAGMENT, true);
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            m.marshal(rcpcExt, writer);
        } catch (JAXBException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }
    
	public static Object fromXML(Class cls, String xml) throws JAXBException {
		// Line breaks (LF, and the CR of a CR LF) are removed first because '.' does not match
		// them; then everything up to the last <soap:Body> and from </soap:Body> onward is dropped.
		// Without those tags only the line breaks go.
		String xml2 = xml.replace("\r", "").replace("\n", "").replaceAll(".*<soap:Body>", "")
				.replaceAll("</soap:Body>.*", "");
		JAXBContext context = JAXBContext.newInstance(cls);
		Unmarshaller um = context.createUnmarshaller();
		// DTDs and external entities are not resolved in incoming messages
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			return um.unmarshal(factory.createXMLStreamReader(new StringReader(xml2)));
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}
	}
	
	/**
	 * Never returns null: any parse failure yields status ERROR carrying the exception text.
	 */
	public static ProtocolStatus parseStatusMsg(String msg) {
		ProtocolStatus ret = null;
		try {
			ret = (ProtocolStatus)JaxbUtilities.fromXML(ProtocolStatus.class, msg);
		} catch (Exception ex) {
			ret = new ProtocolStatus();
			ret.setStatus("ERROR");
			Errors errors = new Errors();
			errors.getErrorMsgs().add(ex.toString());
			ret.setErrors(errors);
		}
		return ret;
	}
}
