package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Mapped by field access; propOrder fixes the output order of the child elements as Linked,
 * NSteps, ZStep, StartIndex, so editing this list changes the message layout.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "linked",
    "nSteps",
    "zStep",
    "startIndex"
})
@XmlRootElement(name = "SetZDimensionParameters")
public class SetZDimensionParameters
    extends RCPCExtBase
{

    // A primitive, so a message without Linked leaves false here instead of null.
    @XmlElement(name = "Linked")
    protected boolean linked;
    // Written as a string in the XML through Adapter1. The boxed type means the getter can return
    // null if no value was set or read.
    @XmlElement(name = "NSteps", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "integer")
    protected Integer nSteps;
    // Uses Adapter2 and a decimal schema type, unlike the two integer fields that share Adapter1.
    @XmlElement(name = "ZStep", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "decimal")
    protected Double zStep;
    // Shares the adapter and integer schema type with NSteps; keep the two in step if one changes.
    @XmlElement(name = "StartIndex", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "integer")
    protected Integer startIndex;

    /**
     * Gets the value of the linked property.
     * 
     */
    public boolean isLinked() {
        return linked;
    }

    /**
     * Sets the value of the linked property.
     * 
     */
    public void setLinked(boolean value) {
        this.linked = value;
    }

    /**
     * Gets the value of the nSteps property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNSteps() {
        return nSteps;
    }

    /**
     * Sets the value of the nSteps property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setNSteps(Integer value) {
        this.nSteps = value;
    }

    /**
     * Gets the value of the zStep property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getZStep() {
        return zStep;
    }

    /**
     * Sets the value of the zStep property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setZStep(Double value) {
        this.zStep = value;
    }

    /**
     * Gets the value of the startIndex property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getStartIndex() {
        return startIndex;
    }

    /**
     * Sets the value of the startIndex property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setStartIndex(Integer value) {
        this.startIndex = value;
    }

}
