/*
 * Command message that carries a list of Wavelength elements after ProtocolName.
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
    "wavelengths"
})
@XmlRootElement(name = "SetWavelengths")
public class SetWavelengths extends RCPCExtBase {

    @XmlElement(name = "Wavelength", required = true)
    protected List<Wavelength> wavelengths;

    // Created lazily and returned live, with no setter. Callers add Wavelength objects to the
    // returned list, and each is written as one Wavelength element in list order.
    public List<Wavelength> getWavelengths() {
        if (wavelengths == null) {
            wavelengths = new ArrayList<Wavelength>();
        }
        return this.wavelengths;
    }
}
