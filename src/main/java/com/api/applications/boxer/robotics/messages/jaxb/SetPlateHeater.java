/*
 * Command message for the plate and lid heaters. It carries two on/off flags, a decimal SetPoint
 * and a Record flag, in that order after ProtocolName.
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
    "usePlateHeater",
    "useLidHeater",
    "setPoint",
    "record"
})
@XmlRootElement(name = "SetPlateHeater")
public class SetPlateHeater extends RCPCExtBase {

	
	// UsePlateHeater, UseLidHeater and Record are primitive booleans. They are always written, and
	// an element missing on reading leaves the field false.
	@XmlElement(name = "UsePlateHeater")
    protected boolean usePlateHeater;
	@XmlElement(name = "UseLidHeater")
    protected boolean useLidHeater;
	// SetPoint is written as schema type decimal, with Adapter2 converting between its text and
	// the Double held here. Unlike the booleans it can be null, in which case it is omitted.
	@XmlElement(name = "SetPoint", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "decimal")
	protected Double setPoint;
    @XmlElement(name = "Record")
    protected boolean record;
    
    public boolean isUsePlateHeater() {
        return usePlateHeater;
    }

    public void setUsePlateHeater(boolean value) {
        this.usePlateHeater = value;
    }

    public boolean isUseLidHeater() {
        return useLidHeater;
    }

    public void setUseLidHeater(boolean value) {
        this.useLidHeater = value;
    }

    public Double getSetPoint() {
        return setPoint;
    }

    public void setSetPoint(Double value) {
        this.setPoint = value;
    }

    public boolean isRecord() {
        return record;
    }

    // Only this setter affects Record; it is independent of the two heater flags.
    public void setRecord(boolean value) {
        this.record = value;
    }
}
