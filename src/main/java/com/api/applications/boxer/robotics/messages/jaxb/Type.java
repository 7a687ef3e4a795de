/*
 * Enumerates two kinds, each bound by JAXB to the exact XML text held in value, which is used when
 * reading and writing the Type simple type.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Type")
@XmlEnum
public enum Type {

    @XmlEnumValue("Fixed")
    FIXED("Fixed"),

    @XmlEnumValue("Pointlist")
    POINTLIST("Pointlist");
    private final String value;

    Type(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches case-sensitively against each constant's text; a null or unmatched string throws
     * IllegalArgumentException with that string as its message.
     */
    public static Type fromValue(String v) {
        for (Type c: Type.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
