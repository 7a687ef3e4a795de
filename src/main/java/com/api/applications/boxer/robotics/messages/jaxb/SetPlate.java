/*
 * Command message that names the plate to use, written as PlateName after ProtocolName.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "plateName"
})
@XmlRootElement(name = "SetPlate")
public class SetPlate extends RCPCExtBase {

    // required applies only to a generated schema, so a null plateName just leaves the element
    // out.
    @XmlElement(name = "PlateName", required = true)
    protected String plateName;
    
    public String getPlateName() {
        return plateName;
    }

    public void setPlateName(String value) {
        this.plateName = value;
    }
}
