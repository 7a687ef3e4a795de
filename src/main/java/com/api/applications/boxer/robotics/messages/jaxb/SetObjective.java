/*
 * Command message that selects an objective by an integer ObjectiveID.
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
    "objectiveID"
})
@XmlRootElement(name = "SetObjective")
public class SetObjective extends RCPCExtBase {

    // type = String.class with Adapter1 means the XML holds the integer as text, and the adapter
    // turns it into the Integer kept here. The global ObjectiveID element in ObjectFactory uses
    // the same adapter.
    @XmlElement(name = "ObjectiveID", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "integer")
    protected Integer objectiveID;

    public Integer getObjectiveID() {
        return objectiveID;
    }

    public void setObjectiveID(Integer value) {
        this.objectiveID = value;
    }
}
