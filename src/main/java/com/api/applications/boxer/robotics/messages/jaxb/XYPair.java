/*
 * Gives Point, Shift and Spacing one pair of Double fields with getters, bound by field access, so
 * the subclasses carry only their annotations.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The x and y elements that Point, Shift and Spacing hold, in micrometres. Both values are
 * decimals on the wire, mapped by Adapter2. Not an element of its own: each subclass names its
 * element and the order of the two.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class XYPair {

    /**
     * The XML value is decimal text that Adapter2 turns into this Double; boxed, so a missing
     * element leaves it null.
     */
    @XmlElement(name = "x", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "decimal")
    protected Double x;
    /**
     * Bound the same way as x.
     */
    @XmlElement(name = "y", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "decimal")
    protected Double y;

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }
}
