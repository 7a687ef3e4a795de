/*
 * Command message that sets the camera Binning and whether ApplyFFC is on. Both are written after
 * ProtocolName.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "binning",
    "applyFFC"
})
@XmlRootElement(name = "SetCamera")
public class SetCamera extends RCPCExtBase {

    // In XML the value is a string of schema type integer. Adapter1 converts between that string
    // and the Integer held here.
    @XmlElement(name = "Binning", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "integer")
    protected Integer binning;
    // As a primitive boolean this field is always written, and it defaults to false when the
    // element is absent on reading.
    @XmlElement(name = "ApplyFFC")
    protected boolean applyFFC;

    public Integer getBinning() {
        return binning;
    }

    public void setBinning(Integer value) {
        this.binning = value;
    }

    public boolean isApplyFFC() {
        return applyFFC;
    }

    public void setApplyFFC(boolean value) {
        this.applyFFC = value;
    }
}
