/*
 * JAXB binding for one Layout element: required Rows then Columns, each an integer.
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
 * The rows and columns of fixed-spacing fields in a well; integers on the wire, mapped by Adapter1.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "rows",
    "columns"
})
@XmlRootElement(name = "Layout")
public class Layout {

    // Held as text in the XML and converted to Integer by Adapter1, through the String value type
    // named here.
    @XmlElement(name = "Rows", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "integer")
    protected Integer rows;
    // Bound the same way as rows.
    @XmlElement(name = "Columns", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "integer")
    protected Integer columns;

    // Either getter returns null when its element was missing, since the fields are boxed.
    public Integer getRows() {
        return rows;
    }

    public Integer getColumns() {
        return columns;
    }
}
