/*
 * JAXB binding for an Errors element holding one ErrorMsg child per message;
 * JaxbUtilities.parseStatusMsg fills one in to report a parse failure.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "errorMsgs"
})
@XmlRootElement(name = "Errors")
public class Errors {
	
    @XmlElement(name = "ErrorMsg", required = true)
    protected List<String> errorMsgs;
    
    public List<String> getErrorMsgs() {
		// The list is created lazily so callers can add to it even when no ErrorMsg elements were
		// read.
		if (errorMsgs == null) {
			errorMsgs = new ArrayList<String>();
		}
		return errorMsgs;
	}
}
