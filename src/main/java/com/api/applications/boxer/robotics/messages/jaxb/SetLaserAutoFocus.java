/*
 * Command message that turns laser autofocus on or off and sets PowerLevel_pct.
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
    "enabled",
    "powerLevel_Pct"
})
@XmlRootElement(name = "SetLaserAutoFocus")
public class SetLaserAutoFocus extends RCPCExtBase  {

    // The field is primitive, so Enabled always appears in the output, written as false unless it
    // is set.
    @XmlElement(name = "Enabled")
    protected boolean enabled;
    // The XML name ends in _pct in lower case, while the field ends in _Pct. The @XmlElement name
    // decides what is written, and Adapter1 converts between the string form and Integer.
    @XmlElement(name = "PowerLevel_pct", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "integer")
    protected Integer powerLevel_Pct;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public Integer getPowerLevel_Pct() {
        return powerLevel_Pct;
    }

    public void setPowerLevel_Pct(Integer value) {
        this.powerLevel_Pct = value;
    }
}
