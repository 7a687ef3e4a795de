/*
 * Command message describing an acquisition mode: a required Type followed by optional Layout,
 * Spacing, Shift, Direction and repeated Point elements. These are written after the inherited
 * ProtocolName.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order on output. A field added to the class must also be listed
 * here, or JAXB rejects the class when building the context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "type",
    "layout",
    "spacing",
    "shift",
    "direction",
    "points"
})
@XmlRootElement(name = "SetAcquisitionMode")
public class SetAcquisitionMode extends RCPCExtBase {

    // @XmlSchemaType string only sets the schema type used if a schema is generated for Type and,
    // below, Direction.
    @XmlElement(name = "Type", required = true)
    @XmlSchemaType(name = "string")
    protected Type type;
    // Layout, Spacing and Shift are optional, so a null value simply leaves that element out of
    // the message.
    @XmlElement(name = "Layout")
    protected Layout layout;
    @XmlElement(name = "Spacing")
    protected Spacing spacing;
    @XmlElement(name = "Shift")
    protected Shift shift;
    @XmlElement(name = "Direction")
    @XmlSchemaType(name = "string")
    protected Direction direction;
    // Each Point in the list is written as its own Point element, in list order.
    @XmlElement(name = "Point")
    protected List<Point> points;
    
    public Type getType() {
        return type;
    }

    public void setType(Type value) {
        this.type = value;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout value) {
        this.layout = value;
    }

    public Spacing getSpacing() {
        return spacing;
    }

    public void setSpacing(Spacing value) {
        this.spacing = value;
    }

    public Shift getShift() {
        return shift;
    }

    public void setShift(Shift value) {
        this.shift = value;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction value) {
        this.direction = value;
    }

    // Created lazily and returned live, with no setter. Callers fill it through the returned list.
    public List<Point> getPoints() {
        if (points == null) {
            points = new ArrayList<Point>();
        }
        return this.points;
    }
}
