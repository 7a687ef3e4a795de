/*
 * Command message that adds a list of Exclude elements after the inherited ProtocolName.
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
    "excludes"
})
@XmlRootElement(name = "SetAcquisitionMap")
public class SetAcquisitionMap extends RCPCExtBase  {

    @XmlElement(name = "Exclude", required = true)
    protected List<Exclude> excludes;

    // The list is created on first access and returned live, and there is no setter. Callers add
    // Exclude objects to it directly; an empty list writes no Exclude elements.
    public List<Exclude> getExcludes() {
        if (excludes == null) {
            excludes = new ArrayList<Exclude>();
        }
        return this.excludes;
    }
}
