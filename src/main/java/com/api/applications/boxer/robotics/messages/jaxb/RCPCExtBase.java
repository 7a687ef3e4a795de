/*
 * Base type for the command messages: it holds the ProtocolName element that each listed subclass
 * inherits. @XmlSeeAlso makes a JAXBContext built from this class bind those subclasses too. JAXB
 * writes base-class properties first, so ProtocolName precedes each subclass's own elements.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RCPCExtBase", propOrder = {
    "protocolName"
})
@XmlSeeAlso({
	SetAcquisitionMode.class,
	DeleteProtocol.class,
	SetZDimensionParameters.class,
	ProtocolStatus.class,
	SetUserComment.class,
	SetObjective.class,
	SetWavelengths.class,
	CopyProtocol.class,
	SetPlateHeater.class,
	SetCamera.class,
	SetProjectInfo.class,
	SetLaserAutoFocus.class,
	CreateProtocol.class,
	SetPlate.class,
	SetAcquisitionMap.class
})
public class RCPCExtBase {

    // required = true marks the element as mandatory in a generated schema but is not enforced at
    // runtime.
    @XmlElement(name = "ProtocolName", required = true)
    protected String protocolName;
    
    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }
}
