/*
 * JAXB binding for the CopyProtocol request: its own content is the required Source child, plus
 * whatever RCPCExtBase binds.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Copies the protocol named by Source to a new protocol named by ProtocolName.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "source"
})
@XmlRootElement(name = "CopyProtocol")
public class CopyProtocol extends RCPCExtBase {

    // Field access lets JAXB fill this without a setter, so only a getter is given.
    @XmlElement(name = "Source", required = true)
    protected String source;

    public String getSource() {
        return source;
    }
}
