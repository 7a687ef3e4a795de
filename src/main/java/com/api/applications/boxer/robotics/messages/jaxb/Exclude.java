/*
 * JAXB binding for one Exclude element, with required Row and Column children in that order.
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
 * One well left out of the acquisition map, by row and column; integers on the wire, mapped by
 * Adapter1.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "row",
    "column"
})
@XmlRootElement(name = "Exclude")
public class Exclude {

    // The XML value is text; Adapter1 turns it into this Integer, and the schema type is integer.
    @XmlElement(name = "Row", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "integer")
    protected Integer row;
    // Bound the same way as row.
    @XmlElement(name = "Column", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "integer")
    protected Integer column;

    // Boxed, so a missing Row or Column reads as null; callers must check before unboxing.
    public Integer getRow() {
        return row;
    }

    public Integer getColumn() {
        return column;
    }
}
