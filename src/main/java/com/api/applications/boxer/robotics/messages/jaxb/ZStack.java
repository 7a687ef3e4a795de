/*
 * JAXB binding for one ZStack element: NStep, an integer via Adapter1, then ZStep_um, a decimal
 * via Adapter2.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The Z stack of one wavelength: the number of steps and the step size in micrometres.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "nSteps",
    "zStep_Um"
})
@XmlRootElement(name = "ZStack")
public class ZStack {

    // The XML name NStep differs from the field nSteps; the name in XmlElement is what appears in
    // the XML, while propOrder lists field names.
    @XmlElement(name = "NStep", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "integer")
    protected Integer nSteps;
    @XmlElement(name = "ZStep_um", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "decimal")
    protected Double zStep_Um;

    // Both fields are boxed, so a getter returns null when its element was missing.
    public Integer getNSteps() {
        return nSteps;
    }

    public Double getZStep_Um() {
        return zStep_Um;
    }
}
